// Stand-in for Minecraft 1.20.1: only what modroster calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

public class ServerPlayer {
    private final GameProfile profile;

    /**
     * Minecraft's constructor also takes the server and the level.
     */
    public ServerPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public java.util.UUID m_20148_() {
        return profile.getId();
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
