package com.zentaza.mod.client.rendering;

/**
 * Works out how far a cape or wings must tilt back so they stay clear of the block the rider sits on.
 */
public final class SitClearance {

    private SitClearance() {}

    static final float BLOCK = 10.8F;
    static final float BLOCK_BOTTOM_Y = 24.0F;
    static final float BLOCK_CENTRE_Z = -0.9000001F;
    static final float FEET = 24.016F;
    static final float HINGE = 2;
    public static final float CAPE_LENGTH = 16;
    static final float CAPE_HALF_WIDTH = 5;
    public static final float CAPE_REST = 6;
    /** The clearance kept between the block and the cape or wings. */
    static final float GAP = 0.6F;
    /**
     * Cap in degrees on rest plus tilt; results never exceed MOST less rest.
     */
    static final float MOST = 80;
    /** Clear of the block by more than this and no tilt is applied; closer, the tilt fades in. */
    static final float REACH = 6;
    public static final float WINGS_REST = 15;
    static final float WINGS_INNER = -1;
    static final float WINGS_SPREAD = 15;
    /** The centre of the hinge the wings turn about, measured out from the spine. */
    static final float WING_HINGE_X = 5;
    static final float WING_NEAR = 1;
    static final float WING_FAR = 11;
    static final float WING_BOTTOM = 21;

    /**
     * How far the wings must tilt to keep clear of the block's back edge, in degrees; zero when they are already clear
     * or no block is present, at most {@link #MOST} less the resting fold.
     */
    public static float wingsTilt(SitJump.Pose jump, boolean block, float rest, float bodyX, float bodyY, float bodyZ, float bodyXRot, float bodyYRot, float bodyZRot) {
        if (!block) return 0;
        float scaleX = BLOCK * 0.5F * (jump != null ? jump.blockScaleX() : 1);
        double[][] corners = {
            edgeInBody(jump, -scaleX, bodyX, bodyY, bodyZ, bodyXRot, bodyYRot, bodyZRot),
            edgeInBody(jump, scaleX, bodyX, bodyY, bodyZ, bodyXRot, bodyYRot, bodyZRot)
        };
        double fold = Math.toRadians(rest);
        double bottom = wingPoint(fold, 0, -1, -WING_FAR, WING_BOTTOM, WINGS_INNER)[1];
        // Smaller y is higher, so this is the higher corner.
        double deepest = Math.min(corners[0][1], corners[1][1]);
        if (deepest - GAP - bottom >= REACH || wingsClear(0, fold, corners)) return 0;
        double low = 0, high = Math.toRadians(MOST - rest);
        if (!wingsClear(high, fold, corners)) return MOST - rest;
        for (int i = 0; i < 24; ++i) {
            double ease = (low + high) / 2;
            // high stays clear and low blocked, so high ends as the least clear tilt.
            if (wingsClear(ease, fold, corners)) high = ease; else low = ease;
        }
        float answer = (float) Math.toDegrees(high);
        if (deepest - GAP - bottom > 0) {
            // Smoothstep on how much of REACH is used up. A spare 3 gives left 0.5 and factor 0.5;
            // a spare 4.5 gives left 0.25 and factor about 0.156.
            double left = 1 - (deepest - GAP - bottom) / REACH;
            answer *= (float) (left * left * (3 - 2 * left));
        }
        return answer;
    }

