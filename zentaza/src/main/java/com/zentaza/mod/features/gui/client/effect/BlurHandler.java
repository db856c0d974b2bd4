package com.zentaza.mod.features.gui.client.effect;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared blur for the mod's menus. One CustomBlurEffect is created on first use and kept until
 * cleanup, so its off-screen targets are reused from frame to frame.
 */
@OnlyIn(Dist.CLIENT)
public class BlurHandler {

    private static CustomBlurEffect blurEffect;

    /**
     * Blurs what has been drawn so far. Callers flush the GUI batch first, so the blur sees it.
     */
    public static void renderBlur() {
        if (blurEffect == null) {
            blurEffect = new CustomBlurEffect();
        }
        blurEffect.applyBlur();
    }

    /**
     * Frees the blur targets. Safe to call when no blur was drawn; the next renderBlur creates
     * them again at the current size.
     */
    public static void cleanup() {
        if (blurEffect != null) {
            blurEffect.close();
            blurEffect = null;
        }
    }
}
