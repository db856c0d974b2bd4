// Stand-in for Minecraft's net.minecraft.client.Camera: where the view stands and looks, and
// whether it is detached from the player (third person). Each frame it follows the entity the
// view is from: placed at its eyes, looking its way, with the game's field of view.
package net.minecraft.client;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    /** The field of view the options ask for. */
    private static final float OPTIONS_FOV = 70F;

    private boolean detached;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float fov = OPTIONS_FOV;
    private Entity entity;

    /**
     * Stand-in only: what mods' mixins inject at the return of alignWithEntity and calculateFov
     * (set by the test weave): given the camera just placed; given the field of view computed, the
     * one used.
     */
    public static volatile Consumer<Camera> alignWithEntityReturn = camera -> { };
    public static volatile UnaryOperator<Float> calculateFovReturn = fov -> fov;

    public boolean isDetached() {
        return detached;
    }

    public Vec3 position() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    /** Stand-in only: the field of view of this frame, in degrees. */
    public float fov() {
        return fov;
    }

    /** Turns camera space (looking down -z) into the world, as the game builds it from the angles. */
    public org.joml.Quaternionf rotation() {
        return new org.joml.Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot),
                -(float) Math.toRadians(xRot), 0.0F);
    }

    /** Stand-in only: the frame's camera follows the entity. */
    public void update(Entity entity, float partialTick) {
        this.entity = entity;
        alignWithEntity(partialTick);
        fov = calculateFov(partialTick);
    }

    /** At the entity's eyes, looking its way, in first person (the stand-in has no third-person view). */
    public void alignWithEntity(float partialTick) {
        Vec3 feet = entity.getPosition(partialTick);
        detached = false;
        setRotation(entity.getViewYRot(partialTick), 0F);
        setPosition(feet.x, feet.y + entity.getEyeHeight(), feet.z);
        alignWithEntityReturn.accept(this);
    }

    public float calculateFov(float partialTick) {
        return calculateFovReturn.apply(OPTIONS_FOV);
    }

    /** Stand-in only: what a mixin writes through the camera's shadowed fields and setters. */
    public void place(double x, double y, double z, float yRot, float xRot, boolean detached) {
        this.detached = detached;
        setRotation(yRot, xRot);
        setPosition(x, y, z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