    /** Whether both wings, folded and tilted by the given amounts, stay clear of the block edge between the two corners. */
    private static boolean wingsClear(double tilt, double fold, double[][] corners) {
        for (int right = -1; right <= 1; right += 2) {
            double[] left = inWing(corners[0], tilt, fold, right);
            double[] rightEdge = inWing(corners[1], tilt, fold, right);
            // On side 1 the span runs from −1 to 11, and on side −1 from 1 to −11, so each wing
            // reaches just past the spine.
            double nearWing = -right * WING_NEAR;
            double farWing = right * WING_FAR;
            double from = 0, to = 1;
            double down = rightEdge[0] - left[0];
            // The edge keeps one across value, so it lies either wholly inside the span or wholly
            // outside it.
            if (Math.abs(down) < 1.0E-9) {
                if (left[0] < Math.min(nearWing, farWing) || left[0] > Math.max(nearWing, farWing)) continue;
            } else {
                // These are the edge parameters where it meets each end of the span.
                double startDown = (nearWing - left[0]) / down, endDown = (farWing - left[0]) / down;
                from = Math.max(from, Math.min(startDown, endDown));
                to = Math.min(to, Math.max(startDown, endDown));
                if (from > to) continue;
            }
            double wingStart = left[2] + (rightEdge[2] - left[2]) * from;
            double wingEnd = left[2] + (rightEdge[2] - left[2]) * to;
            // Depth is linear along the clipped edge, so its ends hold the maximum. Past
            // WINGS_INNER less GAP, the wing meets the block.
            if (Math.max(wingStart, wingEnd) > WINGS_INNER - GAP) return false;
        }
        return true;
    }

    /** A body point in one wing's own frame: the tilt undone first, then the wing's turn, the reverse of {@link #wingPoint}. */
    private static double[] inWing(double[] point, double tilt, double fold, int side) {
        double sineTilt = Math.sin(tilt), cosineTilt = Math.cos(tilt);
        double tiltedY = cosineTilt * point[1] + sineTilt * point[2];
        double tiltedZ = -sineTilt * point[1] + cosineTilt * point[2];
        double preX = point[0] + side * WING_HINGE_X;
        double[] fan = SkinSwapSkeleton.rotation(fold, 0, side * Math.toRadians(WINGS_SPREAD));
        return new double[] {
            fan[0] * preX + fan[3] * tiltedY + fan[6] * tiltedZ,
            fan[1] * preX + fan[4] * tiltedY + fan[7] * tiltedZ,
            fan[2] * preX + fan[5] * tiltedY + fan[8] * tiltedZ
        };
    }

    /** A local wing point in the body's frame: the wing's fold and spread, the hinge offset, then the tilt. */
    static double[] wingPoint(double fold, double tilt, int side, double across, double down, double back) {
        double[] fan = SkinSwapSkeleton.rotation(fold, 0, side * Math.toRadians(WINGS_SPREAD));
        double inX = fan[0] * across + fan[1] * down + fan[2] * back - side * WING_HINGE_X;
        double inY = fan[3] * across + fan[4] * down + fan[5] * back;
        double inZ = fan[6] * across + fan[7] * down + fan[8] * back;
        double sine = Math.sin(tilt), cosine = Math.cos(tilt);
        return new double[] { inX, cosine * inY - sine * inZ, sine * inY + cosine * inZ };
    }

    /** How far a cape must tilt to keep clear of the block's back edge, in degrees. */
    public static float capeTilt(SitJump.Pose jump, boolean block, float rest, float restZ, float length, float bodyX, float bodyY, float bodyZ, float bodyXRot, float bodyYRot, float bodyZRot) {
        return tilt(jump, block, rest, restZ, length, CAPE_HALF_WIDTH, bodyX, bodyY, bodyZ, bodyXRot, bodyYRot, bodyZRot);
    }

    private static float tilt(SitJump.Pose jump, boolean block, float rest, float restZ, float length, float halfWidth, float bodyX, float bodyY, float bodyZ, float bodyXRot, float bodyYRot, float bodyZRot) {
        if (!block) return 0;
        float[][] bottoms = {
            edgeBehindHinge(jump, -halfWidth, bodyX, bodyY, bodyZ, bodyXRot, bodyYRot, bodyZRot),
            edgeBehindHinge(jump, halfWidth, bodyX, bodyY, bodyZ, bodyXRot, bodyYRot, bodyZRot)
        };
        double low = Math.toRadians(rest);
        double furthest = Double.MAX_VALUE;
        // Height to spare at each corner between the edge, less GAP, and the cape's lower end at
        // rest. The smaller of the two drives the fade.
        for (float[] bottom : bottoms) furthest = Math.min(furthest, bottom[0] - GAP - (length * Math.cos(low) - restZ * Math.sin(low)));
        if (furthest >= REACH) return 0;
        // Bisection needs the rest angle blocked and MOST clear.
        if (!inFront(low, bottoms, restZ)) return 0;

        double high = Math.toRadians(MOST);
        if (inFront(high, bottoms, restZ)) return MOST - rest; // Still not clear at the largest angle; the cap decides.
        for (int i = 0; i < 24; ++i) {
            double ease = (low + high) / 2;
            // Keeps low blocked and high clear, so high ends as the least clear angle. Twenty-four
            // halvings of at most 80° leave under 0.00001°.
            if (inFront(ease, bottoms, restZ)) low = ease; else high = ease;
        }
        // high is measured from vertical, so rest is taken off to leave only the added tilt.
        float answer = (float) Math.toDegrees(high) - rest;
        if (furthest > 0) {
            double left = 1 - furthest / REACH;
            answer *= (float) (left * left * (3 - 2 * left)); // So it lets go of the block smoothly, not all at once.
        }
        return answer;
    }

