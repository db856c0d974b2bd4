package com.zentaza.mod.client.rendering;

/**
 * Forward kinematics over the player skeleton. Root, waist and body bones
 * compose about pivots at the feet and hips in the model frame (y down,
 * y = 24 at the feet); head and arms hang off the body, legs off the root.
 */
public final class SkinSwapSkeleton {

    /** The parts the skeleton places; ordinals index part pose arrays. */
    public enum Part {
        /**
         * Ordinals index part pose arrays, so reordering changes which part each slot holds.
         */
        HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG
    }

    /** A part's position and rotation, as a model part holds them. */
    public static final class PartPose {

        public float x;
        public float y;
        public float z;
        public float xRot;
        public float yRot;
        public float zRot;

        public PartPose set(float x, float y, float z, float xRot, float yRot, float zRot) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            return this;
        }
    }

    /**
     * Pivots in model units, y down: feet at y = 24, hips at y = 12.
     */
    private static final double[] FEET = {0, 24, 0};
    private static final double[] HIPS = {0, 12, 0};

    private SkinSwapSkeleton() { }

    /** Solve the chains for {@code pose} and write the result onto each part. */
    public static void pose(SkinSwapAnimation.Pose pose, PartPose[] parts) {
        PartPose body = parts[Part.BODY.ordinal()];
        // Legs hang off the root alone, so waist and body bends do not carry them.
        var root = bone(pose, SkinSwapAnimation.Bone.ROOT, FEET);
        var spine = root.times(bone(pose, SkinSwapAnimation.Bone.WAIST, HIPS));
        // The body bone turns about the body part's own position, read here before place
        // overwrites it.
        var torso = spine.times(bone(pose, SkinSwapAnimation.Bone.BODY,
                new double[] {body.x, body.y, body.z}));
        // Zero delta, since the body bone is already in torso.
        place(torso, body, 0, 0, 0, 0, 0, 0);
        // An all-zero pose makes every transform the identity, so parts come back unchanged up to
        // the Euler round trip.
        placeChild(torso, pose, SkinSwapAnimation.Bone.HEAD, parts[Part.HEAD.ordinal()]);
        placeChild(torso, pose, SkinSwapAnimation.Bone.RIGHT_ARM, parts[Part.RIGHT_ARM.ordinal()]);
        placeChild(torso, pose, SkinSwapAnimation.Bone.LEFT_ARM, parts[Part.LEFT_ARM.ordinal()]);
        placeChild(root, pose, SkinSwapAnimation.Bone.RIGHT_LEG, parts[Part.RIGHT_LEG.ordinal()]);
        placeChild(root, pose, SkinSwapAnimation.Bone.LEFT_LEG, parts[Part.LEFT_LEG.ordinal()]);
    }

    /** Just the body, with the root, waist and body bones applied. */
    public static void poseBody(SkinSwapAnimation.Pose pose, PartPose body) {
        var root = bone(pose, SkinSwapAnimation.Bone.ROOT, FEET);
        var spine = root.times(bone(pose, SkinSwapAnimation.Bone.WAIST, HIPS));
        var torso = spine.times(bone(pose, SkinSwapAnimation.Bone.BODY,
                new double[] {body.x, body.y, body.z}));
        place(torso, body, 0, 0, 0, 0, 0, 0);
    }

    /** The body transform as 12 floats: the row-major rotation, then the
        translation. */
    public static float[] bodyTransform(SkinSwapAnimation.Pose pose) {
        var root = bone(pose, SkinSwapAnimation.Bone.ROOT, FEET);
        var spine = root.times(bone(pose, SkinSwapAnimation.Bone.WAIST, HIPS));
        // The pivot is the origin here, not the body position used by pose.
        var torso = spine.times(bone(pose, SkinSwapAnimation.Bone.BODY, new double[] {0, 0, 0}));
        float[] out = new float[12];
        for (int i = 0; i < 9; i++) {
            out[i] = (float) torso.r[i];
        }
        for (int i = 0; i < 3; i++) {
            out[9 + i] = (float) torso.t[i];
        }
        return out;
    }

    private static void placeChild(Affine parent, SkinSwapAnimation.Pose pose,
                                   SkinSwapAnimation.Bone bone, PartPose part) {
        place(parent, part,
                pose.get(bone, SkinSwapAnimation.Axis.POS_X),
                pose.get(bone, SkinSwapAnimation.Axis.POS_Y),
                pose.get(bone, SkinSwapAnimation.Axis.POS_Z),
                rad(pose.get(bone, SkinSwapAnimation.Axis.ROT_X)),
                rad(pose.get(bone, SkinSwapAnimation.Axis.ROT_Y)),
                rad(pose.get(bone, SkinSwapAnimation.Axis.ROT_Z)));
    }

    /** Write a part's pose, offset by a local delta, through the parent
        transform. */
    private static void place(Affine parent, PartPose part,
                              float dx, float dy, float dz,
                              float rx, float ry, float rz) {
        // Deltas are added to the Euler angles, not composed as a separate rotation.
        var local = new Affine(rotation(part.xRot + rx, part.yRot + ry, part.zRot + rz),
                new double[] {part.x + dx, part.y + dy, part.z + dz});
        var posed = parent.times(local);
        part.x = (float) posed.t[0];
        part.y = (float) posed.t[1];
        part.z = (float) posed.t[2];
        // Recover Euler angles from R = Rz * Ry * Rx.
        var r = posed.r;
        // Inverse of rotation(): r[6] = -sin y, atan2(r[7], r[8]) gives x and atan2(r[3], r[0])
        // gives z. The clamp keeps rounding past ±1 from making asin return NaN.
        part.xRot = (float) Math.atan2(r[7], r[8]);
        part.yRot = (float) Math.asin(Math.max(-1, Math.min(1, -r[6])));
        part.zRot = (float) Math.atan2(r[3], r[0]);
    }

    /** A bone's rotation about its pivot, plus its offset. */
    private static Affine bone(SkinSwapAnimation.Pose pose, SkinSwapAnimation.Bone bone, double[] pivot) {
        var r = rotation(rad(pose.get(bone, SkinSwapAnimation.Axis.ROT_X)),
                rad(pose.get(bone, SkinSwapAnimation.Axis.ROT_Y)),
                rad(pose.get(bone, SkinSwapAnimation.Axis.ROT_Z)));
        // Translation pos + pivot - R·pivot keeps the pivot fixed under the rotation. With no
        // rotation it reduces to pos.
        var turned = apply(r, pivot);
        return new Affine(r, new double[] {
                pose.get(bone, SkinSwapAnimation.Axis.POS_X) + pivot[0] - turned[0],
                pose.get(bone, SkinSwapAnimation.Axis.POS_Y) + pivot[1] - turned[1],
                pose.get(bone, SkinSwapAnimation.Axis.POS_Z) + pivot[2] - turned[2]});
    }

    /** Euler rotation R = Rz * Ry * Rx as a row-major matrix. */
    static double[] rotation(double x, double y, double z) {
        double cx = Math.cos(x), sx = Math.sin(x);
        double cy = Math.cos(y), sy = Math.sin(y);
        double cz = Math.cos(z), sz = Math.sin(z);
        // Element (row, col) sits at row * 3 + col.
        return new double[] {
                cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx,
                sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx,
                -sy, cy * sx, cy * cx
        };
    }

    private static double[] apply(double[] r, double[] v) {
        return new double[] {
                r[0] * v[0] + r[1] * v[1] + r[2] * v[2],
                r[3] * v[0] + r[4] * v[1] + r[5] * v[2],
                r[6] * v[0] + r[7] * v[1] + r[8] * v[2]
        };
    }

    /** Rigid transform in model space: rotation (row-major) plus offset. */
    private record Affine(double[] r, double[] t) {

        /**
         * The result applies inner first, then this: p → R(Rᵢ p + tᵢ) + t.
         */
        Affine times(Affine inner) {
            double[] m = new double[9];
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    m[row * 3 + col] = r[row * 3] * inner.r[col]
                            + r[row * 3 + 1] * inner.r[3 + col]
                            + r[row * 3 + 2] * inner.r[6 + col];
                }
            }
            var moved = apply(r, inner.t);
            return new Affine(m, new double[] {
                    moved[0] + t[0], moved[1] + t[1], moved[2] + t[2]});
        }
    }

    /**
     * Pose angles are in degrees; ModelPart rotations are in radians.
     */
    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }
}
