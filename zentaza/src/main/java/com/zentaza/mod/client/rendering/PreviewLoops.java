package com.zentaza.mod.client.rendering;

/**
 * Looping poses for the previews: idles, a walk and a sit. Each is a pure
 * function of the elapsed time.
 */
public final class PreviewLoops {

    /** Length of one stride cycle, in seconds. */
    static final double WALK_CYCLE = 1.05;
    /** Fraction of a stride a foot spends on the ground. */
    private static final double STANCE = 0.6;
    /** Leg angle, in degrees, at either end of the stance. */
    private static final double REACH = 22.0;
    /** Height the foot rises at mid-swing. */
    private static final double STEP_LIFT = 1.6;
    /** Hips to feet, in Minecraft units. */
    private static final double LEG = 12.0;
    /** Phase offset of the pelvis dip within a stride. */
    private static final double DOUBLE_SUPPORT = 0.04999999999999999;

    /** Length of one sitting loop, in seconds. */
    static final double SIT_CYCLE = 15.0;

    private PreviewLoops() {
    }

    /** The idle a preview is paged to. */
    public enum Idle { CALM, WEIGHT_SHIFT, LOOK_AROUND, SWAY, BOUNCE }

    /** The calm stance with the chosen idle layered on top. */
    public static SkinSwapAnimation.Pose idle(final Idle idle, final double seconds) {
        // The calm pose is built first because every idle below adds to its values instead of
        // setting them.
        final SkinSwapAnimation.Pose.Builder builder = calm(seconds);
        switch (idle) {
            case WEIGHT_SHIFT -> weightShift(builder, seconds);
            case LOOK_AROUND -> lookAround(builder, seconds);
            case SWAY -> sway(builder, seconds);
            case BOUNCE -> bounce(builder, seconds);
            // CALM adds nothing beyond the calm stance.
            default -> { }
        }
        return builder.build();
    }

