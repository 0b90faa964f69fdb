/*
 * Defines the operator-only /modroster command tree and the handlers behind it: reload, per-player
 * listing, roster edits, the rejected-connection log, previewed copies and backup restore. Every
 * handler reads the roster through RosterStore snapshots and makes every change through the store,
 * which serialises writes and persists them. Edits from add, remove and move go through the shared
 * apply helper and take effect at once. Copies take two steps: copy computes a RosterDiff and
 * parks the result in the pending map, and a later confirm from the same source commits it if it
 * has not expired and the roster has not changed since.
 */
package uk.lorlara.modroster.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

import uk.lorlara.modroster.Config;
import uk.lorlara.modroster.core.Glob;
import uk.lorlara.modroster.core.Manifest;
import uk.lorlara.modroster.core.ManifestCodec;
import uk.lorlara.modroster.core.MatchLevel;
import uk.lorlara.modroster.core.ModEntry;
import uk.lorlara.modroster.core.RejectedLog;
import uk.lorlara.modroster.core.Roster;
import uk.lorlara.modroster.core.RosterDiff;
import uk.lorlara.modroster.core.Sanitizer;
import uk.lorlara.modroster.core.Verifier;
import uk.lorlara.modroster.core.VerifyResult;

/**
 * /modroster: reload, list, and roster editing commands.
 */
public final class RosterCommands {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cap on detail lines printed by list and rejected; anything beyond is summarised by one
     * "more" line, so 160 entries print 150 lines plus a count of 10.
     */
    private static final int MAX_LINES = 150;

    /**
     * The base is the exact roster object the preview was computed from, which lets
     * RosterStore.commit detect any change since by identity; expiresNanos is a System.nanoTime
     * deadline.
     */
    private record PendingCopy(Roster base, Roster result, long expiresNanos) {}

    /**
     * How long a copy preview stays confirmable.
     */
    private static final long PENDING_NANOS = TimeUnit.SECONDS.toNanos(30);

    private final RosterStore store;
    private final Sessions sessions;
    private final RejectedLog rejected;
    /** Previewed-but-unconfirmed copies, keyed by command source. */
    private final Map<String, PendingCopy> pending =
            new ConcurrentHashMap<>();

    public RosterCommands(RosterStore store, Sessions sessions, RejectedLog rejected) {
        this.store = store;
        this.sessions = sessions;
        this.rejected = rejected;
    }

    // Tab completion for online player names.
    private final SuggestionProvider<CommandSourceStack> players =
            (c, b) -> SharedSuggestionProvider.m_82967_(
                    c.getSource().m_81377_().m_6846_().m_11291_(), b);

    /**
     * Suggestions cover both lists; the TreeSet sorts them and drops duplicates, and the roster is
     * read fresh from the snapshot on each completion request.
     */
    private final SuggestionProvider<CommandSourceStack> rosterIds = (c, b) -> {
        Roster r = RosterCommands.this.store.snapshot().roster();
        TreeSet<String> ids = new TreeSet<>(r.required().keySet());
        ids.addAll(r.optional().keySet());
        return SharedSuggestionProvider.m_82970_(ids, b);
    };

    /** Suggest the ids declared by currently connected players. */
    private final SuggestionProvider<CommandSourceStack> declaredIds = (c, b) -> {
        // A TreeSet so an id declared by several connected players is offered once, in sorted
        // order.
        TreeSet<String> ids = new TreeSet<>();
        for (Sessions.Held h : RosterCommands.this.sessions.all()) {
            for (ModEntry m : h.manifest().mods()) {
                ids.add(m.modid());
            }
        }
        return SharedSuggestionProvider.m_82970_(ids, b);
    };

