// Stand-in for Minecraft's net.minecraft.client.Camera: where the view stands and looks, and
// whether it is detached from the player (third person). Nothing here places it each frame.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean detached;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;

    public boolean isDetached() {
        return detached;
    }

    public Vec3 position() {
        return position;
    }

    /** Turns camera space (looking down -z) into the world, as the game builds it from the angles. */
    public org.joml.Quaternionf rotation() {
        return new org.joml.Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot),
                -(float) Math.toRadians(xRot), 0.0F);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
