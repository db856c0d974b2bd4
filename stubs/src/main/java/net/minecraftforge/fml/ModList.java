// Stand-in for Forge's net.minecraftforge.fml.ModList: which mods are loaded (none besides this one).
package net.minecraftforge.fml;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return "zentaza".equals(modId);
    }
}
