// Stand-in for Minecraft 1.20.1: only what modroster calls.
package net.minecraft.network.chat;

public interface Component {
    /** The text as a player would read it, translatable keys rendered through the loaded language. */
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(key, args);
    }
}
