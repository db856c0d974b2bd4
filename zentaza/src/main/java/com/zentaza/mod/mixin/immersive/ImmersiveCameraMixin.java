/*
 * After vanilla has aligned the camera with its entity, the camera's position, rotation and
 * detached flag go to ImmersiveMode.place, which either returns a replacement placement or null.
 * Null leaves vanilla's camera as it is. The field of view is passed through ImmersiveMode.fov in
 * the same way and replaced only when the returned value differs from vanilla's.
 */
package com.zentaza.mod.mixin.immersive;

import com.zentaza.mod.client.immersive.ImmersiveMode;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the immersive mode replace the camera placement and field of view
 * after vanilla has computed them.
 */
@Mixin(Camera.class)
public abstract class ImmersiveCameraMixin {
    @Shadow private boolean detached;
    @Shadow private Vec3 position;
    @Shadow private float xRot;
    @Shadow private float yRot;

    @Shadow protected abstract void setRotation(float yRot, float xRot);

    @Shadow protected abstract void setPosition(double x, double y, double z);

    @Inject(method = "alignWithEntity(F)V", at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$placeImmersiveCamera(final float partialTick, final CallbackInfo callback) {
        // Vanilla's finished placement is the input, so ImmersiveMode.place can build on it; a
        // null reply means it leaves this frame's camera alone.
        final ImmersiveMode.Camera placed = ImmersiveMode.place(
                position.x, position.y, position.z, yRot, xRot, detached);
        if (placed == null) {
            return;
        }
        // The detached flag follows whether the placed view shows the player, rather than keeping
        // vanilla's value.
        detached = placed.showsPlayer();
        setRotation(placed.yaw(), placed.pitch());
        setPosition(placed.x(), placed.y(), placed.z());
    }

    @Inject(method = "calculateFov(F)F", at = @At("RETURN"), cancellable = true,
            require = 0, expect = 1)
    private void zentaza$immersiveFov(final float partialTick,
                                        final CallbackInfoReturnable<Float> callback) {
        final float vanilla = callback.getReturnValueF();
        final double fov = ImmersiveMode.fov(vanilla);
        // The comparison widens vanilla's float to double, so a value returned unchanged leaves
        // the return value alone.
        if (fov != vanilla) {
            callback.setReturnValue((float) fov);
        }
    }
}
