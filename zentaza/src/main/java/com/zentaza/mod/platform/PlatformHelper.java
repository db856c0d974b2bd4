package com.zentaza.mod.platform;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import java.nio.file.Path;

/**
 * What the common code asks of the mod loader, on either side.
 */
public final class PlatformHelper {
    private PlatformHelper() {}

    /** The game's config folder, where the server's own files live. */
    public static Path getConfigDirectory() {
        return FMLPaths.CONFIGDIR.get();
    }

    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
