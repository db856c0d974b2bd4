package com.zentaza.mod.client.gui.screen;

/**
 * Sizing of the room behind the cape editor's preview player.
 */
final class CapeEditorRoom {
    private static final int MIN_WIDTH = 64;

    /** Fraction of the room width the player's scale may reach. */
    private static final float FILL = 0.875F;

    private CapeEditorRoom() {}

    /** A fifth of the screen, never narrower than {@link #MIN_WIDTH}. */
    static int width(int screenWidth) {
        // 1280 gives 256; 300 gives 60, raised to 64.
        return Math.max(MIN_WIDTH, screenWidth / 5);
    }

    /** The player's scale: {@code tallest}, capped at {@link #FILL} of the room width. */
    static float playerScale(int roomWidth, float tallest) {
        // A 64 px room caps the scale at 56.
        return Math.min(tallest, roomWidth * FILL);
    }
}
