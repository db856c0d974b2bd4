package com.zentaza.mod.client.rendering;

/**
 * The animation an arm takes when the skin changes how wide it is: the width swings about its new value and decays there.
 *
 * <p>
 * The swing is a decaying cosine, faded out smoothly over the last part of the animation so that it ends exactly on the new
 * width.
 */
public final class ArmWidthMorph {

    /** Seconds from arriving to being still. */
    public static final float DURATION = 0.56f;

    /** Cycles of the swing about its mark. */
    private static final double TURNS = 1.3;

    /** Exponential decay rate of the swing. */
    private static final double DECAY = 3.0;

    /** The point from which the swing is faded out, as a fraction of the animation. */
    private static final double FADE_FROM = 0.6;

    private ArmWidthMorph() {}

    /**
     * The width at {@code seconds} into the change from {@code from} to {@code to}.
     *
     * <p>
     * Outside {@code (0, DURATION)} it is exact rather than extrapolated: {@code from} before the start, {@code to} after the end.
     */
    public static float width(float from, float to, float seconds) {
        // The negated test also sends NaN to from, as NaN > 0 is false.
        if (!(seconds > 0f)) {
            return from;
        }
        if (seconds >= DURATION) {
            return to;
        }

        double t = seconds / DURATION;
        double fade = 1.0;
        if (t > FADE_FROM) {
            // k runs from 0 to 1 over the last 40% of the animation.
            double k = (t - FADE_FROM) / (1.0 - FADE_FROM);
            // Hermite smoothstep, so the fade-out has no corner of its own.
            fade = 1.0 - k * k * (3.0 - 2.0 * k);
        }

        double swing = Math.cos(t * 2.0 * Math.PI * TURNS) * Math.exp(-DECAY * t) * fade;
        // Swing 1 gives from and 0 gives to. At t = 0.5 (0.28 s): cos(1.3π) ≈ -0.588 times e^-1.5
        // ≈ 0.223 gives ≈ -0.131, an overshoot past to by 13% of the change.
        return (float) (to + (from - to) * swing);
    }
}
