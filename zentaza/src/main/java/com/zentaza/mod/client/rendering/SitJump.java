/*
 * Computes one frame of a hop onto or off a block as a pure function of elapsed seconds, keeping
 * no state between calls. sample clamps the time, returns the fixed end pose once a move's
 * duration has passed, and otherwise hands off to onto or off. Those split the timeline into
 * phases by comparing t with the constants. Each phase builds a Pose from easing curves (easeOut,
 * smooth, lerp, elastic) that clamp their input to 0..1, so a finished curve holds its end value.
 */
package com.zentaza.mod.client.rendering;

public final class SitJump {

    /**
     * CROUCH plus AIR equals LAND (0.14 + 0.60 = 0.74), so the lift arc 2p(1-p) is back at zero
     * exactly when the landing phase starts.
     */
    static final float CROUCH = 0.14f, AIR = 0.60f, HEIGHT = 0.50f;
    static final float POP = 0.42f, POP_SETTLE = 0.38f;
    static final float LAND = 0.74f, WOBBLE = 0.90f;
    static final float WIND_UP = 0.20f, AIR_OFF = 0.62f;
    static final float HEIGHT_OFF = 0.55f, LAUNCH_SQUASH = 0.20f;
    /**
     * WIND_UP plus AIR_OFF equals LAND_OFF (0.20 + 0.62 = 0.82), which puts touchdown at p = 1,
     * where the hop-off arc reaches zero.
     */
    static final float REBOUND = 0.20f, SHRINK = 0.16f, LAND_OFF = 0.82f;
    /**
     * These add up to 0.45, the whole landing phase of the off move (1.27 - 0.82), so settled
     * reaches 1 exactly at the end.
     */
    static final float SETTLE_DELAY = 0.10f, SETTLE = 0.35f;
    static final float BLOCK_HEIGHT = 0.675f;
    private static final float SMALLEST_BLOCK = 0.001f;

    public enum Move { ONTO, OFF }

    /**
     * One frame of a sit-jump: body lift and squash, limb and head pitches,
     * and the block's own visibility and scale, kept apart from the body's.
     */
    public record Pose(boolean sitting, boolean blockShown, float lift, float scaleX, float scaleY,
                       float armPitch, float rightLegPitch, float leftLegPitch, float headPitch,
                       float blockScaleX, float blockScaleY, float settled) {

        /**
         * End poses returned once a move's duration has passed; OFF_BLOCK hides the block and
         * reports fully settled.
         */
        public static final Pose ON_BLOCK = new Pose(true, true, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0);
        public static final Pose OFF_BLOCK = new Pose(false, false, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1);
    }

    private SitJump() { }

    public static float duration(Move move) {
        // Each length ends the landing oscillation on a zero of its sine: onto lands at 0.74 and
        // runs 0.90 / 0.36 = 2.5 cycles, off lands at 0.82 and runs 0.45 / 0.3 = 1.5 cycles.
        return move == Move.ONTO ? 1.64f : 1.27f;
    }

    public static Pose sample(Move move, float seconds) {
        if (seconds >= duration(move)) {
            return move == Move.ONTO ? Pose.ON_BLOCK : Pose.OFF_BLOCK;
        }
        // Negative times give the first frame.
        float t = Math.max(0, seconds);
        return move == Move.ONTO ? onto(t) : off(t);
    }

    /* Crouch, hop up while the block pops in underneath, sit at the apex,
       then wobble together with the block on landing. */
    private static Pose onto(float t) {
        if (t < CROUCH) {
            float k = easeOut(t / CROUCH);
            return new Pose(false, false, 0, 1 + 0.04f * k, 1 - 0.10f * k, 0.70f * k, 0, 0, 0.15f * k, 1, 1, 0);
        }
        float u = t - CROUCH;
        // The block pops from t = 0.42 and is full size at 0.80, overshooting on the way, e.g.
        // 1.15 at u = 0.3125 where the cosine is -1.
        float pop = t < POP ? 0f : elastic((t - POP) / POP_SETTLE);
        boolean shown = pop > SMALLEST_BLOCK;
        if (t < LAND) {
            float p = u / AIR;
            // Peaks at 0.5 when p = 0.5, i.e. t = 0.44, the moment the sit flag turns on.
            float lift = 2 * p * (1 - p);
            float settleEnd = 0.44f;
            if (t < settleEnd) {
                /* Squash springs out just after the launch and eases back to
                   neutral by the apex. */
                float k = easeOut((t - CROUCH) / 0.12f);
                float k2 = (t - CROUCH) / (settleEnd - CROUCH);
                float s = smooth((t - CROUCH) / 0.10f);
                // Start values 1.04, 0.90 and 0.70 equal the crouch's final values, so the body
                // does not jump when the crouch ends.
                return new Pose(false, shown, lift,
                        lerp(1.04f, lerp(0.97f, 1f, k2), s), lerp(0.90f, lerp(1.08f, 1f, k2), s),
                        lerp(0.70f, -2.70f, k), -0.55f * k, 0.35f * k, 0, pop, pop, 0);
            }
            float k = easeOut((t - settleEnd) / 0.16f);
            return new Pose(true, shown, lift, 1, 1, lerp(-1.80f, 0f, k), 0, 0, 0, pop, pop, 0);
        }
        float dt = t - LAND;
        /* Damped oscillation: the block squashes while the body sinks with it. */
        float settle = (float) (Math.exp(-dt / 0.16) * Math.sin(dt / 0.36 * 2 * Math.PI));
        float blockY = 1 - 0.30f * settle;
        float blockX = 1 + 0.16f * settle;
        // The body rides the block's top: squashing the block by 0.30 * settle of its height
        // lowers the body by that fraction of BLOCK_HEIGHT.
        return new Pose(true, true, -(1 - blockY) * BLOCK_HEIGHT,
                1 + 0.04f * settle, 1 - 0.08f * settle, 0, 0, 0, 0, pop * blockX, pop * blockY, 0);
    }

