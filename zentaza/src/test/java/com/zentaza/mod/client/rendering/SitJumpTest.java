/*
 * Samples the ONTO and OFF sit moves over time. Each move must end on its fixed pose, OFF must
 * begin where ONTO ends, and the block and seated flags must switch at set moments in the hop.
 */
package com.zentaza.mod.client.rendering;

import static com.zentaza.mod.client.rendering.SitJump.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SitJumpTest {
    /**
     * Flattens a pose into its numeric fields, so that whole poses can be compared with a
     * tolerance.
     */
    private static float[] values(Pose p) {
        return new float[] {p.lift(), p.scaleX(), p.scaleY(), p.armPitch(), p.headPitch(), p.blockScaleX(), p.blockScaleY(), p.settled()};
    }

    @Test
    void movesEndFixedAndJoinWithoutJumps() {
        assertSame(Pose.ON_BLOCK, sample(Move.ONTO, duration(Move.ONTO)));
        assertSame(Pose.OFF_BLOCK, sample(Move.OFF, 9));
        // A negative time clamps to the start of the move.
        assertEquals(sample(Move.ONTO, 0), sample(Move.ONTO, -1));
        assertArrayEquals(values(Pose.ON_BLOCK), values(sample(Move.ONTO, duration(Move.ONTO) - 1e-3F)), 0.02F);
        assertArrayEquals(values(Pose.OFF_BLOCK), values(sample(Move.OFF, duration(Move.OFF) - 1e-3F)), 0.02F);
        // OFF begins exactly at ON_BLOCK, so standing up from a seat has no jump.
        assertArrayEquals(values(Pose.ON_BLOCK), values(sample(Move.OFF, 0)), 1e-6F);
        // There is no step across WIND_UP, where OFF passes from one phase into the next.
        assertArrayEquals(values(sample(Move.OFF, WIND_UP - 1e-4F)), values(sample(Move.OFF, WIND_UP)), 0.01F);
    }

    @Test
    void blockAppearsMidHopAndSittingStartsAtTheApex() {
        assertFalse(sample(Move.ONTO, 0.40F).blockShown());
        assertTrue(sample(Move.ONTO, 0.50F).blockShown());
        assertFalse(sample(Move.ONTO, 0.43F).sitting());
        assertTrue(sample(Move.ONTO, 0.45F).sitting());
        // Sitting switches on between 0.43 and 0.45, and at 0.44 the lift is 0.5, which places the
        // apex there.
        assertEquals(0.5F, sample(Move.ONTO, 0.44F).lift(), 1e-4F);
        Pose off = sample(Move.OFF, 0.60F);
        assertFalse(off.blockShown() || off.sitting());
    }
}