    /** Whether the cape, swung by the given angle, still reaches the block edge at either corner within the clear gap. */
    private static boolean inFront(double fromVertical, float[][] bottoms, double restZ) {
        for (float[] bottom : bottoms) {
            // If the cape's depth at the edge's height is short of the edge depth plus GAP, it
            // still cuts into the block.
            if (crossing(fromVertical, bottom[0], restZ) < bottom[1] + GAP) return true;
        }
        return false;
    }

    /** A block corner as its height below and depth behind the hinge. */
    static float[] edgeBehindHinge(SitJump.Pose jump, float right, float bodyX, float bodyY, float bodyZ, float bodyXRot, float bodyYRot, float bodyZRot) {
        double[] local = edgeInBody(jump, right, bodyX, bodyY, bodyZ, bodyXRot, bodyYRot, bodyZRot);
        return new float[] { (float) local[1], (float) local[2] };
    }

    /** The block's top back corner in the body's own frame, measured from the {@link #HINGE}. */
    static double[] edgeInBody(SitJump.Pose jump, float right, float bodyX, float bodyY, float bodyZ, float bodyXRot, float bodyYRot, float bodyZRot) {
        float scaleX = jump != null ? jump.blockScaleX() : 1;
        float scaleY = jump != null ? jump.blockScaleY() : 1;
        double across = right;
        // With no jump, the block's top is 24 − 10.8 = 13.2 and its back face −0.9 + 5.4 = 4.5.
        // Here y grows downward.
        double down = BLOCK_BOTTOM_Y - BLOCK * scaleY;
        double back = BLOCK_CENTRE_Z + BLOCK * 0.5F * scaleX;
        if (jump != null) {
            // Height is rescaled about FEET so the feet stay put. For example, with scaleY 2 and
            // lift 0: 24.016 + (13.2 − 24.016) / 2 = 18.608. Lift is multiplied by 16 before it is
            // added.
            down = FEET + (down + jump.lift() * 16.0 - FEET) / jump.scaleY();
            across /= jump.scaleX();
            back /= jump.scaleX();
        }
        // Undo the body's rotation about its pivot.
        double[] turn = SkinSwapSkeleton.rotation(bodyXRot, bodyYRot, bodyZRot);
        double undoneX = across - bodyX, undoneY = down - bodyY, undoneZ = back - bodyZ;
        // Multiplying by the transpose applies the inverse turn, which holds when the rotation
        // matrix is orthonormal.
        double sideways = turn[0] * undoneX + turn[3] * undoneY + turn[6] * undoneZ;
        double below = turn[1] * undoneX + turn[4] * undoneY + turn[7] * undoneZ;
        double behind = turn[2] * undoneX + turn[5] * undoneY + turn[8] * undoneZ;
        return new double[] { sideways, below, behind - HINGE };
    }

    /** The depth at which a cape swung by the given angle about the hinge reaches the given height. */
    static double crossing(double fromVertical, double down, double right) {
        double sine = Math.sin(fromVertical), cosine = Math.cos(fromVertical);
        double along = (down + right * sine) / cosine;
        return right * cosine + along * sine;
    }
}
