// Stand-in for Minecraft 1.20.1: a server thread, the player list and operator levels.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final PlayerList players = new PlayerList();
    private final Map<String, Integer> opLevels = new ConcurrentHashMap<>();

    public PlayerList m_6846_() {
        return players;
    }

    /** The operator level of a player, 0 when not an operator. */
    public int m_129944_(GameProfile profile) {
        return opLevels.getOrDefault(profile.getName(), 0);
    }

    public void setOpLevel(String name, int level) {
        opLevels.put(name, level);
    }

    /** Runs the task on the server thread. */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public void halt() {
        thread.shutdown();
    }
}
