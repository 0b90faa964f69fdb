/*
 * Appends one text line per call to a single file, holding the time, result, cleaned player name,
 * UUID and two capped lists. write is synchronized, so calls on one instance never interleave
 * their lines. An I/O failure is logged as a warning instead of thrown, so the login path calling
 * it carries on.
 */
package uk.lorlara.modroster.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

import uk.lorlara.modroster.core.Sanitizer;

/** Appends one line per login decision. */
public final class AuditLog {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Entries printed per list; any beyond this are counted, not shown.
     */
    private static final int MAX_ITEMS = 50;

    private final Path file;

    public AuditLog(Path file) {
        this.file = file;
    }

    public synchronized void write(String result, String name, UUID uuid,
                                   List<String> missing, List<String> violations) {
        String line = OffsetDateTime.now() + " " + result
                + " name=" + Sanitizer.clean(name, 64)
                + " uuid=" + uuid
                + " missing=" + join(missing)
                + " violations=" + join(violations)
                + System.lineSeparator();
        try {
            // Parent directories are created on every write, so a folder removed while running is
            // made again.
            Files.createDirectories(file.getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOGGER.warn("Could not write audit log {}: {}", file, e.toString());
        }
    }

    /**
     * Builds "[a, b]" from at most MAX_ITEMS entries, each cleaned to 96 characters; an empty list
     * gives "[]". With 53 items the first 50 appear, followed by ", +3 more".
     */
    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size() && i < MAX_ITEMS; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(Sanitizer.clean(items.get(i), 96));
        }
        if (items.size() > MAX_ITEMS) {
            sb.append(", +").append(items.size() - MAX_ITEMS).append(" more");
        }
        return sb.append("]").toString();
    }
}
