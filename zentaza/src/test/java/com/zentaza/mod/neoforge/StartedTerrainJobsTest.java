package com.zentaza.mod.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.example.NeoForgeStart;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The immersive view's opening through the blocks between its camera and the player, with the mod started as the example starts it. */
class StartedTerrainJobsTest {
    @TempDir static Path game;
    static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    static NeoForgeStart host;

    /** What {@code !terrain} prints after the skin menu (default config: immersive) was opened or closed and frames drawn. */
    static String terrainWithMenu(boolean open) {
        for (String line : open ? new String[] {"!keycode 41", "!click 363 148"} : new String[] {"!keycode 41", "!keycode 41"}) host.handle(line);
        host.tick(30);
        int from = shown.size();
        host.handle("!terrain");
        return shown.toString(StandardCharsets.UTF_8).substring(from);
    }

    @Test
    void blocksBetweenTheImmersiveCameraAndThePlayerAreCutAndDrawnPlainOtherwise() throws IOException {
        host = NeoForgeStart.start(game, new PrintStream(shown, true, StandardCharsets.UTF_8));
        try {
            // The player stands at 0 0 0; the immersive camera settles about three blocks south, facing him.
            host.handle("!block 0 0 1 minecraft:chest");
            host.handle("!block 0 1 1 minecraft:stone");
            String drawn = terrainWithMenu(true);
            assertTrue(drawn.contains("SOLID zentaza:aperture/minecraft/pipeline/solid, CUTOUT zentaza:aperture/minecraft/pipeline/cutout, "
                    + "TRANSLUCENT zentaza:aperture/minecraft/pipeline/translucent; an opening found"), drawn);
            assertTrue(drawn.contains("minecraft:chest at 0 0 1 drawn with zentaza:aperture/minecraft/pipeline/entity_solid, light 00f50002"), drawn);

            String plain = "SOLID minecraft:pipeline/solid, CUTOUT minecraft:pipeline/cutout, TRANSLUCENT minecraft:pipeline/translucent; no opening";
            drawn = terrainWithMenu(false);
            assertTrue(drawn.contains(plain) && drawn.contains("minecraft:chest at 0 0 1 drawn with minecraft:pipeline/entity_solid, light 00f00000"), drawn);

            // The same blocks behind the player.
            for (String line : new String[] {"!block 0 0 1 minecraft:air", "!block 0 1 1 minecraft:air", "!block 0 0 -2 minecraft:chest",
                    "!block 0 1 -2 minecraft:stone"}) host.handle(line);
            drawn = terrainWithMenu(true);
            assertTrue(drawn.contains(plain) && drawn.contains("minecraft:chest at 0 0 -2 drawn with minecraft:pipeline/entity_solid, light 00f00000"), drawn);
        } finally {
            host.leave();
        }
    }
}
