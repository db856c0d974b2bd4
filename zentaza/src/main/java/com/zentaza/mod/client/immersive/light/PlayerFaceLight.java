/*
 * Gives a light direction to use while an immersive pose settles, or null when
 * ImmersiveMode.settle() is 0 or less. Once fully settled, the direction is the view's up axis.
 * Before that, it is the first level light, scaled by a blend between the diffuse lighting at each
 * queried normal and the diffuse lighting on up.
 */
package com.zentaza.mod.client.immersive.light;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.immersive.ImmersiveMode;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class PlayerFaceLight {
    private final Vector3f direction;
    private final Vector3fc light0;
    private final Vector3fc light1;
    private final float top;
    private final float progress;

    private static final Vector3f levelLight0 = new Vector3f();
    private static final Vector3f levelLight1 = new Vector3f();

    public static void levelLights(Vector3fc first, Vector3fc second) {
        levelLight0.set(first);
        levelLight1.set(second);
    }

    public static PlayerFaceLight forView(PoseStack view) {
        float progress = ImmersiveMode.settle();
        if (progress <= 0) return null;
        // Column 1 of the normal matrix is the view-space up axis.
        Vector3f up = view.last().normal().getColumn(1, new Vector3f()).normalize();
        if (progress >= 1) return new PlayerFaceLight(up);
        if (levelLight0.lengthSquared() == 0 || levelLight1.lengthSquared() == 0) return null;
        return new PlayerFaceLight(up, progress, levelLight0, levelLight1);
    }

    private PlayerFaceLight(Vector3f up) {
        this.direction = up;
        this.light0 = null;
        this.light1 = null;
        this.progress = 1;
        this.top = 1;
    }

    private PlayerFaceLight(Vector3f up, float progress, Vector3fc light0, Vector3fc light1) {
        this.progress = progress;
        this.light0 = new Vector3f(light0).normalize();
        this.light1 = new Vector3f(light1).normalize();
        this.top = diffuse(up.x, up.y, up.z);
        // When the two lights coincide, the dot product is 1 and light0 is halved; for
        // perpendicular or opposing lights, it stays unit length.
        this.direction = new Vector3f(this.light0).div(1 + Math.max(0, this.light0.dot(this.light1)));
    }

    private float diffuse(float x, float y, float z) {
        return Math.min(1, Math.max(0, light0.dot(x, y, z)) + Math.max(0, light1.dot(x, y, z)));
    }

    public void apply(float x, float y, float z, Vector3f result) {
        if (progress >= 1) {
            result.set(direction);
            return;
        }
        float source = diffuse(x, y, z);
        // Moves from the local diffuse toward top as progress rises; for example, source 0.4, top
        // 1 and progress 0.25 give 0.55.
        result.set(direction).mul(source + (top - source) * progress);
    }
}
