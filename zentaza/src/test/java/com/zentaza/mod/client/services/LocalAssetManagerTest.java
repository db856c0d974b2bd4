/*
 * Exercises LocalAssetManager on a temporary game folder. Import skips content it already has, and
 * the friendly name comes from the file name. Favourites, model and elytra settings and renames
 * are persisted, and a second instance on the same folder reads them back. Delete removes both the
 * file and its index entries, and cape import decides animation from the picture's shape.
 */
package com.zentaza.mod.client.services;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.util.UserFacingIOException;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalAssetManagerTest {
    @TempDir
    Path game;

    /**
     * Writes a blank ARGB PNG of the given size. Two calls with the same size give identical
     * pixels, which the duplicate check below depends on.
     */
    private Path picture(String name, int width, int height) throws Exception {
        Path file = game.resolve(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        return file;
    }

    @Test
    void importRenameFavouriteAndDeleteKeepTheLibraryAndItsIndex() throws Exception {
        LocalAssetManager library = new LocalAssetManager(game, null);
        AssetMetadata skin = library.importSkin(picture("Steve.png", 64, 64));
        // The friendly name is the file name without its extension.
        assertEquals("Steve", skin.friendlyName());
        // copy.png holds the same blank 64x64 image as Steve.png, so import returns the existing
        // entry instead of adding another.
        assertEquals(skin, library.importSkin(picture("copy.png", 64, 64)), "same content is not imported twice");
        AssetMetadata other = library.importSkin(picture("Alex.png", 64, 32));
        UserFacingIOException refused = assertThrows(UserFacingIOException.class,
                () -> library.importSkin(Files.writeString(game.resolve("broken.png"), "not a picture")));
        // The refusal carries a translation key for the user message rather than plain text.
        assertEquals("zentaza.skin.error.invalid_image", refused.translationKey());

        library.setFavorite(skin.hash(), true);
        library.setSkinModelPreference(skin.hash(), "slim");
        // An empty elytra setting is stored and read back as empty rather than dropped.
        library.setSkinElytra(skin.hash(), "");
        // A name already used by another skin is refused, and so is a name containing a slash.
        assertEquals(LocalAssetManager.RenameResult.NAME_TAKEN, library.rename(skin.hash(), "Alex"));
        assertEquals(LocalAssetManager.RenameResult.INVALID_NAME, library.rename(skin.hash(), "a/b"));
        assertEquals(LocalAssetManager.RenameResult.SUCCESS, library.rename(skin.hash(), "Hero"));

        // A new instance reads the folders and the index back.
        LocalAssetManager again = new LocalAssetManager(game, null);
        // A fresh instance sees the new name, so rename is written to disk and not just kept in
        // memory.
        assertEquals("Hero", again.getMetadata(skin.hash()).friendlyName());
        // Alex comes before the favourite Hero, so being a favourite does not move a skin to the
        // front of this list.
        assertEquals(java.util.List.of(other.hash(), skin.hash()),
                again.getAllSkins().stream().map(AssetMetadata::hash).toList());
        assertTrue(again.isFavorite(skin.hash()));
        assertEquals("slim", again.getSkinModelPreference(skin.hash()));
        assertEquals("", again.getSkinElytra(skin.hash()));

        assertTrue(again.delete(skin.hash()));
        // Delete removes the file stored under the renamed name and clears the favourite flag as
        // well.
        assertFalse(Files.exists(game.resolve("zentaza/uploads/skins/Hero.png")));
        assertFalse(again.isFavorite(skin.hash()));
        // A third instance confirms that the entry is also gone from the index on disk.
        assertNull(new LocalAssetManager(game, null).getMetadata(skin.hash()));
    }

    @Test
    void aStackedCapeIsAnimatedAndAPictureOfNoCapeShapeIsRefused() throws Exception {
        LocalAssetManager library = new LocalAssetManager(game, null);
        // 64x96 is three 64x32 frames stacked, so the picture imports as an animated cape with 3
        // frames.
        AssetMetadata cape = library.importCape(picture("wave.png", 64, 96));
        assertTrue(cape.isCape() && cape.isAnimated());
        assertEquals(3, library.getAnimationMetadata(cape.hash()).frameCount());
        assertEquals(java.util.List.of(cape), library.getAllCapes());
        // 63x20 matches no cape shape, so import throws UserFacingIOException.
        assertThrows(UserFacingIOException.class, () -> library.importCape(picture("odd.png", 63, 20)));
    }
}
