package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;

// Pose helpers for drawing scaled and rotated GUI elements.
final class GuiTransform {
    private GuiTransform() {}

    // Pushes a transform that scales and rotates about (cx, cy) and then moves
    // the result by (dx, dy); pair with pop().
    static void push(GuiGraphicsExtractor g, float cx, float cy,
                     float dx, float dy, float scale, float rotDeg) {
        g.pose().pushMatrix();
        // Points pass through these calls in reverse: (cx, cy) moves to the origin, is scaled and
        // rotated, then lands at (cx + dx, cy + dy).
        g.pose().translate(cx + dx, cy + dy);
        if (rotDeg != 0) g.pose().rotate((float) Math.toRadians(rotDeg));
        g.pose().scale(scale, scale);
        g.pose().translate(-cx, -cy);
    }

    static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }
}
