// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: the game's folders.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /**
     * Resolves against the working directory, not Forge's game folder.
     */
    public Path get() {
        return Path.of(relative).toAbsolutePath();
    }
}
