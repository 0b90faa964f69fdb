package uk.lorlara.modroster.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;

import uk.lorlara.modroster.Config;
import uk.lorlara.modroster.core.MatchLevel;
import uk.lorlara.modroster.core.Roster;
import uk.lorlara.modroster.core.RosterJson;
import uk.lorlara.modroster.core.Sanitizer;

/**
 * Owns roster.json: loading, edits, backups, and the published snapshot. The snapshot holds
 * the roster, the config match level, and the always-allow globs.
 */
public final class RosterStore {
    private static final Logger LOGGER = LogUtils.getLogger();

    public record Snapshot(Roster roster, MatchLevel level, List<String> alwaysAllow) {}

    private final Path file;
    /**
     * Until the first load this is an empty roster at MODID level with no always-allow globs.
     */
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(
            new Snapshot(Roster.EMPTY, MatchLevel.MODID, List.of()));
    /** True after a failed load. Edits are refused until a successful load or restore. */
    private boolean loadFailed;

    public RosterStore(Path file) {
        this.file = file;
    }

    /** Lock-free read for the hot path. */
    public Snapshot snapshot() {
        return snapshot.get();
    }

    /**
     * Re-read the config values into a fresh snapshot without touching the roster.
     */
    public synchronized void refreshConfig() {
        // synchronized, so it cannot publish between another method's write and publish.
        publish(snapshot.get().roster());
    }

    private void publish(Roster roster) {
        snapshot.set(new Snapshot(roster, Config.MATCH_LEVEL.get(), List.copyOf(Config.ALWAYS_ALLOW.get())));
    }

    /**
     * Reads the file. A missing file is an empty roster and becomes one on disk.
     *
     * @return null on success, else a human-readable reason - and the previous roster remains untouched.
     */
    public synchronized String load() {
        try {
            // A missing file is written to disk as an empty roster before being published.
            if (!Files.exists(file)) {
                write(Roster.EMPTY);
                loadFailed = false;
                publish(Roster.EMPTY);
                return null;
            }
            publish(RosterJson.parse(Files.readString(file, StandardCharsets.UTF_8)));
            loadFailed = false;
            return null;
        } catch (RosterJson.RosterException | IOException | RuntimeException e) {
            // Nothing is published on failure, so reads keep the last good snapshot while edits
            // are refused.
            loadFailed = true;
            // The previous snapshot remains untouched - a broken file never wipes a known-good roster.
            LOGGER.warn("Could not load {}: {}. Keeping the previous roster.", file, e.getMessage());
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Apply one command mutation and persist.
     *
     * @return null on success, else a reason - and the roster was not replaced.
     */
    public synchronized String modify(UnaryOperator<Roster> change) {
        // Edits are refused here because they would otherwise be built on a roster that no longer
        // matches the file.
        if (loadFailed) {
            return "roster.json failed to load; fix it and run /modroster reload first";
        }
        Roster updated = change.apply(snapshot.get().roster());
        try {
            // The file is written before publishing, so memory is never ahead of disk. A write
            // failure leaves the roster unchanged.
            write(updated);
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
            return "could not write roster.json: " + e.getMessage();
        }
        publish(updated);
        return null;
    }

    /**
     * Two-phase copy confirm: base/updated are the very objects the preview was computed from.
     * If the current roster is not that object anymore (reload, another change since the
     * preview), the copy is abandoned - editing from a stale base would lose the interim change.
     */
    public synchronized String commit(Roster base, Roster updated) {
        if (loadFailed) {
            return "roster.json failed to load; fix it and run /modroster reload first";
        }
        // This is an identity check. An equal but separately loaded roster still counts as
        // changed.
        if (snapshot.get().roster() != base) {
            return "roster changed since the preview; run copy again";
        }
        return backupAndWrite(updated);
    }

    /**
     * Restore a named backup as the live roster, backing up the current file first.
     * Clears {@code loadFailed} on success.
     */
    public synchronized String restore(String name) {
        // Only a name already present in the backups directory listing is accepted, so the
        // resolved path is always one of those files. loadFailed is not checked, since restoring
        // is the way out of a failed load.
        if (!listBackups().contains(name)) {
            return "no such backup: " + Sanitizer.clean(name, 64);
        }
        Roster r;
        try {
            r = RosterJson.parse(Files.readString(backups().resolve(name), StandardCharsets.UTF_8));
        } catch (RosterJson.RosterException | IOException | RuntimeException e) {
            return "backup is invalid: " + e.getMessage();
        }
        String error = backupAndWrite(r);
        if (error == null) {
            loadFailed = false;
        }
        return error;
    }

    private String backupAndWrite(Roster updated) {
        try {
            // The current file is copied aside before it is overwritten.
            backup();
            write(updated);
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
            return "could not write roster.json: " + e.getMessage();
        }
        publish(updated);
        return null;
    }

    private Path backups() {
        return file.resolveSibling("backups");
    }

    private static final Pattern BACKUP =
            Pattern.compile("^roster-(\\d{8}-\\d{6})(?:-(\\d+))?\\.json$");

    /** Most recent first, so completions offer the newest backups first. */
    public synchronized List<String> listBackups() {
        List<String> names = new ArrayList<>();
        try (Stream<Path> s = Files.isDirectory(backups()) ? Files.list(backups()) : Stream.empty()) {
            s.map(p -> p.getFileName().toString())
                    .filter(n -> BACKUP.matcher(n).matches())
                    .forEach(names::add);
        } catch (IOException e) {
            LOGGER.warn("Could not list backups: {}", e.toString());
        }
        // By the timestamp, then the suffix: within one second ...-2.json is newer than ....json.
        names.sort(Comparator.comparing((String n) -> stamp(n)).thenComparingInt(RosterStore::seq).reversed());
        return names;
    }

    private static String stamp(String n) {
        Matcher m = BACKUP.matcher(n);
        return m.matches() ? m.group(1) : "";
    }

    private static int seq(String n) {
        Matcher m = BACKUP.matcher(n);
        // An unsuffixed name counts as 1, so base.json sorts before base-2.json within the same
        // second.
        return m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : 1;
    }

    private void backup() throws IOException {
        if (!Files.exists(file)) {
            return; // nothing to back up
        }
        Files.createDirectories(backups());
        String base = "roster-" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // Never overwrite an existing backup.
        Path target = backups().resolve(base + ".json");
        // Suffixes start at 2: base.json, base-2.json, base-3.json, and so on.
        for (int i = 2; Files.exists(target); i++) {
            target = backups().resolve(base + "-" + i + ".json");
        }
        Files.copy(file, target);
        List<String> all = listBackups();
        // Only the newest BACKUP_GENERATIONS names are kept. With 0, every backup is deleted,
        // including the one just made.
        for (int i = Config.BACKUP_GENERATIONS.get(); i < all.size(); i++) {
            Files.deleteIfExists(backups().resolve(all.get(i)));
        }
    }

    private void write(Roster roster) throws IOException {
        Files.createDirectories(file.getParent());
        // The roster is written to a temp file and then moved over the target, so readers never
        // see a half-written roster.json.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, RosterJson.toJson(roster), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback for filesystems without atomic move. The replace still happens, but not
            // atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
