// Stand-in for Minecraft 1.20.1: the loaded en_us texts that translatable components render with.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Map<String, String> TEXTS = new ConcurrentHashMap<>();

    private Language() {}

    public static void inject(Map<String, String> texts) {
        TEXTS.putAll(texts);
    }

    public static String getOrDefault(String key) {
        return TEXTS.getOrDefault(key, key);
    }
}
