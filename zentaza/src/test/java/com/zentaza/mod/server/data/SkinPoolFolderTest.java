/*
 * Checks that SkinPoolFolder.prepare scans a folder and commit adds what it found to a
 * ServerSkinAssignmentStore, returning the added names. prepare keeps .png files whatever the case
 * of the extension, and only at 64x64 or 128x128. It names each skin by its file name without
 * extension and takes the model from a _slim or _CLASSIC suffix, otherwise classic. Results are
 * listed in name order and limited to 64 files. A second commit of the same folder leaves the pool
 * at three entries, and the pool reports FULL after 64 entries.
 */
package com.zentaza.mod.server.data;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.networking.PoolSkinEntry;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinPoolFolderTest {
    /** An opaque skin of the given size; {@code shade} makes each one's bytes different. */
    static void png(Path file, int width, int height, int shade) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Packs x into red, shade into green and y into blue with full alpha, so images of
                // equal size with different shades have different bytes.
                image.setRGB(x, y, 0xFF000000 | shade << 8 | x << 16 | y);
            }
        }
        ImageIO.write(image, "png", file.toFile());
    }

    @Test
    void importsSkinSizesWithTheSuffixModelAndSkipsTheRest(@TempDir Path dir) throws IOException {
        png(dir.resolve("steve_slim.png"), 64, 64, 1);
        png(dir.resolve("alex_CLASSIC.PNG"), 64, 64, 2);
        png(dir.resolve("big.png"), 128, 128, 3);
        // A 64x32 and a 128x64 image are skipped; notes.txt holds a real PNG but is skipped by its
        // extension.
        png(dir.resolve("legacy.png"), 64, 32, 4);
        png(dir.resolve("wide.png"), 128, 64, 5);
        png(dir.resolve("notes.txt"), 64, 64, 6);

        List<SkinPoolFolder.Found> found = SkinPoolFolder.prepare(dir);
        assertEquals(List.of("alex_CLASSIC", "big", "steve_slim"), found.stream().map(SkinPoolFolder.Found::name).toList());
        // "big" has no model suffix and gets classic; the suffix stays part of the name.
        assertEquals(List.of("classic", "classic", "slim"), found.stream().map(SkinPoolFolder.Found::model).toList());

        ServerSkinAssignmentStore store = new ServerSkinAssignmentStore();
        assertEquals(List.of("alex_CLASSIC", "big", "steve_slim"), SkinPoolFolder.commit(found, store));
        // The lookup by "STEVE_SLIM" finds "steve_slim", so pool names match ignoring case.
        PoolSkinEntry slim = store.poolSkin("STEVE_SLIM");
        assertEquals("slim", slim.model());
        // A second import of the same folder keeps the entries as they are.
        assertEquals(3, SkinPoolFolder.commit(SkinPoolFolder.prepare(dir), store).size());
        assertEquals(3, store.pool().size());
    }

    @Test
    void readsAtMostSixtyFourFiles(@TempDir Path dir) throws IOException {
        // 66 files, two more than prepare keeps.
        for (int i = 0; i < 66; i++) {
            png(dir.resolve("skin" + i + ".png"), 64, 64, i);
        }
        List<SkinPoolFolder.Found> found = SkinPoolFolder.prepare(dir);
        assertEquals(64, found.size());
        ServerSkinAssignmentStore store = new ServerSkinAssignmentStore();
        assertEquals(64, SkinPoolFolder.commit(found, store).size());
        // With 64 entries already in the pool, a further valid add is refused as FULL.
        assertEquals(ServerSkinAssignmentStore.PoolAddResult.FULL,
                store.addToPool("extra", "local_skin:" + "a".repeat(64), "classic"));
    }
}