    private static SkinSwapAnimation.Pose.Builder calm(final double seconds) {
        // The periods are 4, 7 and 5.5 s, so breath, drift and sway line up again only every 308
        // s.
        final double breath = Math.sin(2.0 * Math.PI * seconds / 4.0);
        final double drift = Math.sin(2.0 * Math.PI * seconds / 7.0);
        final double sway = Math.sin(2.0 * Math.PI * seconds / 5.5 + 1.3);
        // The arm spread ranges from 0.13 rad at an exhale to 0.165 rad at a full breath.
        final double armOut = 0.13 + (0.5 + 0.5 * breath) * 0.035; // radians, widening with each breath
        return new SkinSwapAnimation.Pose.Builder()
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_X, degrees(-0.02 + breath * 0.02))
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Y, degrees(drift * 0.08))
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Z, degrees(sway * 0.025))
                .set(SkinSwapAnimation.Bone.BODY, SkinSwapAnimation.Axis.ROT_X, degrees(breath * 0.012))
                .set(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_X, degrees(sway * 0.035))
                .set(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_Z, degrees(armOut))
                .set(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_X, degrees(-sway * 0.035))
                .set(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_Z, degrees(-armOut))
                .set(SkinSwapAnimation.Bone.RIGHT_LEG, SkinSwapAnimation.Axis.ROT_Z, degrees(0.07))
                .set(SkinSwapAnimation.Bone.LEFT_LEG, SkinSwapAnimation.Axis.ROT_Z, degrees(-0.07));
    }

    private static void weightShift(final SkinSwapAnimation.Pose.Builder builder, final double seconds) {
        // Weight moves from one leg to the other, lingering on each side; the
        // legs tilt so the feet stay put while the root slides.
        final double weight = Math.tanh(2.5 * Math.sin(2.0 * Math.PI * seconds / 14.0)) / Math.tanh(2.5);
        // The tanh flattens the sine so the weight lingers near each side, and dividing by
        // tanh(2.5) makes the peaks exactly ±1. At full weight the root slides 0.9, and both legs
        // tilt by -asin(0.9 / 12) ≈ -4.3°, so with 12 as the leg length the feet keep their place.
        final double shift = 0.9 * weight;
        final float lean = (float) -Math.toDegrees(Math.asin(shift / 12.0));
        // The leg that carries no weight bends up to -6°. At weight +1 the left leg is fully
        // relaxed and the right is straight, and at -1 the reverse holds.
        final double rightRelaxed = (1.0 - weight) * (1.0 - weight) / 4.0;
        final double leftRelaxed = (1.0 + weight) * (1.0 + weight) / 4.0;
        builder
                .add(SkinSwapAnimation.Bone.ROOT, SkinSwapAnimation.Axis.POS_X, (float) -shift)
                .add(SkinSwapAnimation.Bone.RIGHT_LEG, SkinSwapAnimation.Axis.ROT_Z, lean)
                .add(SkinSwapAnimation.Bone.LEFT_LEG, SkinSwapAnimation.Axis.ROT_Z, lean)
                .add(SkinSwapAnimation.Bone.RIGHT_LEG, SkinSwapAnimation.Axis.ROT_X, (float) (-6.0 * rightRelaxed))
                .add(SkinSwapAnimation.Bone.LEFT_LEG, SkinSwapAnimation.Axis.ROT_X, (float) (-6.0 * leftRelaxed))
                .add(SkinSwapAnimation.Bone.WAIST, SkinSwapAnimation.Axis.ROT_Z, (float) (-1.5 * weight))
                .add(SkinSwapAnimation.Bone.BODY, SkinSwapAnimation.Axis.ROT_Z, (float) (2.5 * weight))
                .add(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Z, (float) (-1.5 * weight))
                .add(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) -weight)
                .add(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) -weight);
    }

    /** Yaw and pitch, in degrees, of each glance in turn. */
    private static final double[][] GLANCES = {
            {34, -5},
            {-30, 3},
            {22, 26},
            {-36, -6},
            {16, 6},
    };
    /** The glance during which the right arm lifts as well. */
    private static final int HAND_GLANCE = 2;
    // Seconds spent turning away, holding, turning back and resting in each glance.
    private static final double GLANCE_TURN = 1.1;
    private static final double GLANCE_HOLD = 2.6;
    private static final double GLANCE_RETURN = 1.3;
    private static final double GLANCE_REST = 5.0;
    /**
     * One glance lasts 10 s, so the five glances loop every 50 s.
     */
    private static final double GLANCE = GLANCE_TURN + GLANCE_HOLD + GLANCE_RETURN + GLANCE_REST;

    private static void lookAround(final SkinSwapAnimation.Pose.Builder builder, final double seconds) {
        // At 23 s, round is 2.3, giving glance 2 at t = 3 s, which falls within its hold.
        final double round = fraction(seconds / (GLANCES.length * GLANCE)) * GLANCES.length;
        final int glance = (int) round;
        final double t = (round - glance) * GLANCE;

        final double away;
        // The phases are turning from 0 to 1.1 s, holding until 3.7 s, turning back until 5 s,
        // then resting. Smootherstep keeps the value continuous across each boundary.
        if (t < GLANCE_TURN) {
            away = smootherstep(t / GLANCE_TURN);
        } else if (t < GLANCE_TURN + GLANCE_HOLD) {
            away = 1.0;
        } else if (t < GLANCE_TURN + GLANCE_HOLD + GLANCE_RETURN) {
            away = 1.0 - smootherstep((t - GLANCE_TURN - GLANCE_HOLD) / GLANCE_RETURN);
        } else {
            away = 0.0;
        }

        final double yaw = GLANCES[glance][0] * away;
        final double pitch = GLANCES[glance][1] * away;
        // The right arm lifts only during the upward glance at index 2.
        final double hand = glance == HAND_GLANCE ? away : 0.0;
        builder
                .add(SkinSwapAnimation.Bone.BODY, SkinSwapAnimation.Axis.ROT_Y, (float) (0.25 * yaw))
                .add(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Y, (float) (0.75 * yaw))
                .add(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_X, (float) pitch)
                .add(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_X, (float) (-38.0 * hand))
                .add(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) (-4.0 * hand));
    }

    private static void sway(final SkinSwapAnimation.Pose.Builder builder, final double seconds) {
        final double bar = 1.8;
        final double side = Math.sin(2.0 * Math.PI * seconds / bar);
        // The nod's period is half the 1.8 s bar, so it repeats every 0.9 s.
        final double nod = 0.5 - 0.5 * Math.cos(4.0 * Math.PI * (seconds - 0.1) / bar); // twice per bar
        final double arms = 3.0 * Math.sin(2.0 * Math.PI * (seconds - 0.25) / bar);
        builder
                .add(SkinSwapAnimation.Bone.ROOT, SkinSwapAnimation.Axis.ROT_Z, (float) (2.2 * side))
                .add(SkinSwapAnimation.Bone.WAIST, SkinSwapAnimation.Axis.ROT_Z, (float) (-1.2 * Math.sin(2.0 * Math.PI * (seconds - 0.12) / bar)))
                .add(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Z, (float) (3.0 * Math.sin(2.0 * Math.PI * (seconds - 0.2) / bar)))
                .add(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_X, (float) (3.0 * nod))
                .add(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) arms)
                .add(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) arms);
    }

    private static void bounce(final SkinSwapAnimation.Pose.Builder builder, final double seconds) {
        final double period = 0.75;
        // The dip runs from 0 to 1 every 0.75 s. The waist roll below runs at half that rate, once
        // per two bounces.
        final double dip = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * seconds / period);
        final double arms = 3.0 * (0.5 - 0.5 * Math.cos(2.0 * Math.PI * (seconds - 0.08) / period)); // arms follow just after the dip
        builder
                .add(SkinSwapAnimation.Bone.WAIST, SkinSwapAnimation.Axis.POS_Y, (float) (0.6 * dip))
                .add(SkinSwapAnimation.Bone.WAIST, SkinSwapAnimation.Axis.ROT_Z, (float) (1.5 * Math.sin(2.0 * Math.PI * seconds / (2.0 * period))))
                .add(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_X, (float) (2.0 * Math.sin(2.0 * Math.PI * (seconds - 0.1) / period)))
                .add(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) arms)
                .add(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) -arms);
    }

    /** The walk cycle at the given time. */
    public static SkinSwapAnimation.Pose walk(final double seconds) {
        // Both p and left lie in [0, 1), with the left leg half a stride behind the right.
        final double p = fraction(seconds / WALK_CYCLE);
        final double left = fraction(p + 0.5);
        // The pelvis drops by how much a leg at this angle shortens vertically,
        // twice per stride.
        final double spread = Math.toRadians(stanceAngle(0.08333333333333331));
        // The dip peaks at 1 at p = 0.05 and p = 0.55, once for each foot's stance.
        final double dip = 0.5 + 0.5 * Math.cos(4.0 * Math.PI * (p - DOUBLE_SUPPORT));
        final double drop = LEG * (1.0 - Math.cos(spread)) * dip;
        // Side-to-side weight transfer, once per stride.
        final double weight = Math.cos(2.0 * Math.PI * (p - 0.3));
        final double stride = Math.cos(2.0 * Math.PI * p);
        // The arms swing against the legs, slightly behind them.
        final double arms = Math.cos(2.0 * Math.PI * (p - 0.07));

        // The forward lean ranges from 3° to 4.5°, deepest at the dip.
        final double lean = 3.0 + 1.5 * dip;
        // The chest turns with the stride and the head turns most of it back.
        final double twist = 8.0 * stride;
        return new SkinSwapAnimation.Pose.Builder()
                .set(SkinSwapAnimation.Bone.ROOT, SkinSwapAnimation.Axis.POS_Y, (float) drop)
                .set(SkinSwapAnimation.Bone.WAIST, SkinSwapAnimation.Axis.ROT_X, (float) lean)
                .set(SkinSwapAnimation.Bone.WAIST, SkinSwapAnimation.Axis.ROT_Z, (float) (-1.2 * weight))
                .set(SkinSwapAnimation.Bone.WAIST, SkinSwapAnimation.Axis.POS_X, (float) (-0.4 * weight))
                .set(SkinSwapAnimation.Bone.BODY, SkinSwapAnimation.Axis.ROT_Y, (float) twist)
                // The neck undoes most of the lean, with a small nod per step.
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_X,
                        (float) (-0.6 * lean + 1.2 * Math.cos(4.0 * Math.PI * (p - DOUBLE_SUPPORT - 0.08))))
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Y, (float) (-0.8 * twist))
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Z, (float) (0.6 * weight))
                .set(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_X, (float) (26.0 * arms - 3.0))
                .set(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_Z, 5.0f)
                .set(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_X, (float) (-26.0 * arms - 3.0))
                .set(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_Z, -5.0f)
                .set(SkinSwapAnimation.Bone.RIGHT_LEG, SkinSwapAnimation.Axis.ROT_X, (float) legAngle(p))
                .set(SkinSwapAnimation.Bone.RIGHT_LEG, SkinSwapAnimation.Axis.POS_Y, (float) -legLift(p))
                .set(SkinSwapAnimation.Bone.LEFT_LEG, SkinSwapAnimation.Axis.ROT_X, (float) legAngle(left))
                .set(SkinSwapAnimation.Bone.LEFT_LEG, SkinSwapAnimation.Axis.POS_Y, (float) -legLift(left))
                .build();
    }

    /**
     * The sitting loop at the given time: legs dangling, the figure leaning
     * back onto its arms for part of each round.
     */
    public static SkinSwapAnimation.Pose sit(final double seconds) {
        // 0 sitting upright, 1 leaning back.
        final double back = leanBack(fraction(seconds / SIT_CYCLE) * SIT_CYCLE);

        // The 3.8 s breath period differs from the idle's 4 s.
        final double breath = Math.sin(2.0 * Math.PI * seconds / 3.8);

        // The legs kick alternately, in bursts that come and go.
        final double swinging = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * seconds / 11.0);
        final double kick = 0.5 * Math.sin(2.0 * Math.PI * seconds / 1.5);
        // The kick's range is 3° upright and 9° leaning back, scaled by swinging squared so the
        // bursts fade in and out. Because kick lies in [-0.5, 0.5], each leg gets between 0 and
        // reach, and the two together always sum to reach.
        final double reach = mix(3.0, 9.0, back) * swinging * swinging;
        final double rightKick = reach * (0.5 + kick);
        final double leftKick = reach * (0.5 - kick);

        // A slow look around, wider when leaning back.
        final double look = (0.6 + 0.4 * back)
                * (20.0 * Math.sin(2.0 * Math.PI * seconds / 9.3)
                + 9.0 * Math.sin(2.0 * Math.PI * seconds / 4.7 + 1.3));

        // This leans 9° forward when upright and 12° back when leaning, plus or minus 0.8° of
        // breath.
        final double lean = mix(9.0, -12.0, back) + 0.8 * breath;
        final double open = 10.0 * Math.sin(Math.PI * back); // arms spread most midway through the lean

        return new SkinSwapAnimation.Pose.Builder()
                .set(SkinSwapAnimation.Bone.WAIST, SkinSwapAnimation.Axis.ROT_X, (float) lean)
                .set(SkinSwapAnimation.Bone.BODY, SkinSwapAnimation.Axis.ROT_X, (float) (1.2 * breath))
                .set(SkinSwapAnimation.Bone.BODY, SkinSwapAnimation.Axis.ROT_Y, (float) (0.2 * look))
                // The head undoes most of the lean and turns further than the body.
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_X, (float) (-0.75 * lean + 4.0 * Math.sin(2.0 * Math.PI * seconds / 6.1)))
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Y, (float) (0.8 * look))
                .set(SkinSwapAnimation.Bone.HEAD, SkinSwapAnimation.Axis.ROT_Z, (float) (3.0 * Math.sin(2.0 * Math.PI * seconds / 7.7)))
                .set(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_X, (float) mix(-40.0, 20.0, back))
                .set(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) (mix(-7.0, 2.0, back) + open))
                .set(SkinSwapAnimation.Bone.RIGHT_ARM, SkinSwapAnimation.Axis.POS_Y, (float) (1.0 * back))
                .set(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_X, (float) mix(-40.0, 20.0, back))
                .set(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.ROT_Z, (float) (mix(7.0, -2.0, back) - open))
                .set(SkinSwapAnimation.Bone.LEFT_ARM, SkinSwapAnimation.Axis.POS_Y, (float) (1.0 * back))
                .set(SkinSwapAnimation.Bone.RIGHT_LEG, SkinSwapAnimation.Axis.ROT_X, (float) (-80.0 + rightKick))
                .set(SkinSwapAnimation.Bone.RIGHT_LEG, SkinSwapAnimation.Axis.ROT_Y, 12.0f)
                .set(SkinSwapAnimation.Bone.RIGHT_LEG, SkinSwapAnimation.Axis.ROT_Z, 2.0f)
                .set(SkinSwapAnimation.Bone.LEFT_LEG, SkinSwapAnimation.Axis.ROT_X, (float) (-80.0 + leftKick))
                .set(SkinSwapAnimation.Bone.LEFT_LEG, SkinSwapAnimation.Axis.ROT_Y, -12.0f)
                .set(SkinSwapAnimation.Bone.LEFT_LEG, SkinSwapAnimation.Axis.ROT_Z, -2.0f)
                .build();
    }

    /**
     * The leg angle at a phase of the stride: a linear sweep along the ground
     * during the stance, then a swing back to the front.
     */
    static double legAngle(final double p) {
        if (p < STANCE) {
            return stanceAngle(p / STANCE);
        }
        // The swing phase s runs from 0 at p = 0.6 to 1 at p = 1.
        final double s = (p - STANCE) / (1.0 - STANCE);
        // The stance's sweep rate in swing units, so the swing joins it smoothly at both ends.
        final double speed = 29.33333333333334;
        // Cubic Hermite curve from REACH back to -REACH.
        final double ease = 2.0 * s * s * s - 3.0 * s * s + 1.0;
        final double away = -2.0 * s * s * s + 3.0 * s * s;
        return ease * REACH + (s * s * s - 2.0 * s * s + s) * speed
                + away * -REACH + (s * s * s - s * s) * speed;
    }

    /** From REACH to one side of straight down to REACH to the other, across the stance. */
    private static double stanceAngle(final double sweep) {
        // At sweep 0 this gives -22°, at 0.5 it gives 0°, and at 1 it gives 22°.
        return -REACH + 2.0 * REACH * sweep;
    }

    /** How high the foot is lifted; zero while it is on the ground. */
    static double legLift(final double p) {
        if (p < STANCE) {
            return 0.0;
        }
        // The lift is 0 at both ends of the swing and peaks at 1.6 at p = 0.8. Squaring the sine
        // also flattens it at touchdown.
        final double swing = Math.sin(Math.PI * (p - STANCE) / (1.0 - STANCE));
        return STEP_LIFT * swing * swing;
    }

    /**
     * How far back the sitting figure leans at a time within one round:
     * upright, easing back, leaning, and easing upright again.
     */
    private static double leanBack(final double elapsed) {
        // One round of 15 s: upright for 6 s, easing back for 1.5 s, leaning for 6 s, and easing
        // upright for 1.5 s. It ends at 0, so it joins the next round smoothly.
        if (elapsed < 6.0) {
            return 0.0;
        } else if (elapsed < 7.5) {
            return smootherstep((elapsed - 6.0) / 1.5);
        } else if (elapsed < 13.5) {
            return 1.0;
        } else {
            return 1.0 - smootherstep((elapsed - 13.5) / 1.5);
        }
    }

    /**
     * Only calm's values are in radians; every other pose value is already in degrees.
     */
    private static float degrees(final double radians) {
        return (float) Math.toDegrees(radians);
    }

    /** Eases from 0 to 1 with zero first and second derivatives at both ends. */
    static double smootherstep(final double x) {
        // This gives 0 at 0, 0.5 at 0.5 and 1 at 1. Input is not clamped, so callers keep x within
        // [0, 1].
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);
    }

    private static double mix(final double a, final double b, final double t) {
        return a + (b - a) * t;
    }

    private static double fraction(final double value) {
        // Uses floor, so negative times wrap too: fraction(-0.25) is 0.75.
        return value - Math.floor(value);
    }
}
