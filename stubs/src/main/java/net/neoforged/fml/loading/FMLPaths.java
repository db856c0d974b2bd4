// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: the game's folders, below the game
// folder (the working directory until the host calls loadAbsolutePaths).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config"),
    GAMEDIR("");

    private static Path root = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path rootPath) {
        root = rootPath.toAbsolutePath();
    }

    public Path get() {
        return root.resolve(relative);
    }
}
