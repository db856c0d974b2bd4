// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: takes vertices to draw (drawing does nothing).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int color);

    VertexConsumer setUv(float u, float v);

    /** A vertex placed by a pose. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f at = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x, at.y, at.z);
    }

    /** One baked quad, its four corners placed by the pose. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        for (int corner = 0; corner < 4; corner++) {
            addVertex(pose, quad.x(corner), quad.y(corner), quad.z(corner))
                    .setUv(quad.u(corner), quad.v(corner)).setColor(instance.color());
        }
    }

    // The older, decompiled names (old Forge classes).

    /** vertex(Matrix4f, x, y, z) */
    default VertexConsumer m_252986_(org.joml.Matrix4f matrix, float x, float y, float z) {
        org.joml.Vector3f at = matrix.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(at.x, at.y, at.z);
    }

    /** vertex(x, y, z) */
    default VertexConsumer m_5483_(double x, double y, double z) {
        return addVertex((float) x, (float) y, (float) z);
    }

    /** uv */
    default VertexConsumer m_7421_(float u, float v) {
        return setUv(u, v);
    }

    /** color(r, g, b, a) */
    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return setColor((int) (alpha * 255) << 24 | (int) (red * 255) << 16 | (int) (green * 255) << 8 | (int) (blue * 255));
    }

    /** color(argb) */
    default VertexConsumer m_193479_(int color) {
        return setColor(color);
    }

    /** endVertex */
    default void m_5752_() {
    }
}
