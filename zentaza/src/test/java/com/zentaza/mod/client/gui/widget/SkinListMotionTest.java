/*
 * Exercises SkinListMotion's glide offset and glideDone against elapsed milliseconds. A
 * gap-closing glide, whose timeline is shifted by GAP_DELAY_MILLIS, is compared with a plain glide
 * lasting GLIDE_MILLIS.
 */
package com.zentaza.mod.client.gui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SkinListMotionTest {

    /** Closing a gap waits out its delay at the start, overshoots the slot, then rests; a plain glide does not wait. */
    @Test
    void closingGapGlideWaitsThenOvershoots() {
        assertEquals(10f, SkinListMotion.glide(10f, SkinListMotion.GAP_DELAY_MILLIS, true));
        assertTrue(SkinListMotion.glide(10f, SkinListMotion.GAP_DELAY_MILLIS + 300, true) < 0f);
        // The delay extends the gap glide, so it is not done at GLIDE_MILLIS but is done at
        // GLIDE_MILLIS plus the delay.
        assertFalse(SkinListMotion.glideDone(SkinListMotion.GLIDE_MILLIS, true));
        assertTrue(SkinListMotion.glideDone(SkinListMotion.GLIDE_MILLIS + SkinListMotion.GAP_DELAY_MILLIS, true));
        assertEquals(0f, SkinListMotion.glide(10f, SkinListMotion.GLIDE_MILLIS + SkinListMotion.GAP_DELAY_MILLIS, true), 1e-6f);
        // At the same elapsed time a plain glide has already moved below its starting offset of
        // 10.
        assertTrue(SkinListMotion.glide(10f, SkinListMotion.GAP_DELAY_MILLIS, false) < 10f);
        assertEquals(0f, SkinListMotion.glide(10f, SkinListMotion.GLIDE_MILLIS, false), 1e-6f);
    }
}
