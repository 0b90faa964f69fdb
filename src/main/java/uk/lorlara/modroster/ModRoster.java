/*
 * Sets up the mod when Forge constructs it. It registers the COMMON config and builds one roster
 * store, one session table, one rejected-login log and one audit log. The gate and the commands
 * get the same store, sessions and rejected log, so they share that state. The network channel
 * routes manifest requests to the client-side handler and incoming chunks to the gate. After that,
 * game events do the rest: negotiation goes to the gate, command registration to the commands, and
 * the roster file loads when the server starts.
 */
package uk.lorlara.modroster;

import java.nio.file.Path;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import uk.lorlara.modroster.core.RejectedLog;
import uk.lorlara.modroster.net.ClientManifest;
import uk.lorlara.modroster.net.Network;
import uk.lorlara.modroster.server.AuditLog;
import uk.lorlara.modroster.server.LoginGate;
import uk.lorlara.modroster.server.RosterCommands;
import uk.lorlara.modroster.server.RosterStore;
import uk.lorlara.modroster.server.Sessions;

/** The class that Forge constructs: wires the config, the login gate, the commands and the network. */
@Mod("modroster")
public final class ModRoster {

    public ModRoster() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // Config loading events fire on the mod bus, so this listener goes there rather than on
        // the game bus used below.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
                ModConfigEvent.Loading.class, Config::onLoad);

        Path game = FMLPaths.GAMEDIR.get();
        // The roster file sits at modroster/roster.json under Forge's config directory. The audit
        // log goes to logs/ under the game directory.
        RosterStore store = new RosterStore(FMLPaths.CONFIGDIR.get().resolve("modroster").resolve("roster.json"));
        Sessions sessions = new Sessions();
        RejectedLog rejected = new RejectedLog();
        LoginGate gate = new LoginGate(store, sessions,
                new AuditLog(game.resolve("logs").resolve("modroster-audit.log")), rejected);
        // Because the commands share sessions and rejected with the gate, list and copy can read
        // the manifests that the gate recorded.
        RosterCommands commands = new RosterCommands(store, sessions, rejected);
        // onRequest answers the server's request on the client, and gate::onChunk takes each chunk
        // the client sends back.
        Network.register(ClientManifest::onRequest, gate::onChunk);

        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener(EventPriority.NORMAL, false, PlayerNegotiationEvent.class, gate::onNegotiation);
        bus.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class,
                e -> commands.register(e.getDispatcher()));
        // A roster that fails to load is logged as a warning by the store; the server still starts.
        bus.addListener(EventPriority.NORMAL, false, ServerStartingEvent.class, e -> store.load());
    }
}
