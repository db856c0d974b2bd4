package com.zentaza.mod.client.rendering;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

/**
 * A short animated pose the avatar plays on a skin swap.
 * <p>
 * Each {@link Variant} is a keyframed clip over the rig's whole-body and per-bone channels;
 * {@link #sample sample} turns a point in time into a {@link Pose} by interpolating the keys, and a
 * track that ends away from rest {@linkplain #settleWeight springs its last value} back to the rest
 * value of its channel once its keys run out.
 */
public final class SkinSwapAnimation {

    /**
     * Ordinals index CLIPS and drive the exclusion arithmetic in pick.
     */
    public enum Variant { HOP, TWIRL, PROUD, WAVE, STRETCH, SHAKE_OFF }

    /** Bones of the rig, each with one channel per {@link Axis}. */
    public enum Bone {
        /**
         * The order fixes channel indices and which bones settle without overshoot.
         */
        ROOT, WAIST, BODY, HEAD, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG;

        /** Lag in seconds before this bone's channels start to settle. */
        float settleDelay() {
            return switch (this) {
                case ROOT, WAIST, RIGHT_LEG, LEFT_LEG -> 0;
                case BODY -> 0.03F;
                case HEAD -> 0.11F;
                case RIGHT_ARM -> 0.06F;
                case LEFT_ARM -> 0.08F;
            };
        }
    }

    public enum Axis { ROT_X, ROT_Y, ROT_Z, POS_X, POS_Y, POS_Z }

    /** Whole-body channels that are not bone-local. */
    public enum Whole {
        /** Turn about the vertical axis, in degrees. */
        TURN,
        /** Body-height bounce. */
        LIFT,
        /** Uniform scale - 1.0 is rest. */
        SCALE,
        /** Arm-width factor - 1.0 is rest. */
        ARM_WIDTH
    }

    private static final int WHOLE_CHANNELS = Whole.values().length;
    private static final int AXES = Axis.values().length;
    private static final int CHANNELS = WHOLE_CHANNELS + Bone.values().length * AXES;

    /** The pose at one instant along a clip: a value per channel. Immutable. */
    public static final class Pose {
        public static final Pose REST = new Pose(restValues());

        private final float[] values;

        private Pose(float[] values) {
            // Keeps the given array as is. Every caller passes a fresh array that nothing else
            // holds, which keeps the pose immutable.
            this.values = values;
        }

        public float get(Whole channel) {
            return values[index(channel)];
        }

        public float get(Bone bone, Axis axis) {
            return values[index(bone, axis)];
        }

        /** This pose with its arm-width factor replaced. */
        public Pose withArmWidth(float armWidth) {
            // The exact match returns the same instance instead of a copy.
            if (armWidth == get(Whole.ARM_WIDTH)) {
                return this;
            }
            float[] copy = values.clone();
            copy[index(Whole.ARM_WIDTH)] = armWidth;
            return new Pose(copy);
        }

        public boolean isRest() {
            // Arrays.equals compares float bit patterns, so a channel at -0.0 is not rest and NaN
            // matches NaN.
            return this == REST || Arrays.equals(values, REST.values);
        }

        private static float[] restValues() {
            float[] rest = new float[CHANNELS];
            for (int i = 0; i < CHANNELS; i++) {
                rest[i] = rest(i);
            }
            return rest;
        }

        /** Linear blend of every channel from {@code from} towards {@code to} by {@code amount}. */
        static Pose mix(Pose from, Pose to, float amount) {
            float[] values = new float[CHANNELS];
            for (int channel = 0; channel < CHANNELS; channel++) {
                // The amount is not clamped: values outside 0 to 1 extrapolate. Halfway between
                // scales 1 and 1.02 gives 1.01.
                values[channel] = from.values[channel] + (to.values[channel] - from.values[channel]) * amount;
            }
            return new Pose(values);
        }

        static final class Builder {
            private final float[] values = restValues();

            Builder set(Bone bone, Axis axis, float degreesOrUnits) {
                values[index(bone, axis)] = degreesOrUnits;
                return this;
            }

            Builder add(Bone bone, Axis axis, float degreesOrUnits) {
                values[index(bone, axis)] += degreesOrUnits;
                return this;
            }

