package com.zentaza.mod.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class SkinModelDetectorTest {
    /** An opaque skin of the given size; a slim one has the outer arm columns (54-55, 46-47) cleared. */
    private static byte[] skin(int width, int height, boolean slim) throws Exception {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int scale = width / 64;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int u = x / scale, v = y / scale;
                boolean outer = (u == 54 || u == 55) && v >= 20 && v < 32 || (u == 46 || u == 47) && v >= 52;
                image.setRGB(x, y, slim && outer ? 0 : 0xFF8844AA);
            }
        }
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void detectsSlimAndClassicAtAnySize() throws Exception {
        assertEquals("slim", SkinModelDetector.detectSkinModel(skin(64, 64, true)));
        assertEquals("classic", SkinModelDetector.detectSkinModel(skin(64, 64, false)));
        assertEquals("slim", SkinModelDetector.detectSkinModel(skin(128, 128, true)));
        // A legacy 64x32 skin is decided by its right arm alone.
        assertEquals("slim", SkinModelDetector.detectSkinModel(skin(64, 32, true)));
        // Unreadable bytes and a size neither square nor 2:1 fall back to classic.
        assertEquals("classic", SkinModelDetector.detectSkinModel(new byte[] {1, 2, 3}));
        assertEquals("classic", SkinModelDetector.detectSkinModel(skin(64, 48, true)));
    }
}
