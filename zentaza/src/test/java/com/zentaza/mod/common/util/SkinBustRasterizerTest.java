package com.zentaza.mod.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SkinBustRasterizerTest {
    /** A 64x64 skin: transparent everywhere but a face whose alpha is 0, and the given hat front. */
    private static int[] skin(int hat) {
        int[] skin = new int[64 * 64];
        for (int y = 8; y < 16; y++) {
            for (int x = 8; x < 16; x++) {
                skin[y * 64 + x] = 0x00FF0000;
                skin[y * 64 + x + 32] = hat;
            }
        }
        return skin;
    }

    private static long count(int[] pixels, int channelShift) {
        return Arrays.stream(pixels).filter(p -> p >>> 24 == 255 && (p >> channelShift & 0xFF) > 100).count();
    }

    @Test
    void bustShowsTheOpaqueFaceUnderTheHat() {
        // The first layer is drawn opaque although its alpha is 0.
        int[] bare = SkinBustRasterizer.render(skin(0), 64, 64, false, 64, 64);
        assertTrue(count(bare, 16) > 200);
        // An opaque blue hat front hides the red face.
        int[] hat = SkinBustRasterizer.render(skin(0xFF0000FF), 64, 64, true, 64, 64);
        assertEquals(0, count(hat, 16));
        assertTrue(count(hat, 0) > 200);
        assertThrows(IllegalArgumentException.class, () -> SkinBustRasterizer.render(new int[64 * 48], 64, 48, false, 8, 8));
        // Half-transparent red over opaque blue.
        assertEquals(0xFF80007F, SkinBustRasterizer.over(0x80FF0000, 0xFF0000FF));
    }
}
