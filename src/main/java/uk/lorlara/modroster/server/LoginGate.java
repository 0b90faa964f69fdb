/*
 * Holds each remote login open until the client's manifest is judged or the attempt ends.
 * onNegotiation puts a Pending in the map and enqueues its future, so the login waits until that
 * future completes. A timer, the channel closing, a bad chunk and a complete manifest then race,
 * and claim lets only the first of them act. The winner hands work to the server thread, where
 * decide or finishClaimed audits, may kick, and completes the future in a finally block. The map
 * and each Pending's claimed flag are the shared state, the flag guarded by that Pending's own
 * monitor.
 */
package uk.lorlara.modroster.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.network.ConnectionData;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import uk.lorlara.modroster.Config;
import uk.lorlara.modroster.core.Manifest;
import uk.lorlara.modroster.core.ManifestCodec;
import uk.lorlara.modroster.core.ModEntry;
import uk.lorlara.modroster.core.RejectedLog;
import uk.lorlara.modroster.core.Sanitizer;
import uk.lorlara.modroster.core.Verifier;
import uk.lorlara.modroster.core.VerifyResult;
import uk.lorlara.modroster.net.Network;

/**
 * The whole login lifecycle per connection: enqueue a future on the negotiation, assemble chunks,
 * decide on the server thread, and always complete the future so the login finishes either way.
 */
public final class LoginGate {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Names shown per list in a kick message before the rest are only counted.
     */
    private static final int MAX_LISTED = 10;

