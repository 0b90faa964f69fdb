// Stand-in for Forge's dedicated server: loads one mod as Forge does (its config and lang), fires the
// events, reads console commands and simulates joining clients. No world, no game, no real network.
package net.minecraftforge.standin;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.network.ConnectionData;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class StandInServer {
    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    /** A client's mod: its info, its file info and its file in one. */
    private record ClientMod(String modId, String version, Path file) implements IModInfo, IModFileInfo, IModFile {
        public String getModId() {
            return modId;
        }

        public ArtifactVersion getVersion() {
            return new DefaultArtifactVersion(version);
        }

        public IModFileInfo getOwningFile() {
            return this;
        }

        public IModFile getFile() {
            return this;
        }

        public Path getFilePath() {
            return file;
        }
    }

    /** Usage: StandInServer <mod class>, with the game directory as the working directory. */
    public static void main(String[] args) throws Exception {
        new StandInServer().run(Class.forName(args[0]),
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void run(Class<?> modClass, BufferedReader console) throws Exception {
        String modId = modClass.getAnnotation(Mod.class).value();
        ModLoadingContext.get().setActiveMod(modId);
        modClass.getConstructor().newInstance();
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            // Every config the mod registered, server ones included, is read from the config
            // directory at startup, unlike Forge, which loads server configs per world from its
            // serverconfig folder when the server starts.
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            Files.createDirectories(file.getParent());
            boolean missing = Files.notExists(file);
            CommentedFileConfig data = CommentedFileConfig.builder(file).preserveInsertionOrder().build();
            data.load();
            // Defaults are written only when the file did not exist; Forge also corrects and saves
            // an existing file that fails its spec, which this loop loads as it stands.
            if (missing) {
                config.getSpec().correct(data);
                data.save();
            }
            config.setConfigData(data);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
        try (InputStream lang = modClass.getResourceAsStream("/assets/" + modId + "/lang/en_us.json")) {
            if (lang != null) {
                Language.inject(new Gson().fromJson(new InputStreamReader(lang, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType()));
            }
        }
        ServerLifecycleHooks.handleServerAboutToStart(server);
        onServerThread(() -> {
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        });
        System.out.println("Done: " + modId + " loaded; type a command, join, leave, complete or stop");

        for (String line; (line = console.readLine()) != null; ) {
            line = line.stripLeading();
            String[] words = line.strip().split(" +");
            if (line.isEmpty()) {
                continue;
            } else if (words[0].equals("stop")) {
                break;
            } else if (words[0].equals("join") && words.length > 1) {
                join(words);
            } else if (words[0].equals("leave") && words.length > 1) {
                leave(words[1]);
            } else if (words[0].equals("complete")) {
                String partial = withoutSlash(line.substring("complete".length()).stripLeading());
                onServerThread(() -> System.out.println("suggestions: "
                        + dispatcher.getCompletionSuggestions(partial, console()).join().getList()));
            } else {
                command(withoutSlash(line.strip()));
            }
        }
        server.halt();
    }

    private static String withoutSlash(String s) {
        return s.startsWith("/") ? s.substring(1) : s;
    }

    private CommandSourceStack console() {
        return new CommandSourceStack(server, 4, "Server", c -> System.out.println(c.getString()));
    }

    private void command(String input) {
        onServerThread(() -> {
            try {
                dispatcher.execute(input, console());
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage() + ": " + input);
            } catch (RuntimeException e) {
                System.out.println("An unexpected error occurred trying to execute that command: " + e);
            }
        });
    }

    private void onServerThread(Runnable task) {
        CompletableFuture.runAsync(task, server::execute).join();
    }

    /** join name [op=level] [silent] [fml=id,id...] modid:version[:file]... */
    private void join(String[] words) throws Exception {
        String name = words[1];
        int opLevel = 0;
        boolean silent = false;
        List<String> fml = null;
        List<IModInfo> mods = new ArrayList<>();
        for (int i = 2; i < words.length; i++) {
            String w = words[i];
            if (w.startsWith("op=")) {
                opLevel = Integer.parseInt(w.substring(3));
            } else if (w.equals("silent")) {
                silent = true;
            } else if (w.startsWith("fml=")) {
                fml = w.length() == 4 ? List.of() : List.of(w.substring(4).split(","));
            } else {
                String[] p = w.split(":", 3);
                mods.add(new ClientMod(p[0], p.length > 1 ? p[1] : "0", p.length > 2 ? Path.of(p[2]) : null));
            }
        }
        server.setOpLevel(name, opLevel);
        EmbeddedChannel channel = new EmbeddedChannel();
        Connection connection = new Connection(channel, false);
        connection.setListener(new ServerLoginPacketListenerImpl(connection));
        channel.attr(NetworkHooks.FML_CONNECTION_DATA)
                .set(new ConnectionData(fml != null ? fml : mods.stream().map(IModInfo::getModId).toList()));
        GameProfile profile = new GameProfile(UUIDUtil.m_235879_(name), name);
        List<Future<Void>> work = new CopyOnWriteArrayList<>();
        MinecraftForge.EVENT_BUS.post(new PlayerNegotiationEvent(connection, profile, work));
        if (!silent) {
            // The client side: the login packets reach the client's handlers, and its replies the server's.
            ModList.set(new ModList(mods));
            for (SimpleChannel c : NetworkRegistry.channels()) {
                NetworkEvent.Context serverSide = new NetworkEvent.Context(connection, null);
                for (FriendlyByteBuf packet : c.loginPackets(false)) {
                    c.dispatch(packet, new NetworkEvent.Context(connection, reply -> c.dispatch(reply, serverSide)));
                }
            }
        }
        for (Future<Void> f : work) {
            f.get();
        }
        Component reason = connection.getDisconnectedReason();
        if (reason != null || !channel.isOpen()) {
            System.out.println(name + " lost connection: " + (reason == null ? "Disconnected" : reason.getString()));
            return;
        }
        ServerPlayer player = new ServerPlayer(profile);
        server.m_6846_().add(player);
        connections.put(name, connection);
        channel.closeFuture().addListener(f -> {
            server.m_6846_().remove(player);
            connections.remove(name, connection);
        });
        System.out.println(name + " joined the game");
    }

    private void leave(String name) {
        Connection connection = connections.get(name);
        if (connection == null) {
            System.out.println(name + " is not online");
            return;
        }
        connection.m_129507_(Component.m_237113_("Disconnected"));
        System.out.println(name + " left the game");
    }
}
