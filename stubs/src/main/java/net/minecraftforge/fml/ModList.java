// Stand-in for Forge 47: the mods that this game loaded.
package net.minecraftforge.fml;

import java.util.List;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static volatile ModList instance = new ModList(List.of());

    private final List<IModInfo> mods;

    public ModList(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public static ModList get() {
        return instance;
    }

    public static void set(ModList list) {
        instance = list;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
