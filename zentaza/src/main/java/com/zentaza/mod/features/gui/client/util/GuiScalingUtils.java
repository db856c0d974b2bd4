package com.zentaza.mod.features.gui.client.util;

/**
 * Sizes for screens that adapt to the scaled screen size. A 640x360 screen is the reference,
 * where values stay as given.
 */
public class GuiScalingUtils {

    private static final float REFERENCE_WIDTH = 640.0f;
    private static final float REFERENCE_HEIGHT = 360.0f;
    private static final float MIN_MULTIPLIER = 0.75f;
    private static final float MAX_MULTIPLIER = 1.5f;

    /**
     * The tighter of the two axes against the reference, kept within 0.75..1.5. Example: 960x360
     * gives min(1.5, 1.0) = 1.0.
     */
    public static float getScaleMultiplier(int screenWidth, int screenHeight) {
        float multiplier = Math.min(screenWidth / REFERENCE_WIDTH, screenHeight / REFERENCE_HEIGHT);
        return Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, multiplier));
    }

    public static boolean isSmallScreen(int screenWidth, int screenHeight) {
        return screenWidth < 480 || screenHeight < 270;
    }

    public static boolean isLargeScreen(int screenWidth, int screenHeight) {
        return screenWidth >= 1280 && screenHeight >= 720;
    }

    /**
     * Rounds to the nearest pixel. Example: 20 on a 480x270 screen gives 20 × 0.75 = 15.
     */
    public static int scaleValue(int baseValue, int screenWidth, int screenHeight) {
        return Math.round(baseValue * getScaleMultiplier(screenWidth, screenHeight));
    }
}
