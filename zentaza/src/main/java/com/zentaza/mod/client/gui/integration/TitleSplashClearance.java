package com.zentaza.mod.client.gui.integration;

import java.util.Arrays;

/**
 * Keeps the model clear of the title logo, the edition label and the rotated
 * title splash.
 *
 * <p>The logo and edition bottoms are fixed screen coordinates. The splash is
 * read off its rendered bounding box: a 180/({@code textWidth + 32}) scale for
 * every text width up to {@link #MAX_TEXT_WIDTH}, rotated by -20°, with the
 * lowest covered y recorded per column around the splash anchor.
 */
final class TitleSplashClearance {
    /** Horizontal offset of the splash anchor from the screen centre. */
    static final int SPLASH_OFFSET_X = 123;
    static final int SPLASH_Y = 69;

    /** Logo half-width and bottom edge, edition half-width and bottom edge. */
    static final int LOGO_HALF_WIDTH = 128;
    static final int LOGO_BOTTOM = 74;
    static final int EDITION_HALF_WIDTH = 64;
    static final int EDITION_BOTTOM = 81;

    static final int MARGIN = 2;

    private static final double ANGLE = Math.toRadians(-20.0);
    private static final double COS = Math.cos(ANGLE);
    private static final double SIN = Math.sin(ANGLE);

    private static final int MAX_TEXT_WIDTH = 512;
    /** How many columns the splash profile covers on each side of the splash anchor. */
    private static final int PROFILE_REACH = 100;
    /** Index 0 is x = -PROFILE_REACH; Integer.MIN_VALUE means no splash over that column. */
    private static final int[] SPLASH_PROFILE = splashProfile();

    private TitleSplashClearance() {}

    /**
     * The lowest obstacle bottom (screen y) over the model's horizontal span,
     * or {@link Integer#MIN_VALUE} when nothing overlaps. The splash is only
     * considered when {@code splashShown} is set.
     */
    static int obstacleBottom(int screenWidth, int modelLeft, int modelRight,
            boolean splashShown) {
        int centre = screenWidth / 2;
        // Stays as the no-overlap sentinel, and Math.max against it yields the other value.
        int bottom = Integer.MIN_VALUE;

        // Strict comparisons mean a span that only touches an edge does not overlap.
        if (modelLeft < centre + LOGO_HALF_WIDTH && modelRight > centre - LOGO_HALF_WIDTH) {
            bottom = LOGO_BOTTOM;
        }
        if (modelLeft < centre + EDITION_HALF_WIDTH && modelRight > centre - EDITION_HALF_WIDTH) {
            bottom = Math.max(bottom, EDITION_BOTTOM);
        }
        if (splashShown) {
            int anchor = centre + SPLASH_OFFSET_X;
            int from = Math.max(modelLeft - anchor, -PROFILE_REACH);
            // The loop bound is exclusive, so PROFILE_REACH + 1 lets the last column be read; with
            // from clamped too, indexes stay within 0 to 2 * PROFILE_REACH.
            int to = Math.min(modelRight - anchor, PROFILE_REACH + 1);
            for (int localX = from; localX < to; localX++) {
                int profileBottom = SPLASH_PROFILE[localX + PROFILE_REACH];
                if (profileBottom != Integer.MIN_VALUE) {
                    // Profile values are offsets from SPLASH_Y.
                    bottom = Math.max(bottom, SPLASH_Y + profileBottom);
                }
            }
        }
        return bottom;
    }

    /**
     * Largest scale from {@code preferred} down in steps of 0.5, above
     * {@code minimum}, at which the model's feet clear every obstacle;
     * {@code minimum} when none does.
     */
    static float clearScale(int screenWidth, int modelCenterX, int feetY, float preferred,
            float minimum, boolean splashShown) {
        // minimum itself is never tested; it is only returned as the fallback.
        for (float scale = preferred; scale > minimum; scale -= 0.5F) {
            if (fits(screenWidth, modelCenterX, feetY, scale, splashShown)) return scale;
        }
        return minimum;
    }

    private static boolean fits(int screenWidth, int modelCenterX, int feetY, float scale,
            boolean splashShown) {
        // Example: scale 30 gives a box 60 tall and 36 wide; both casts truncate.
        int height = (int) (2.0F * scale);
        int width = (int) (height * 0.6F);
        int left = modelCenterX - width / 2;
        int bottom = obstacleBottom(screenWidth, left, left + width, splashShown);
        // feetY - height is the model's top, which must sit at least MARGIN pixels below the
        // lowest obstacle.
        return bottom == Integer.MIN_VALUE || feetY - height >= bottom + MARGIN;
    }

    /** The rotated rect's upright hull for every splash text width up to MAX_TEXT_WIDTH. */
    private static int[] splashProfile() {
        int[] profile = new int[PROFILE_REACH * 2 + 1];
        Arrays.fill(profile, Integer.MIN_VALUE);
        for (int length = 1; length <= MAX_TEXT_WIDTH; length++) {
            // Example: a 148-pixel text gets scale 1.0 and half-width 74; a 1-pixel text is scaled
            // by 180/33, about 5.45.
            double scale = 180.0 / (length + 32);
            double halfWidth = length / 2.0 * scale;
            double top = -8.0 * scale;
            double bottom = 1.0 * scale;
            // Sample the rect's edges densely.
            double step = 0.25;
            for (double x = -halfWidth; x <= halfWidth; x += step) {
                mark(profile, x, top);
                mark(profile, x, bottom);
            }
            // The 0.25 steps rarely land exactly on halfWidth, so the right-hand corners are
            // marked explicitly.
            mark(profile, halfWidth, top);
            mark(profile, halfWidth, bottom);
            for (double y = top; y <= bottom; y += step) {
                mark(profile, -halfWidth, y);
                mark(profile, halfWidth, y);
            }
        }
        return profile;
    }

    /** Rotate one splash point and record its y in the snapped column and its two neighbours. */
    private static void mark(int[] profile, double localX, double localY) {
        double x = localX * COS - localY * SIN;
        double y = localX * SIN + localY * COS;
        // Rounding up keeps the recorded bottom from lying above the rotated point; the profile
        // keeps the largest y, which is lowest on screen.
        int lowest = (int) Math.ceil(y);
        // The neighbouring columns are covered too, against rounding at the edges.
        for (int column = (int) Math.floor(x) - 1; column <= (int) Math.floor(x) + 1; column++) {
            int index = column + PROFILE_REACH;
            if (index >= 0 && index < profile.length) {
                profile[index] = Math.max(profile[index], lowest);
            }
        }
    }
}