    private final RosterStore store;
    private final Sessions sessions;
    private final AuditLog audit;
    private final RejectedLog rejected;
    /**
     * Keyed by connection so onChunk can find the login from the packet context; entries leave
     * only through claim.
     */
    private final Map<Connection, Pending> pending = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs every timeout, so it never keeps the JVM alive at shutdown.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ModRoster-timeout");
        t.setDaemon(true);
        return t;
    });

    private static final class Pending {
        final Connection connection;
        final GameProfile profile;
        /**
         * Built with the limits in force when the login starts.
         */
        final ManifestCodec.Assembler assembler = new ManifestCodec.Assembler(Config.limits());
        final CompletableFuture<Void> future = new CompletableFuture<>();
        /**
         * Assigned after the Pending is already in the map and read by claim on other threads. If
         * a claim comes first it sees null and cannot cancel, but the later timeout's finish then
         * fails its own claim and does nothing.
         */
        volatile ScheduledFuture<?> timeout;
        boolean claimed; // guarded by synchronized(this)

        Pending(Connection connection, GameProfile profile) {
            this.connection = connection;
            this.profile = profile;
        }
    }

    public LoginGate(RosterStore store, Sessions sessions, AuditLog audit, RejectedLog rejected) {
        this.store = store;
        this.rejected = rejected;
        this.sessions = sessions;
        this.audit = audit;
    }

    public void onNegotiation(PlayerNegotiationEvent event) {
        Connection conn = event.getConnection();
        if (conn.m_129531_()) {
            return; // local in-memory connection
        }
        GameProfile src = event.getProfile(); // may carry no UUID
        // The copied profile always has an id, computed from the name when the event's profile has
        // none, so sessions and the audit log get a key.
        UUID id = src.getId() != null ? src.getId() : UUIDUtil.m_235879_(src.getName());
        Pending p = new Pending(conn, new GameProfile(id, src.getName()));
        // If a chunk came before this put, onChunk would find no entry and drop it.
        pending.put(conn, p);
        // The login does not finish until p.future completes, which each exit path below makes
        // sure of.
        event.enqueueWork(p.future);

        p.timeout = timer.schedule(() -> onTimeout(p),
                Config.TIMEOUT_SECONDS.get(), TimeUnit.SECONDS);
        // On disconnect the claim may already be taken; the future is completed anyway, and
        // completing an already done future has no effect.
        conn.channel().closeFuture().addListener(f -> {
            claim(p);               // stop the timer, free the map entry
            p.future.complete(null);
        });
    }

    public void onChunk(Network.ManifestChunk chunk, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Marked handled even when the chunk is ignored below.
        c.setPacketHandled(true);
        Pending p = pending.get(c.getNetworkManager());
        if (p == null) {
            return; // disconnect, timeout or a duplicate that already completed
        }
        Manifest manifest;
        // Chunks are fed under the same monitor claim uses, so none is accepted after a timeout or
        // disconnect has claimed the login.
        synchronized (p) { // serialize the client's chunks
            if (p.claimed) {
                return;
            }
            try {
                // accept returns true once the last chunk is in and throws on malformed input.
                if (!p.assembler.accept(chunk.seq(), chunk.total(), chunk.blob())) {
                    return; // still waiting for the rest
                }
            } catch (ManifestCodec.InvalidManifestException e) {
                // finish claims through this same monitor; Java monitors are reentrant, so this
                // does not deadlock.
                finish(p, "INVALID", "modroster.kick.invalid", e.getMessage());
                return;
            }
            manifest = p.assembler.result();
        }
        // Claimed outside the lock: a timeout claiming in between wins, and this finished manifest
        // is then dropped.
        if (claim(p)) {
            onServerThread(p, () -> decide(p, manifest));
        }
    }

    /** Runs r on the server thread, or just releases the login when there is no server. */
    private static void onServerThread(Pending p, Runnable r) {
        // With no running server the login is released with no decision and no audit line.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            server.execute(r);
        } else {
            p.future.complete(null);
        }
    }

    private void onTimeout(Pending p) {
        finish(p, "TIMEOUT", "modroster.kick.timeout",
                "no manifest within " + Config.TIMEOUT_SECONDS.get() + "s");
    }

    /** Atomically takes ownership; returns false if the pending login was already claimed. */
    private boolean claim(Pending p) {
        synchronized (p) {
            if (p.claimed) {
                return false;
            }
            p.claimed = true;
        }
        pending.remove(p.connection);
        ScheduledFuture<?> t = p.timeout;
        if (t != null) {
            t.cancel(false);
        }
        return true;
    }

    /** Ends the login without a manifest comparison. */
    private void finish(Pending p, String result, String kickKey, String detail) {
        if (!claim(p)) {
            return;
        }
        onServerThread(p, () -> finishClaimed(p, result, kickKey, detail));
    }

    private void finishClaimed(Pending p, String result, String kickKey, String detail) {
        try {
            // The detail goes in the violations column, with an empty missing list.
            audit.write(result, p.profile.getName(), p.profile.getId(), List.of(), List.of(detail));
            LOGGER.warn("{} {}: {}", result, Sanitizer.clean(p.profile.getName(), 64), detail);
            // INVALID kicks even in audit mode, other results only outside it. With ENABLED and
            // AUDIT_MODE both true, a TIMEOUT is only logged while INVALID still kicks; with
            // ENABLED false nothing is kicked.
            boolean kickInAudit = result.equals("INVALID");
            if (Config.ENABLED.get() && (!Config.AUDIT_MODE.get() || kickInAudit)) {
                kick(p, Component.m_237115_(kickKey));
            }
        } finally {
            // Always runs, so the login resumes even if writing or kicking throws.
            p.future.complete(null);
        }
    }

    // ---- the server-thread decision ---------------------------------------------------

    private void decide(Pending p, Manifest manifest) {
        try {
            // Recorded before the enabled and bypass checks, so every decided login, bypassed ones
            // included, has a session.
            sessions.put(p.profile.getId(), new Sessions.Held(p.connection, p.profile.getName(), manifest));

            // No audit line on this path; the finally still releases the login.
            if (!Config.ENABLED.get() || isBypassed(p.profile)) {
                return;
            }

            boolean auditOnly = Config.AUDIT_MODE.get();
            String name = p.profile.getName();
            UUID id = p.profile.getId();
            Component kick = null;
            List<String> reasons = new ArrayList<>();

            // Taken once so roster, level and alwaysAllow are read from the same snapshot.
            RosterStore.Snapshot s = store.snapshot();
            VerifyResult r = Verifier.verify(manifest, s.roster(), s.level(), s.alwaysAllow());
            if (!r.ok()) {
                // Audit mode changes only the label here; the kick is withheld further down.
                String result = auditOnly ? "AUDIT" : "REJECT";
                audit.write(result, name, id, r.missing(), r.unauthorized());
                LOGGER.info("{} {}: missing={} unauthorized={}",
                        result, Sanitizer.clean(name, 64), r.missing(), r.unauthorized());
                kick = kickMessage(r);
                r.missing().forEach(m -> reasons.add("missing: " + m));
                r.unauthorized().forEach(u -> reasons.add("unauthorized: " + u));
            }

            // Separate check: the client's FML mod list vs its manifest.
            if (Config.CROSS_CHECK_FML.get()) {
                List<String> diff = fmlDifferences(p.connection, manifest);
                if (!diff.isEmpty()) {
                    audit.write("MISMATCH_FML", name, id, List.of(), diff);
                    LOGGER.warn("MISMATCH_FML {}: {}", Sanitizer.clean(name, 64), diff);
                    if (kick == null) {
                        kick = Component.m_237115_("modroster.kick.mismatch");
                    }
                    reasons.addAll(diff);
                }
            }

            // Any failing check, in audit mode too, is recorded with its reasons.
            if (!reasons.isEmpty()) {
                rejected.add(name, id, manifest, reasons);
            }
            // Unlike finishClaimed, audit mode suppresses every kick here.
            if (kick != null && !auditOnly) {
                kick(p, kick);
            }
        } finally {
            p.future.complete(null);
        }
    }

    /**
     * True only when the bypass option is on, a server is running and its m_129944_ value for the
     * profile is at least OP_BYPASS_LEVEL.
     */
    private boolean isBypassed(GameProfile profile) {
        if (!Config.OP_BYPASS.get()) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_129944_(profile) >= Config.OP_BYPASS_LEVEL.get();
    }

    /**
     * Symmetric difference between the mods in the FML handshake and the ones declared in the
     * manifest. Returns an empty list when FML connection data is missing or cannot be read.
     */
    private static List<String> fmlDifferences(Connection conn, Manifest manifest) {
        Set<String> fml;
        try {
            ConnectionData data = NetworkHooks.getConnectionData(conn);
            if (data == null) {
                LOGGER.warn("No FML connection data for {}; skipping the FML mod list cross-check",
                        conn.m_129523_());
                return List.of();
            }
            fml = new HashSet<>(data.getModList());
        } catch (RuntimeException e) {
            LOGGER.warn("Could not read FML connection data; skipping the FML mod list cross-check", e);
            return List.of();
        }

        Set<String> declared = new HashSet<>();
        for (ModEntry m : manifest.mods()) {
            declared.add(m.modid());
        }

        // For handshake {a, b} and manifest {b, c} this yields "not declared: a" then "not in
        // handshake: c"; order within each half follows HashSet iteration.
        List<String> out = new ArrayList<>();
        for (String id : fml) {
            if (!declared.contains(id)) {
                out.add("not declared: " + id);
            }
        }
        for (String id : declared) {
            if (!fml.contains(id)) {
                out.add("not in handshake: " + id);
            }
        }
        return out;
    }

    private static void kick(Pending p, Component reason) {
        // During login the kick goes through the login listener; otherwise it goes straight to the
        // connection.
        if (p.connection.m_129538_() instanceof ServerLoginPacketListenerImpl l) {
            l.m_10053_(reason);
        } else {
            p.connection.m_129507_(reason);
        }
    }

    private static Component kickMessage(VerifyResult r) {
        String custom = Config.KICK_MESSAGE.get();
        // A non-empty custom message is sent as literal text; with twelve missing ids, {missing}
        // shows ten of them then "(+2 more)".
        if (!custom.isEmpty()) {
            return Component.m_237113_(custom
                    .replace("{missing}", plainList(r.missing()))
                    .replace("{unauthorized}", plainList(r.unauthorized())));
        }
        // Otherwise a translated header is sent, with one extra line per non-empty list.
        MutableComponent c = Component.m_237115_("modroster.kick.header");
        if (!r.missing().isEmpty()) {
            c.m_130946_("\n").m_7220_(Component.m_237110_("modroster.kick.missing", list(r.missing())));
        }
        if (!r.unauthorized().isEmpty()) {
            c.m_130946_("\n").m_7220_(Component.m_237110_("modroster.kick.unauthorized", list(r.unauthorized())));
        }
        return c;
    }

    /**
     * Shows at most MAX_LISTED items; 12 items give ten names plus the "more" key with argument 2.
     */
    private static MutableComponent list(List<String> items) {
        MutableComponent c = Component.m_237113_(
                String.join(", ", items.subList(0, Math.min(items.size(), MAX_LISTED))));
        if (items.size() > MAX_LISTED) {
            c.m_130946_(" ").m_7220_(Component.m_237110_("modroster.kick.more", items.size() - MAX_LISTED));
        }
        return c;
    }

    /**
     * Plain-text counterpart of list, used for the custom message.
     */
    private static String plainList(List<String> items) {
        String s = String.join(", ", items.subList(0, Math.min(items.size(), MAX_LISTED)));
        return items.size() > MAX_LISTED ? s + " (+" + (items.size() - MAX_LISTED) + " more)" : s;
    }
}
