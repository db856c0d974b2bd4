/*
 * Checks capeTilt and wingsTilt, which return extra tilt in degrees on top of a rest angle. The
 * tilt is zero when the flag is false, never shrinks as body Y grows, and stops once rest plus
 * tilt reaches MOST. A mid-jump pose tilts less than standing does, while ON_BLOCK tilts the same
 * as no jump.
 */
package com.zentaza.mod.client.rendering;

import static com.zentaza.mod.client.rendering.SitClearance.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SitClearanceTest {
    /**
     * Fixes every input except the jump pose and body Y: the cape at its rest angle and full
     * length, with the flag on.
     */
    private static float cape(SitJump.Pose jump, float bodyY) {
        return capeTilt(jump, true, CAPE_REST, 0, CAPE_LENGTH, 0, bodyY, 0, 0, 0, 0);
    }

    private static float wings(float bodyY) {
        return wingsTilt(null, true, WINGS_REST, 0, bodyY, 0, 0, 0, 0);
    }

    @Test
    void tiltGrowsAsTheBodySinksAndIsCapped() {
        assertEquals(0, capeTilt(null, false, 6, 0, 16, 0, 12, 0, 0, 0, 0));
        assertEquals(0, wingsTilt(null, false, 15, 0, 12, 0, 0, 0, 0));
        assertEquals(0, cape(null, -20) + wings(-20));
        float lastCape = 0, lastWings = 0;
        for (float y = -10; y <= 30; y += 2) {
            assertTrue(cape(null, y) >= lastCape && wings(y) >= lastWings, "at " + y);
            lastCape = cape(null, y);
            lastWings = wings(y);
        }
        assertEquals(MOST - CAPE_REST, lastCape);
        assertEquals(MOST - WINGS_REST, lastWings);
        assertEquals(cape(null, 0), cape(SitJump.Pose.ON_BLOCK, 0));
        // This pose has a lift of 0.3, so it is still in the air and needs less tilt than standing
        // at the same body Y.
        assertTrue(cape(new SitJump.Pose(true, true, 0.3F, 1, 1, 0, 0, 0, 0, 1, 1, 0), 0) < cape(null, 0));
    }

    @Test
    void capeTiltIsTheLeastThatKeepsTheGap() {
        // The cape edge point behind the hinge at body Y 8. Swinging by rest plus tilt must cross
        // exactly GAP beyond that point, so the tilt is the least that keeps the gap.
        float[] edge = edgeBehindHinge(null, CAPE_HALF_WIDTH, 0, 8, 0, 0, 0, 0);
        double swing = Math.toRadians(CAPE_REST + cape(null, 8));
        assertEquals(edge[1] + GAP, crossing(swing, edge[0], 0), 1e-3);
    }
}
