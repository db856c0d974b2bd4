package com.zentaza.mod.client.rendering;

/**
 * One walk/idle blend timeline, from idle (0) to walking (1).
 *
 * <p>Rather than snapping between the two, the amount is eased with a
 * smoothstep, so a stop glides down instead of cutting the gait dead. The
 * blend's length scales with how far it has to go.
 */
public final class GaitBlend {
    static final float START = 0.45f;
    static final float STOP = 0.4f;

    /** Where the blend starts from. */
    private float from;

    private boolean walking;
    private long startNanos;
    private boolean blending;

    /** Latches the walking state with no blend, for the first frame. */
    public void set(boolean walking) {
        this.walking = walking;
        this.from = walking ? 1f : 0f;
        this.blending = false;
    }

    /** Notes this frame's walking state, starting a blend when it changed. */
    public void ease(boolean walking, long nowNanos) {
        if (walking == this.walking) {
            return;
        }
        // Starting from the current amount lets a reversal mid-blend continue from where the gait
        // is, without a jump.
        from = amount(nowNanos);
        this.walking = walking;
        startNanos = nowNanos;
        blending = true;
    }

    /** How far along the timeline is, in [0, 1]. */
    public float amount(long nowNanos) {
        final float to = walking ? 1f : 0f;
        if (!blending) {
            return to;
        }
        // The length scales with the distance left, so a reversal mid-blend is quick. A stop from
        // 0.5 takes 0.5 × 0.4 = 0.2 s, while a full start takes 0.45 s.
        final float span = Math.abs(to - from) * (walking ? START : STOP);
        final float seconds = (nowNanos - startNanos) / 1e9f;
        // Span is zero when from already equals to; finishing here avoids dividing by zero.
        if (span <= 0f || seconds >= span) {
            blending = false;
            from = to;
            return to;
        }
        // Clamped so a clock reading earlier than startNanos holds at the start.
        final float t = Math.max(0f, seconds / span);
        return from + (to - from) * (t * t * (3f - 2f * t));
    }
}
