package com.zentaza.mod.client.gui.fan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FanMotionTest {

    /** A point picks the card whose angle around the pivot is nearest; past the ends, the end card; below the fan, none. */
    @Test
    void pickByAngleAroundThePivot() {
        FanMotion.Layout layout = FanMotion.layout(5, 854, 480, 440);
        float r = layout.radius();
        float step = layout.step();
        assertEquals(2, FanMotion.pick(layout, 5, layout.pivotX(), layout.pivotY() - r));
        assertEquals(3, FanMotion.pick(layout, 5,
                layout.pivotX() + (float) Math.sin(step) * r, layout.pivotY() - (float) Math.cos(step) * r));
        assertEquals(4, FanMotion.pick(layout, 5, layout.width(), layout.pivotY() - r));
        assertEquals(0, FanMotion.pick(layout, 5, 0, layout.pivotY() - r));
        assertEquals(-1, FanMotion.pick(layout, 5, layout.pivotX(), layout.pivotY()));
        assertEquals(-1, FanMotion.pick(layout, 0, layout.pivotX(), layout.pivotY() - r));
    }
}
