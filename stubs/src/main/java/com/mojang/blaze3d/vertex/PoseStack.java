// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a stack of transforms for drawing.
// Its entries are made through Pose.FACTORY, so the host can make entries that carry what a mod's
// mixin adds to them.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public class PoseStack {
    // The entries as JOML pose and normal matrices, transformed as the real stack does.
    private final Deque<Pose> poses = new ArrayDeque<>(java.util.List.of(Pose.FACTORY.apply(new Matrix4f(), new Matrix3f())));

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        // Normals take the inverse scale, kept unit-sized.
        if (Math.abs(x) != Math.abs(y) || Math.abs(y) != Math.abs(z)) {
            pose.normal.scale(1F / x, 1F / y, 1F / z);
        } else if (x < 0 || y < 0 || z < 0) {
            pose.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        }
    }

    public void mulPose(Quaternionfc rotation) {
        rotate(rotation);
    }

    public void rotate(Quaternionfc rotation) {
        last().pose.rotate(rotation);
        last().normal.rotate(rotation);
    }

    public void pushPose() {
        Pose entry = Pose.FACTORY.apply(new Matrix4f(last().pose), new Matrix3f(last().normal));
        entry.set(last());
        poses.addLast(entry);
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    /** One entry: the pose matrix and the matrix that turns normals. */
    public static class Pose {
        /** Makes each entry (the host may make subclasses). */
        public static volatile java.util.function.BiFunction<Matrix4f, Matrix3f, Pose> FACTORY = Pose::new;

        private final Matrix4f pose;
        private final Matrix3f normal;

        protected Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }

        public void setIdentity() {
            pose.identity();
            normal.identity();
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        /** pose (older, decompiled name) */
        public Matrix4f m_252922_() {
            return pose;
        }
    }

    // The older, decompiled names (old Forge classes).

    /** translate */
    public void m_252880_(float x, float y, float z) {
        translate(x, y, z);
    }

    /** pushPose */
    public void m_85836_() {
        pushPose();
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        scale(x, y, z);
    }

    /** popPose */
    public void m_85849_() {
        popPose();
    }

    /** last */
    public Pose m_85850_() {
        return last();
    }

    /** mulPose */
    public void m_252781_(Quaternionfc rotation) {
        mulPose(rotation);
    }
}