            Pose build() {
                // Copies so that later set or add calls on the builder leave built poses
                // unchanged.
                return new Pose(values.clone());
            }
        }

        /** Lists only the channels that differ from rest. */
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder("Pose[");
            for (Whole channel : Whole.values()) {
                if (get(channel) != rest(index(channel))) {
                    out.append(channel).append('=').append(get(channel)).append(' ');
                }
            }
            for (Bone bone : Bone.values()) {
                for (Axis axis : Axis.values()) {
                    // Bone channels always rest at 0, so comparing with 0 matches rest.
                    if (get(bone, axis) != 0) {
                        out.append(bone).append('.').append(axis).append('=').append(get(bone, axis)).append(' ');
                    }
                }
            }
            return out.append(']').toString();
        }
    }

    private static int index(Whole channel) {
        return channel.ordinal();
    }

    private static int index(Bone bone, Axis axis) {
        // Whole-body channels come first, then one block of AXES per bone. HEAD.ROT_X is 4 + 3 * 6
        // + 0 = 22, and CHANNELS is 4 + 8 * 6 = 52.
        return WHOLE_CHANNELS + bone.ordinal() * AXES + axis.ordinal();
    }

    private static float rest(int channel) {
        // Scale and arm width rest at 1; every other channel rests at 0.
        return channel == index(Whole.SCALE) || channel == index(Whole.ARM_WIDTH) ? 1 : 0;
    }

    /** Lag before one channel's settle starts; whole-body channels have none. */
    private static float settleDelay(int channel) {
        // Inverts the bone block layout of index(Bone, Axis) to find the channel's bone.
        return channel < WHOLE_CHANNELS ? 0 : Bone.values()[(channel - WHOLE_CHANNELS) / AXES].settleDelay();
    }

    /** The Z rolls of arms and legs settle critically damped, without overshooting rest. */
    private static boolean settlesWithoutOvershoot(int channel) {
        if (channel < WHOLE_CHANNELS) {
            return false;
        }
        Bone bone = Bone.values()[(channel - WHOLE_CHANNELS) / AXES];
        Axis axis = Axis.values()[(channel - WHOLE_CHANNELS) % AXES];
        // Relies on bone order: only RIGHT_ARM and the bones after it (the arms and legs) take the
        // critically damped roll. Reordering Bone changes which channels overshoot.
        return axis == Axis.ROT_Z && bone.ordinal() >= Bone.RIGHT_ARM.ordinal();
    }

    /** Length of the released-motion spring; after it the channel is at rest exactly. */
    private static final float SETTLE = 0.7F;
    private static final double SPRING = 12;
    private static final double DAMPING = 0.65;
    private static final double ROLL_SPRING = 14;
    private static final float FRAME_SECONDS = 1 / 24F;

    /**
     * Indexed by Variant ordinal. Every variant needs a clip in the static block, or duration and
     * sample fail on it.
     */
    private static final Clip[] CLIPS = new Clip[Variant.values().length];

    private static final class Clip {
        final Track[] tracks = new Track[CHANNELS];
        private float duration;

        /** Whole-body keys as (frame, value) pairs at 24 fps; a final key at rest adds no settle. */
        Clip whole(Whole channel, float... frameValuePairs) {
            return track(index(channel), frameValuePairs);
        }

        Clip key(Bone bone, Axis axis, float... frameValuePairs) {
            return track(index(bone, axis), frameValuePairs);
        }

        float duration() {
            return duration;
        }

        private Clip track(int channel, float[] frameValuePairs) {
            // An odd trailing number is ignored. At least one pair is needed, or lastValue below
            // indexes an empty array.
            int count = frameValuePairs.length / 2;
            float[] times = new float[count];
            float[] values = new float[count];
            for (int i = 0; i < count; i++) {
                // Frame 12 is 0.5 s.
                times[i] = frameValuePairs[2 * i] * FRAME_SECONDS;
                values[i] = frameValuePairs[2 * i + 1];
            }
            Track track = new Track(times, values);
            tracks[channel] = track;
            // Tracks ending at rest add no settle; the others settle after their bone's lag.
            // The latest end of any track is the clip's duration.
            float end = track.lastValue() == rest(channel)
                    ? track.lastTime()
                    : track.lastTime() + settleDelay(channel) + SETTLE;
            // HOP's head pitch ends at frame 15.5 (0.646 s) on -8, so that clip lasts 0.646 + 0.11
            // + 0.7, about 1.456 s.
            duration = Math.max(duration, end);
            return this;
        }
    }

    private record Track(float[] times, float[] values) {
        float lastTime() {
            return times[times.length - 1];
        }

        float lastValue() {
            return values[values.length - 1];
        }

        float sample(float time) {
            int segments = times.length - 1;
            if (time <= times[0]) {
                return values[0];
            }
            if (time >= times[segments]) {
                return values[segments];
            }
            int i = 0;
            // Times must rise strictly, since an equal pair would divide by zero below. The scan
            // stops before the last key because the clamp above already handled time at or past
            // it.
            while (time >= times[i + 1]) {
                i++;
            }
            float length = times[i + 1] - times[i];
            float u = (time - times[i]) / length;
            // Slopes are per second, so they are scaled by the segment length to match the unit
            // parameter u.
            return hermite(values[i], values[i + 1], tangent(i) * length, tangent(i + 1) * length, u);
        }

        /** Catmull-Rom slope, flat at the first and last key. */
        private float tangent(int i) {
            // Neighbour-difference slope over uneven key spacing. Zero slope at both ends makes a
            // clip ease in and out of its first and last keys.
            return i == 0 || i == times.length - 1 ? 0 : (values[i + 1] - values[i - 1]) / (times[i + 1] - times[i - 1]);
        }

        private static float hermite(float p0, float p1, float m0, float m1, float u) {
            float u2 = u * u;
            float u3 = u2 * u;
            return (2 * u3 - 3 * u2 + 1) * p0 + (u3 - 2 * u2 + u) * m0
                    + (-2 * u3 + 3 * u2) * p1 + (u3 - u2) * m1;
        }
    }

    static {
        CLIPS[Variant.HOP.ordinal()] = new Clip()
                .whole(Whole.LIFT, 0, 0, 6, 0, 8, 0.09F, 9.5F, 0.12F, 11, 0.09F, 13, 0)
                .whole(Whole.SCALE, 0, 1, 3, 0.99F, 7, 1.015F, 13, 0.985F, 15, 0.995F)
                .key(Bone.WAIST, Axis.POS_Y, 0, 0, 3, 2.5F, 5, 1.5F, 7, -0.5F, 11, 0, 13.5F, 2.5F, 15.5F, 2.8F)
                .key(Bone.WAIST, Axis.ROT_X, 0, 0, 3, 12, 6, -4, 10, -2, 13, 14, 15.5F, 10)
                .key(Bone.HEAD, Axis.ROT_X, 0, 0, 4, -10, 8, 6, 11, 3, 14, -10, 15.5F, -8)
                .key(Bone.RIGHT_ARM, Axis.ROT_X, 0, 0, 3, 30, 6, -25, 8, -60, 10, -50, 12, -12, 14, 14, 15.5F, 12)
                .key(Bone.RIGHT_ARM, Axis.ROT_Z, 0, 0, 3, 8, 8, 25, 12, 15, 15.5F, 8)
                .key(Bone.LEFT_ARM, Axis.ROT_X, 0, 0, 4, 30, 7, -25, 9, -60, 11, -45, 13, -8, 15.5F, 14)
                .key(Bone.LEFT_ARM, Axis.ROT_Z, 0, 0, 4, -8, 9, -25, 13, -15, 15.5F, -8)
                .key(Bone.RIGHT_LEG, Axis.ROT_X, 0, 0, 3, -6, 8, -20, 10, -12, 12, -4, 15, 0)
                .key(Bone.RIGHT_LEG, Axis.ROT_Z, 0, 0, 12, 4, 15.5F, 3)
                .key(Bone.LEFT_LEG, Axis.ROT_X, 0, 0, 3, -6, 8, 12, 10, 6, 12, -4, 15, 0)
                .key(Bone.LEFT_LEG, Axis.ROT_Z, 0, 0, 12, -4, 15.5F, -3);

        CLIPS[Variant.TWIRL.ordinal()] = new Clip()
                .whole(Whole.TURN, 0, 0, 4, -15, 10, 120, 15, 280, 19.5F, 366)
                .whole(Whole.LIFT, 0, 0, 7, 0, 10, 0.04F, 15, 0.05F, 18, 0)
                .key(Bone.WAIST, Axis.ROT_Y, 0, 0, 4, 15, 10, -10, 19.5F, -8)
                .key(Bone.WAIST, Axis.ROT_Z, 0, 0, 4, 3, 9, -6, 15, -6, 19.5F, 3)
                .key(Bone.WAIST, Axis.POS_Y, 0, 0, 4, 1.5F, 8, -0.3F, 17, 0, 19.5F, 1.2F)
                .key(Bone.HEAD, Axis.ROT_Y, 0, 0, 4, 15, 10, -20, 16, -15, 19.5F, 10)
                .key(Bone.HEAD, Axis.ROT_X, 0, 0, 5, 4, 10, -6, 16, -6, 19.5F, 3)
                .key(Bone.RIGHT_ARM, Axis.ROT_X, 0, 0, 4, 10, 9, -12, 16, -10, 19.5F, 2)
                .key(Bone.RIGHT_ARM, Axis.ROT_Z, 0, 0, 5, 10, 10, 55, 16, 50, 19.5F, 22)
                .key(Bone.LEFT_ARM, Axis.ROT_X, 0, 0, 5, 10, 10, -12, 17, -10, 19.5F, 0)
                .key(Bone.LEFT_ARM, Axis.ROT_Z, 0, 0, 6, -10, 11, -55, 17, -50, 19.5F, -24)
                .key(Bone.LEFT_LEG, Axis.ROT_X, 0, 0, 6, 0, 10, -30, 16, -28, 19.5F, -6)
                .key(Bone.LEFT_LEG, Axis.ROT_Z, 0, 0, 10, -8, 16, -8, 19.5F, -2);

        CLIPS[Variant.PROUD.ordinal()] = new Clip()
                .whole(Whole.LIFT, 0, 0, 4, 0.02F, 9, 0, 11, 0.015F, 13, 0)
                .whole(Whole.SCALE, 0, 1, 4, 1.015F, 10, 1.005F)
                .key(Bone.WAIST, Axis.ROT_X, 0, 0, 2, 3, 5, -8, 18, -6)
                .key(Bone.WAIST, Axis.POS_Y, 0, 0, 2, 0.8F, 5, -0.5F, 18, -0.3F)
                .key(Bone.HEAD, Axis.ROT_X, 0, 0, 2, 4, 5, -14, 9, 6, 12, -6, 15, 3, 18, 1)
                .key(Bone.HEAD, Axis.ROT_Z, 0, 0, 6, 4, 18, 4)
                .key(Bone.RIGHT_ARM, Axis.ROT_X, 0, 0, 3, -6, 6, 12, 18, 10)
                .key(Bone.RIGHT_ARM, Axis.ROT_Z, 0, 0, 3, 8, 6, 34, 18, 32)
                .key(Bone.LEFT_ARM, Axis.ROT_X, 0, 0, 4, -6, 7, 12, 19, 10)
                .key(Bone.LEFT_ARM, Axis.ROT_Z, 0, 0, 4, -8, 7, -34, 19, -32)
                .key(Bone.RIGHT_LEG, Axis.ROT_Z, 0, 0, 5, 6, 18, 6)
                .key(Bone.LEFT_LEG, Axis.ROT_Z, 0, 0, 5, -6, 18, -6);

        CLIPS[Variant.WAVE.ordinal()] = new Clip()
                .whole(Whole.LIFT, 0, 0, 7, 0.015F, 25, 0.015F)
                .key(Bone.WAIST, Axis.ROT_Z, 0, 0, 7, 4, 25, 4)
                .key(Bone.WAIST, Axis.ROT_Y, 0, 0, 7, -8, 25, -8)
                .key(Bone.HEAD, Axis.ROT_Z, 0, 0, 8, 8, 25, 6)
                .key(Bone.HEAD, Axis.ROT_Y, 0, 0, 8, -10, 25, -8)
                .key(Bone.HEAD, Axis.ROT_X, 0, 0, 10, -3, 13, 2, 16, -3, 19, 2, 22, -2, 25, 0)
                .key(Bone.RIGHT_ARM, Axis.ROT_X, 0, 0, 4, -80, 7, -150, 25, -150)
                .key(Bone.RIGHT_ARM, Axis.ROT_Z, 0, 0, 4, 0, 7, -20, 10, -40, 13, -12, 16, -40, 19, -12, 22, -30, 25, 0)
                .key(Bone.LEFT_ARM, Axis.ROT_X, 0, 0, 7, 5, 25, 5)
                .key(Bone.LEFT_ARM, Axis.ROT_Z, 0, 0, 7, -6, 25, -6);

        CLIPS[Variant.STRETCH.ordinal()] = new Clip()
                .whole(Whole.LIFT, 0, 0, 8, 0.035F, 20, 0.045F, 23, 0.04F)
                .whole(Whole.SCALE, 0, 1, 10, 1.02F, 21, 1.02F)
                .key(Bone.WAIST, Axis.ROT_X, 0, 0, 4, 4, 10, -10, 21, -12)
                .key(Bone.WAIST, Axis.ROT_Z, 0, 0, 12, 0, 15, -6, 18, 5, 21, 0)
                .key(Bone.HEAD, Axis.ROT_X, 0, 0, 4, 4, 10, -16, 21, -20)
                .key(Bone.RIGHT_ARM, Axis.ROT_X, 0, 0, 6, -130, 10, -165, 20, -170, 22, -170)
                .key(Bone.RIGHT_ARM, Axis.ROT_Z, 0, 0, 4, 0, 10, -15, 20, -22, 23, -8, 25, 0)
                .key(Bone.LEFT_ARM, Axis.ROT_X, 0, 0, 6, -130, 10, -165, 20, -170, 22, -170)
                .key(Bone.LEFT_ARM, Axis.ROT_Z, 0, 0, 4, 0, 10, 15, 20, 22, 23, 8, 25, 0);

        CLIPS[Variant.SHAKE_OFF.ordinal()] = new Clip()
                .whole(Whole.TURN, 0, 0, 3, 6, 6, -6, 9, 4, 12, -3)
                .whole(Whole.SCALE, 0, 1, 1, 0.99F, 4, 1.01F)
                .key(Bone.WAIST, Axis.ROT_Y, 0, 0, 3, 14, 6, -14, 9, 12, 12, -9, 15, 6, 18, -3)
                .key(Bone.WAIST, Axis.POS_Y, 0, 0, 2, 1, 5, 0, 8, 1, 11, 0, 14, 0.8F)
                .key(Bone.HEAD, Axis.ROT_Z, 0, 0, 4, -8, 7, 8, 10, -6, 13, 5, 16, -3)
                .key(Bone.HEAD, Axis.ROT_Y, 0, 0, 4, -8, 7, 8, 10, -6, 13, 4)
                .key(Bone.RIGHT_ARM, Axis.ROT_X, 0, 0, 4, -12, 7, 10, 10, -8, 13, 6, 17, -3)
                .key(Bone.RIGHT_ARM, Axis.ROT_Z, 0, 0, 4, 18, 7, 4, 10, 16, 13, 5, 16, 10)
                .key(Bone.LEFT_ARM, Axis.ROT_X, 0, 0, 5, 10, 8, -12, 11, 8, 14, -8, 18, 3)
                .key(Bone.LEFT_ARM, Axis.ROT_Z, 0, 0, 4, -4, 7, -18, 10, -5, 13, -16, 16, -6)
                .key(Bone.RIGHT_LEG, Axis.ROT_Z, 0, 0, 3, 3, 6, 0, 9, 3)
                .key(Bone.LEFT_LEG, Axis.ROT_Z, 0, 0, 3, 0, 6, -3, 9, 0, 12, -3);
    }

    private static Variant lastVariant;

    private SkinSwapAnimation() {
    }

    public static float duration(Variant variant) {
        return CLIPS[variant.ordinal()].duration();
    }

    /** The clip sampled at {@code seconds} into it; outside the clip this is {@link Pose#REST}. */
    public static Pose sample(Variant variant, float seconds) {
        Clip clip = CLIPS[variant.ordinal()];
        // The negated test also sends NaN, zero and negative times to REST. Times at or past the
        // clip's duration do too, since every settle has reached rest by then.
        if (!(seconds > 0) || seconds >= clip.duration()) {
            return Pose.REST;
        }
        float[] values = new float[CHANNELS];
        for (int channel = 0; channel < CHANNELS; channel++) {
            Track track = clip.tracks[channel];
            // Channels a clip does not key stay at rest for its whole length.
            values[channel] = track != null ? sample(channel, track, seconds) : rest(channel);
        }
        return new Pose(values);
    }

    private static float sample(int channel, Track track, float seconds) {
        float lastTime = track.lastTime();
        // Inside the keys the spline is used; after them the last key value settles.
        if (seconds <= lastTime) {
            return track.sample(seconds);
        }
        float atLastKey = track.lastValue();
        // Turns settle to the nearest full revolution rather than back to zero.
        float target = channel == index(Whole.TURN) ? Math.round(atLastKey / 360) * 360F : rest(channel);
        // The settle clock starts only after the bone's lag, so the head holds its last key 0.11 s
        // longer than the waist.
        float weight = settleWeight(channel, seconds - lastTime - settleDelay(channel));
        return target + (atLastKey - target) * weight;
    }

    /** The spring weight left at {@code seconds} past the moment the keys let go. */
    static float settleWeight(int channel, float seconds) {
        // Until the lag has passed, the full last-key value is held.
        if (seconds <= 0) {
            return 1;
        }
        if (seconds >= SETTLE) {
            return 0;
        }
        double t = seconds;
        double spring;
        if (settlesWithoutOvershoot(channel)) {
            // Critically damped: starts at 1 with zero velocity and decays monotonically.
            spring = Math.exp(-ROLL_SPRING * t) * (1 + ROLL_SPRING * t);
        } else {
            // The underdamped response starts at 1 with zero velocity and can swing past rest.
            // With spring 12 and damping 0.65 it oscillates at about 12 * 0.76 = 9.1 rad/s.
            double damped = SPRING * Math.sqrt(1 - DAMPING * DAMPING);
            spring = Math.exp(-SPRING * DAMPING * t)
                    * (Math.cos(damped * t) + DAMPING / Math.sqrt(1 - DAMPING * DAMPING) * Math.sin(damped * t));
        }
        // Over the second half of the settle the spring is faded out with a smoothstep, so the
        // weight reaches exactly zero at SETTLE without a jump.
        double tail = (t - SETTLE * 0.5F) / (SETTLE * 0.5F);
        double sigma = tail <= 0 ? 1 : 1 - tail * tail * (3 - 2 * tail);
        return (float) (spring * sigma);
    }

    /**
     * A variant other than the last one picked, drawn with the caller's function that maps a bound
     * to an index below it.
     */
    public static Variant next(IntUnaryOperator random) {
        Variant picked = pick(lastVariant, random);
        // Shared across calls, so each call excludes the variant the previous call returned.
        lastVariant = picked;
        return picked;
    }

    static Variant pick(Variant previous, IntUnaryOperator random) {
        Variant[] variants = Variant.values();
        if (previous == null) {
            // The first pick draws from all variants.
            return variants[random.applyAsInt(variants.length)];
        }
        int index = random.applyAsInt(variants.length - 1);
        // Draws among one fewer variant and shifts indices at or above the previous one up by one,
        // so the previous variant is never returned. With PROUD (2) last, a draw of 2 gives WAVE
        // and 1 gives TWIRL. The caller's function must return values in [0, bound).
        return variants[index >= previous.ordinal() ? index + 1 : index];
    }

    /** A rest pose with one bone channel set to the given value. */
    static Pose withBone(Bone bone, Axis axis, float value) {
        float[] values = Pose.restValues();
        values[index(bone, axis)] = value;
        return new Pose(values);
    }
}
