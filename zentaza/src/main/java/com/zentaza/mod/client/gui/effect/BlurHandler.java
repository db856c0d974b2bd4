package com.zentaza.mod.client.gui.effect;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.immersive.ImmersiveScreen;
import com.zentaza.mod.client.immersive.ImmersiveSurface;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Background blur for the mod's screens. Blur is skipped in immersive mode and while a parent
 * screen is being drawn behind a modal.
 */
@OnlyIn(Dist.CLIENT)
public class BlurHandler {

    /**
     * This is a counter rather than a flag, so nested parent draws keep menu blur off until the
     * outermost one returns. The finally block restores it even when drawing throws.
     */
    private static int parentDepth;

    public static void blurBehindMenu(final GuiGraphicsExtractor graphics) {
        if (parentDepth == 0) blur(graphics);
    }

    /**
     * Unlike blurBehindMenu, this blurs even while a parent is being drawn. Only immersive mode
     * stops it.
     */
    public static void renderBlur(final GuiGraphicsExtractor graphics) {
        blur(graphics);
    }

    /**
     * Draws a parent screen behind a modal. Menu blur requested while the parent draws is skipped.
     */
    public static void renderParent(
            final Screen parent,
            final GuiGraphicsExtractor graphics,
            final float partialTick) {
        parentDepth++;
        try {
            GuiCompat.extractParent(parent, graphics, partialTick);
        } finally {
            parentDepth--;
        }

        if (parent instanceof final ImmersiveScreen immersive
                && immersive.immersiveLayout() != null
        ) {
            ImmersiveSurface.parentDrawn(graphics);
        }
    }

    private static void blur(final GuiGraphicsExtractor graphics) {
        if (ImmersiveMode.active()) return;
        // A new stratum is opened first so the blur request applies to what was drawn before it.
        graphics.nextStratum();
        try {
            graphics.blurBeforeThisStratum();
        } catch (final IllegalStateException ignored) {
            // Blur refused for this stratum; draw without it.
        }
    }

    public static void cleanup() {
        // Nothing to clean up.
    }
}