    public void register(CommandDispatcher<CommandSourceStack> d) {
        // The rejected-log ids are integers but suggestions are strings, so each id is converted
        // with String.valueOf.
        SuggestionProvider<CommandSourceStack> rejectedIds = (c, b) ->
                SharedSuggestionProvider.m_82981_(
                        rejected.list().stream().map(x -> String.valueOf(x.id())), b);
        // Backup names are listed from disk on every completion request, newest first as
        // RosterStore.listBackups orders them.
        SuggestionProvider<CommandSourceStack> backups = (c, b) ->
                SharedSuggestionProvider.m_82970_(store.listBackups(), b);
        d.register(Commands.m_82127_("modroster").requires(s -> s.m_6761_(4))
                .then(Commands.m_82127_("reload").executes(this::reload))
                .then(Commands.m_82127_("list").then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests(players).executes(this::list)))
                .then(Commands.m_82127_("add")
                        .then(listArg("required", true, declaredIds))
                        .then(listArg("optional", false, declaredIds)))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("modid", StringArgumentType.word())
                        .suggests(rosterIds).executes(this::remove)))
                .then(Commands.m_82127_("rejected").executes(this::rejected))
                // Copy sources are scoped by type: `copy player <name> ...` or `copy rejected <id> ...`.
                .then(Commands.m_82127_("copy")
                        .then(Commands.m_82127_("player")
                                .then(copyTarget(Commands.m_82129_("name", StringArgumentType.word())
                                        .suggests(players), true)))
                        .then(Commands.m_82127_("rejected")
                                .then(copyTarget(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .suggests(rejectedIds), false))))
                .then(Commands.m_82127_("confirm").executes(this::confirm))
                .then(Commands.m_82127_("restore").then(Commands.m_82129_("backup", StringArgumentType.word())
                        .suggests(backups).executes(this::restore)))
                .then(Commands.m_82127_("move").then(Commands.m_82129_("modid", StringArgumentType.word())
                        .suggests(rosterIds)
                        .then(Commands.m_82127_("required").executes(c -> move(c, true)))
                        .then(Commands.m_82127_("optional").executes(c -> move(c, false))))));
    }

    /** required|optional -> merge|replace: every copy source ends in the target-list choice. */
    private ArgumentBuilder<CommandSourceStack, ?> copyTarget(ArgumentBuilder<CommandSourceStack, ?> source,
                                                              boolean fromPlayer) {
        // Builds both the required and optional branches; a bare target is the same as "merge"
        // (replace false), and only "replace" passes true.
        for (boolean required : new boolean[]{true, false}) {
            source.then(Commands.m_82127_(required ? "required" : "optional")
                    .executes(c -> copy(c, fromPlayer, required, false))
                    .then(Commands.m_82127_("merge").executes(c -> copy(c, fromPlayer, required, false)))
                    .then(Commands.m_82127_("replace").executes(c -> copy(c, fromPlayer, required, true))));
        }
        // The builder passed in is extended in place, so the returned node is the same node the
        // caller supplied.
        return source;
    }

    /**
     * The literal picks the target list, and the required flag is baked into the executes lambda
     * that add receives.
     */
    private ArgumentBuilder<CommandSourceStack, ?> listArg(String literal, boolean required,
                                                           SuggestionProvider<CommandSourceStack> ids) {
        return Commands.m_82127_(literal)
                .then(Commands.m_82129_("modid", StringArgumentType.word())
                        .suggests(ids).executes(c -> add(c, required)));
    }

    /**
     * Order matters: the config file is re-read first and refreshConfig republishes the match
     * level and always-allow globs against the current roster, so those settings take effect even
     * if the roster file then fails to load and the previous roster is kept.
     */
    private int reload(CommandContext<CommandSourceStack> c) {
        Config.reloadFile();
        store.refreshConfig();
        String error = store.load();
        if (error != null) {
            c.getSource().m_81352_(t("reload.failed", error));
            return 0;
        }
        // Read after load so the counts and the wildcard warning reflect the roster that was just
        // loaded.
        RosterStore.Snapshot s = store.snapshot();
        c.getSource().m_288197_(() -> t("reload.ok", s.roster().required().size(),
                s.roster().optional().size(), Config.ENABLED.get(), Config.AUDIT_MODE.get(),
                Config.MATCH_LEVEL.get()), true);
        Component warning = wildcardWarning(s);
        if (warning != null) {
            LOGGER.warn(warning.getString());
            c.getSource().m_288197_(() -> warning, false);
        }
        return 1;
    }

    /**
     * Returns null when no roster entry is a wildcard at the current level; MODID_HASH picks the
     * hash wording and every other level picks the version wording.
     */
    private static Component wildcardWarning(RosterStore.Snapshot s) {
        List<String> wild = Verifier.wildcardEntries(s.roster(), s.level());
        if (wild.isEmpty()) {
            return null;
        }
        String key = s.level() == MatchLevel.MODID_HASH
                ? "warn.wildcard.hash" : "warn.wildcard.version";
        return t(key, wild.toString(), s.level().toString());
    }

    /**
     * The name must match an online player who also has a session, so an unknown name and a player
     * without a declared manifest both end in list.none with result 0.
     */
    private int list(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "player");
        ServerPlayer player = c.getSource().m_81377_().m_6846_().m_11255_(name);
        Sessions.Held held = player == null ? null : sessions.get(player.m_20148_());
        if (held == null) {
            // Echo input only in sanitized form.
            c.getSource().m_81352_(t("list.none", Sanitizer.clean(name, 32)));
            return 0;
        }
        RosterStore.Snapshot s = store.snapshot();
        // Verification uses the same snapshot as the status column, so missing and not-allowed
        // totals agree with the per-mod labels.
        VerifyResult r = Verifier.verify(held.manifest(), s.roster(), s.level(), s.alwaysAllow());
        List<ModEntry> mods = held.manifest().mods();

        MutableComponent out = t("list.header", name, mods.size());
        for (int i = 0; i < mods.size() && i < MAX_LINES; i++) {
            ModEntry m = mods.get(i);
            // Each line shows the modid, the version cleaned to 64 characters, the hash shortened
            // to its first 16 characters (or the no-hash text when empty), and the roster status.
            out.m_130946_("\n ").m_130946_(m.modid()).m_130946_(" ").m_130946_(Sanitizer.clean(m.version(), 64))
                    .m_130946_(" ").m_7220_(m.hashHex().isEmpty() ? t("list.nohash")
                            : Component.m_237113_(m.hashHex().substring(0, 16) + "..."))
                    .m_130946_(" [").m_7220_(status(s, m.modid())).m_130946_("]");
        }
        if (mods.size() > MAX_LINES) {
            out.m_130946_("\n ").m_7220_(t("more", mods.size() - MAX_LINES));
        }
        if (!r.missing().isEmpty()) {
            out.m_130946_("\n").m_7220_(t("list.missing", r.missing().toString()));
        }
        if (!r.unauthorized().isEmpty()) {
            out.m_130946_("\n").m_7220_(t("list.notallowed", r.unauthorized().toString()));
        }
        Component warning = wildcardWarning(s);
        if (warning != null) {
            out.m_130946_("\n").m_7220_(warning);
        }
        c.getSource().m_288197_(() -> out, false);
        // The result is the full mod count, even when only 150 lines were printed.
        return mods.size();
    }

    /**
     * Always-allow globs are checked first, so a mod matching one reports "always" even if it is
     * also listed; otherwise required wins over optional, then unlisted.
     */
    private static Component status(RosterStore.Snapshot s, String modid) {
        for (String g : s.alwaysAllow()) {
            if (Glob.matches(g, modid)) {
                return t("status.always");
            }
        }
        return s.roster().isRequired(modid) ? t("required")
                : s.roster().optional().containsKey(modid) ? t("optional") : t("status.unlisted");
    }

    /**
     * The id must match the manifest modid pattern, and an id already in either list is refused;
     * otherwise it is added with Roster.Entry.ANY as its entry.
     */
    private int add(CommandContext<CommandSourceStack> c, boolean required) {
        String id = StringArgumentType.getString(c, "modid");
        if (!ManifestCodec.MODID.matcher(id).matches()) {
            return fail(c, t("add.invalid", Sanitizer.clean(id, 64)));
        }
        if (store.snapshot().roster().get(id) != null) {
            return fail(c, t("add.already", id));
        }
        return apply(c, r -> r.with(id, required, Roster.Entry.ANY), t("add.done", id, t(required ? "required" : "optional")));
    }

    private int remove(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "modid");
        if (store.snapshot().roster().get(id) == null) {
            return fail(c, t("notlisted", id));
        }
        return apply(c, r -> r.without(id), t("remove.done", id));
    }

    private int move(CommandContext<CommandSourceStack> c, boolean toRequired) {
        String id = StringArgumentType.getString(c, "modid");
        Roster now = store.snapshot().roster();
        if (now.get(id) == null) {
            return fail(c, t("notlisted", id));
        }
        // Moving to the list the id is already in is refused instead of rewriting the file
        // unchanged.
        if (now.isRequired(id) == toRequired) {
            return fail(c, t("move.same", id));
        }
        // The lambda reads the entry from the roster the store passes in, so the existing entry is
        // carried over unchanged into the other list.
        return apply(c, r -> r.with(id, toRequired, r.get(id)), t("move.done", id, t(toRequired ? "required" : "optional")));
    }

    /**
     * Prints up to 150 log entries, each with its id, local time as HH:mm:ss in the system zone,
     * and the name and joined reasons cleaned to 32 and 120 characters.
     */
    private int rejected(CommandContext<CommandSourceStack> c) {
        List<RejectedLog.Entry> all = rejected.list();
        if (all.isEmpty()) {
            c.getSource().m_288197_(() -> t("rejected.none"), false);
            return 0;
        }
        MutableComponent out = t("rejected.header", all.size());
        for (int i = 0; i < all.size() && i < MAX_LINES; i++) {
            RejectedLog.Entry e = all.get(i);
            out.m_130946_("\n #" + e.id() + " " + e.time().atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                    + Sanitizer.clean(e.name(), 32) + ": " + Sanitizer.clean(String.join(", ", e.reasons()), 120));
        }
        if (all.size() > MAX_LINES) {
            out.m_130946_("\n ").m_7220_(t("more", all.size() - MAX_LINES));
        }
        c.getSource().m_288197_(() -> out, false);
        return all.size();
    }

    /**
     * Nothing is written here: the source manifest comes from either a live session or a
     * rejected-log entry, and the computed roster is only parked until confirm.
     */
    private int copy(CommandContext<CommandSourceStack> c, boolean fromPlayer,
                     boolean toRequired, boolean replace) {
        Manifest manifest;
        if (fromPlayer) {
            String name = StringArgumentType.getString(c, "name");
            ServerPlayer player = c.getSource().m_81377_().m_6846_().m_11255_(name);
            Sessions.Held held = player == null ? null : sessions.get(player.m_20148_());
            if (held == null) {
                return fail(c, t("copy.none", Sanitizer.clean(name, 32)));
            }
            manifest = held.manifest();
        } else {
            // The argument type already enforces a minimum of 1; an id not in the log fails with
            // copy.norejected.
            int id = IntegerArgumentType.getInteger(c, "id");
            var e = rejected.get(id).orElse(null);
            if (e == null) {
                return fail(c, t("copy.norejected", id));
            }
            manifest = e.manifest();
        }

        RosterStore.Snapshot s = store.snapshot();
        RosterDiff.Result r = RosterDiff.compute(manifest, s.roster(), toRequired, replace, s.alwaysAllow());
        // A new copy from the same source replaces any earlier pending preview, which is then no
        // longer confirmable.
        pending.put(c.getSource().m_81368_(), new PendingCopy(s.roster(), r.roster(),
                System.nanoTime() + PENDING_NANOS));
        MutableComponent out = t("copy.preview");
        for (String line : r.preview()) {
            out.m_130946_("\n ").m_130946_(Sanitizer.clean(line, 200));
        }
        out.m_130946_("\n").m_7220_(t("copy.confirmhint"));
        c.getSource().m_288197_(() -> out, false);
        return 1;
    }

    /**
     * The pending entry is removed before checking it, so each preview can be confirmed at most
     * once, even when it has expired or the commit fails.
     */
    private int confirm(CommandContext<CommandSourceStack> c) {
        PendingCopy p = pending.remove(c.getSource().m_81368_());
        // Comparing the difference with zero instead of the raw values keeps the expiry test
        // correct if System.nanoTime wraps around.
        if (p == null || System.nanoTime() - p.expiresNanos() > 0) {
            return fail(c, t("confirm.nothing"));
        }
        // The commit is refused if the live roster is no longer the preview's base, and on success
        // the current file is backed up before the new roster is written.
        String error = store.commit(p.base(), p.result());
        if (error != null) {
            return fail(c, error);
        }
        c.getSource().m_288197_(() -> t("confirm.done"), true);
        return 1;
    }

    private int restore(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "backup");
        // The store accepts only names in its own backup listing, and on success it backs up the
        // current file and clears a failed-load state.
        String error = store.restore(name);
        if (error != null) {
            return fail(c, error);
        }
        c.getSource().m_288197_(() -> t("restore.done", Sanitizer.clean(name, 64)), true);
        return 1;
    }

    /**
     * Shared path for add, remove and move: the store applies the operator to its current roster
     * under its lock and writes the result, without taking a backup.
     */
    private int apply(CommandContext<CommandSourceStack> c, UnaryOperator<Roster> change, Component done) {
        String error = store.modify(change);
        if (error != null) {
            return fail(c, error);
        }
        c.getSource().m_288197_(() -> done, true);
        return 1;
    }

    /**
     * Prefixes every key, so t("add.done", id, ...) looks up "modroster.cmd.add.done"; arguments
     * may themselves be components, as in the nested required or optional label.
     */
    private static MutableComponent t(String key, Object... args) {
        return Component.m_237110_("modroster.cmd." + key, args);
    }

    /**
     * Store errors arrive as plain strings and are wrapped in a component; both overloads report
     * the failure to the source and return 0.
     */
    private static int fail(CommandContext<CommandSourceStack> c, String message) {
        return fail(c, Component.m_237113_(message));
    }

    private static int fail(CommandContext<CommandSourceStack> c, Component message) {
        c.getSource().m_81352_(message);
        return 0;
    }
}
