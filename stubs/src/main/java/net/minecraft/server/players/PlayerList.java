// Stand-in for Minecraft 1.20.1: the online players, by name.
package net.minecraft.server.players;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<String, ServerPlayer> players = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    public ServerPlayer m_11255_(String name) {
        return players.get(name);
    }

    /**
     * Names come in case-insensitive order here; Minecraft lists them in join order.
     */
    public String[] m_11291_() {
        return players.values().stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new);
    }

    public void add(ServerPlayer player) {
        players.put(player.getGameProfile().getName(), player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player.getGameProfile().getName(), player);
    }
}
