package com.zentaza.mod.client.rendering;

import java.util.function.IntUnaryOperator;

/**
 * The preview's idle motion. Picks one of the idle loops and, on a shuffle,
 * switches to a different one, blending from the previous idle sampled at
 * the same time.
 */
public final class IdleShuffle {
    // seconds a switch between two idles takes to blend
    private static final double BLEND = 1.5;

    private PreviewLoops.Idle current;
    private PreviewLoops.Idle previous;
    private double changedAt;
    private boolean shuffleRequested;

    /**
     * The pose to show at this moment in game time.
     * @param random picks a value in [0, n) for the idle that follows the
     *     current one, so a shuffle is never the same animation twice
     */
    public SkinSwapAnimation.Pose sample(final double seconds, final IntUnaryOperator random) {
        if (current == null) {
            current = pick(null, random);
            // first sight counts as already fully blended in
            changedAt = seconds - BLEND;
            shuffleRequested = false;
        } else if (shuffleRequested) {
            previous = current;
            current = pick(current, random);
            changedAt = seconds;
            shuffleRequested = false;
        }
        SkinSwapAnimation.Pose pose = PreviewLoops.idle(current, seconds);
        // Both idles are sampled at the same seconds, so the outgoing one stays in phase while the
        // blend goes from 0 to 1 over BLEND.
        final double blend = (seconds - changedAt) / BLEND;
        if (previous != null && blend < 1) {
            final SkinSwapAnimation.Pose from = PreviewLoops.idle(previous, seconds);
            // The clamp holds the mix at the outgoing idle if seconds falls below changedAt.
            pose = SkinSwapAnimation.Pose.mix(from, pose, (float) PreviewLoops.smootherstep(Math.max(0, blend)));
        }
        return pose;
    }

    /** Asks for a different idle at the next sample. */
    public void shuffle() {
        // Before the first sample there is no idle to switch away from, so the request is dropped.
        if (current != null) {
            shuffleRequested = true;
        }
    }

    public PreviewLoops.Idle current() {
        return current;
    }

    static PreviewLoops.Idle pick(final PreviewLoops.Idle previous, final IntUnaryOperator random) {
        final PreviewLoops.Idle[] idles = PreviewLoops.Idle.values();
        if (previous == null) {
            return idles[random.applyAsInt(idles.length)];
        }
        final int next = random.applyAsInt(idles.length - 1);
        // Drawing from n - 1 values and stepping past the previous ordinal keeps the others
        // equally likely and never repeats. With four idles and previous ordinal 1, draws 0, 1, 2
        // give 0, 2, 3.
        return idles[next >= previous.ordinal() ? next + 1 : next];
    }
}