    /* Wind up on the compressed block, hop off while the block springs and
       shrinks away, then wobble on the ground and settle. */
    private static Pose off(float t) {
        if (t < WIND_UP) {
            float k = smooth(t / WIND_UP);
            float blockY = 1 - 0.20f * k;
            // At full wind-up the block is 0.80 tall, lowering the body by 0.20 * 0.675 = 0.135,
            // the value the hop arc starts from.
            return new Pose(true, true, (blockY - 1) * BLOCK_HEIGHT,
                    1 + 0.03f * k, 1 - 0.05f * k, 0.50f * k, 0, 0, 0.10f * k,
                    1 + 0.10f * k, blockY, 0);
        }
        float u = t - WIND_UP;
        float stretchY;
        float stretchX;
        if (u < LAUNCH_SQUASH) {
            float k = easeOut(u / LAUNCH_SQUASH);
            stretchX = lerp(1.10f, 0.95f, k);
            stretchY = lerp(0.80f, 1.12f, k);
        } else {
            // 1 - k² reaches zero at u = 0.36 (t = 0.56), after which shown turns false.
            float k = Math.min(1f, (u - LAUNCH_SQUASH) / SHRINK);
            float s = 1 - k * k;
            stretchX = 0.95f * s;
            stretchY = 1.12f * s;
        }
        boolean shown = Math.min(stretchX, stretchY) > SMALLEST_BLOCK;
        if (t < LAND_OFF) {
            float p = u / AIR_OFF;
            /* Starts from the compressed block's top and arcs down to the ground. */
            float start = -0.135f;
            float arch = start * (1 - p) + 2.2f * p * (1 - p);
            float apexEnd = 0.51f;
            if (t < apexEnd) {
                float k = easeOut(u / 0.15f);
                float s = smooth(u / 0.10f);
                float k2 = u / (apexEnd - WIND_UP);
                // Start values 1.03, 0.95, 0.50 and 0.10 equal the wind-up's final values.
                return new Pose(true, shown, arch,
                        lerp(1.03f, lerp(0.97f, 1f, k2), s), lerp(0.95f, lerp(1.06f, 1f, k2), s),
                        lerp(0.50f, -2.20f, k), 0, 0, lerp(0.10f, 0f, k), stretchX, stretchY, 0);
            }
            float k = easeOut((t - apexEnd) / 0.20f);
            // Legs unbend linearly from apexEnd and are straight at touchdown, t = 0.82.
            float plant = (t - apexEnd) / (LAND_OFF - apexEnd);
            return new Pose(false, shown, arch, 1, 1, lerp(-2.20f, 0f, k),
                    lerp(-0.30f, 0f, plant), lerp(0.20f, 0f, plant), 0, stretchX, stretchY, 0);
        }
        float dt = t - LAND_OFF;
        float tumble = (float) (Math.exp(-dt / 0.12) * Math.sin(dt / 0.3 * 2 * Math.PI));
        return new Pose(false, false, 0, 1 + 0.05f * tumble, 1 - 0.10f * tumble, 0, 0, 0, 0,
                0, 0, smooth((dt - SETTLE_DELAY) / SETTLE));
    }

    private static float easeOut(float x) {
        float y = Math.max(0, Math.min(1, x));
        return 1 - (1 - y) * (1 - y) * (1 - y);
    }

    private static float smooth(float x) {
        float y = Math.max(0, Math.min(1, x));
        return y * y * (3 - 2 * y);
    }

    private static float lerp(float a, float b, float u) {
        // The clamp keeps the result between a and b, so a phase that has run past its span holds
        // b.
        return a + (b - a) * Math.max(0, Math.min(1, u));
    }

    private static float elastic(float u) {
        if (u <= 0) {
            return 0;
        }
        // Clamped because the curve at u = 1 is about 1.002, so the pop ends at exactly full size.
        if (u >= 1) {
            return 1;
        }
        return (float) (1 - Math.exp(-6 * u) * Math.cos(u * 3.2 * Math.PI));
    }
}
