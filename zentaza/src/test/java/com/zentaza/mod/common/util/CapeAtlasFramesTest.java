/*
 * Checks that drawing one source frame into an atlas slot writes only that slot's rows and leaves
 * the Graphics with the caller's clip.
 */
package com.zentaza.mod.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class CapeAtlasFramesTest {
    @Test
    void drawsOneSourceFrameClippedToItsSlot() {
        var source = new BufferedImage(2, 4, BufferedImage.TYPE_INT_ARGB);
        // Rows 0 and 1 are red, and rows 2 and 3 are blue.
        for (int y = 0; y < 4; y++) for (int x = 0; x < 2; x++) source.setRGB(x, y, y < 2 ? 0xFFFF0000 : 0xFF0000FF);
        var atlas = new BufferedImage(2, 8, BufferedImage.TYPE_INT_ARGB);
        var g = atlas.createGraphics();
        var clip = new Rectangle(0, 0, 2, 7);
        g.setClip(clip);
        // Frame 2 (the blue rows) drawn twice as tall as its 2-row slot at row 4.
        CapeAtlasFrames.drawFrame(g, source, 2, 2, 4, 2, 2, 0, 0, 2, 4);
        assertEquals(clip, g.getClip());
        g.dispose();
        for (int y = 0; y < 8; y++) {
            // Only rows 4 and 5 turn blue. Rows 6 and 7 stay empty even though the stretched frame
            // would reach them.
            assertEquals(y == 4 || y == 5 ? 0xFF0000FF : 0, atlas.getRGB(1, y), "row " + y);
        }
    }
}
