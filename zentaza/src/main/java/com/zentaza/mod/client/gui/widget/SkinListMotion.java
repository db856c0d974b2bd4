/*
 * Pure timing functions that turn elapsed milliseconds into offsets, scales, alphas and rotations
 * for list-entry animations. Most curves pass elapsed time through progress, which clamps it to
 * 0..1, and then shape it with outCubic, outBack or outBounce. departure and favoriteFrameGrowth
 * are the exceptions: they use raw seconds and keep growing. Nothing is stored between calls, so
 * any elapsed value can be queried in any order.
 */
package com.zentaza.mod.client.gui.widget;

final class SkinListMotion {
    static final long ARRIVAL_MILLIS = 500L;
    static final long GLIDE_MILLIS = 500L;
    static final long GAP_DELAY_MILLIS = 120L;
    static final long FAVORITE_MILLIS = 500L;
    static final long FAVORITE_FRAME_MILLIS = 600L;
    static final int FAVORITE_OVERFLOW = 12;
    static final long DEPARTURE_MAX_MILLIS = 1500L;
    static final int FAVORITE_COLOR = 0xFFFFC23A;

    private SkinListMotion() {
    }

    record Pose(float dx, float dy, float scale, float degrees) {
        static final Pose REST = new Pose(0.0F, 0.0F, 1.0F, 0.0F);

        boolean isRest() {
            return dx == 0.0F && dy == 0.0F && scale == 1.0F && degrees == 0.0F;
        }
    }

    /**
     * Rows slide in from the left by the entry width plus 8 with a cubic ease, while tiles drop
     * from above by 1.1 tile heights and bounce. For a 40px tile at elapsed 0, dy is -44, and it
     * reaches 0 at 500 ms.
     */
    static Pose arrival(boolean rows, long elapsed, int entryWidth, int entryHeight) {
        double p = progress(elapsed, ARRIVAL_MILLIS);
        if (rows) {
            return new Pose((float) (-(1.0 - outCubic(p)) * (entryWidth + 8)), 0.0F, 1.0F, 0.0F);
        }
        return new Pose(0.0F, (float) (-(1.0 - outBounce(p)) * entryHeight * 1.1), 1.0F, 0.0F);
    }

    /**
     * Time is not clamped. The hop lifts the entry up to 5px at 0.1 s and is back to zero by 0.2
     * s. The cubic fall is 45px at 0.5 s and 360px at 1 s, and the entry rotates 50 degrees per
     * second.
     */
    static Pose departure(long elapsed) {
        double t = elapsed / 1000.0;
        double hop = Math.sin(Math.min(1.0, t * 5.0) * Math.PI) * 5.0;
        double fall = 45.0 * Math.pow(t / 0.5, 3.0);
        return new Pose(0.0F, (float) (fall - hop), 1.0F, (float) (t * 50.0));
    }

    static Pose favorite(long elapsed) {
        double p = progress(elapsed, FAVORITE_MILLIS);
        return new Pose(0.0F, 0.0F, (float) (1.0 + 0.08 * (1.0 - p)), 0.0F);
    }

    /**
     * Starts at 0.75 and reaches 0 at 70% of 500 ms, which is 350 ms.
     */
    static float favoriteFlash(long elapsed) {
        return (float) (0.75 * (1.0 - clamp(progress(elapsed, FAVORITE_MILLIS) / 0.7)));
    }

    /**
     * Unbounded: 2px at 0 ms and 11px at 600 ms, by which time favoriteFrameAlpha has faded to 0.
     */
    static float favoriteFrameGrowth(long elapsed) {
        return (float) (2.0 + (elapsed / 1000.0) * 15.0);
    }

    static float favoriteFrameAlpha(long elapsed) {
        return (float) (1.0 - progress(elapsed, FAVORITE_FRAME_MILLIS));
    }

    /**
     * Progress is sped up by 1.6, so the curve completes at 312.5 ms; overshoot 3 pushes the star
     * above full size before it settles to 1.
     */
    static float starScale(long elapsed) {
        return (float) outBack(clamp(progress(elapsed, FAVORITE_MILLIS) * 1.6), 3.0);
    }

    /**
     * Returns the part of the from offset still remaining. When closing a gap, progress stays 0
     * for the first 120 ms, so the entry holds its old spot; it then eases past 0 with overshoot
     * 1.9 before settling.
     */
    static float glide(float from, long elapsed, boolean closingGap) {
        if (closingGap) {
            double p = progress(elapsed - GAP_DELAY_MILLIS, GLIDE_MILLIS);
            return (float) (from * (1.0 - outBack(p, 1.9)));
        }
        return (float) (from * (1.0 - outCubic(progress(elapsed, GLIDE_MILLIS))));
    }

    /**
     * Matches glide's timing: 500 ms normally, 620 ms when closing a gap.
     */
    static boolean glideDone(long elapsed, boolean closingGap) {
        return elapsed >= GLIDE_MILLIS + (closingGap ? GAP_DELAY_MILLIS : 0L);
    }

    static double progress(long elapsed, long duration) {
        return clamp((double) elapsed / duration);
    }

    static double clamp(double p) {
        return Math.max(0.0, Math.min(1.0, p));
    }

    static double outCubic(double p) {
        double q = 1.0 - clamp(p);
        return 1.0 - q * q * q;
    }

    /**
     * q runs from -1 to 0, so the result goes from exactly 0 to exactly 1 and exceeds 1 in
     * between.
     */
    static double outBack(double p, double overshoot) {
        double q = clamp(p) - 1.0;
        return 1.0 + (overshoot + 1.0) * q * q * q + overshoot * q * q;
    }

    /**
     * Four parabolic arcs, each landing higher than the last. At p = 1 the last arc gives 0.140625
     * + 0.984375 = 1.
     */
    static double outBounce(double p) {
        p = clamp(p);
        double n = 7.5625;
        double d = 2.75;
        if (p < 1 / d) {
            return n * p * p;
        }
        if (p < 2 / d) {
            p -= 1.5 / d;
            return n * p * p + 0.75;
        }
        if (p < 2.5 / d) {
            p -= 2.25 / d;
            return n * p * p + 0.9375;
        }
        p -= 2.625 / d;
        return n * p * p + 0.984375;
    }
}
