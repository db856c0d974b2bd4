/*
 * Adds a PlayerFaceLight field to each PoseStack.Pose, and each time a normal is transformed, a
 * light that is set rewrites the result in place. The light moves with the pose: set copies it
 * from the source pose, and setIdentity clears it. ImmersiveArmorPlayerMixin sets the light on the
 * local player's pose while his avatar is drawn and clears it afterwards.
 */
package com.zentaza.mod.mixin.immersive;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.immersive.light.PlayerFaceLight;
import com.zentaza.mod.client.immersive.light.PlayerLightPose;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries a player-face light on each pose and applies it to transformed normals.
 */
@Mixin(PoseStack.Pose.class)
public abstract class ImmersiveLightPoseMixin implements PlayerLightPose {
    /**
     * Null means normals pass through unchanged.
     */
    @Unique private PlayerFaceLight zentaza$faceLight;

    @Override
    public PlayerFaceLight zentaza$faceLight() {
        return zentaza$faceLight;
    }

    @Override
    public void zentaza$faceLight(final PlayerFaceLight light) {
        zentaza$faceLight = light;
    }

    @Inject(method = "set(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;)V", at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$copyLight(final PoseStack.Pose pose, final CallbackInfo callback) {
        // Copies the other pose's light along with its matrices, so a pose made from another
        // carries the same face light.
        zentaza$faceLight = ((PlayerLightPose) (Object) pose).zentaza$faceLight();
    }

    @Inject(method = "setIdentity", at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$resetLight(final CallbackInfo callback) {
        // An identity pose starts without a light.
        zentaza$faceLight = null;
    }

    @Inject(method = "transformNormal(FFFLorg/joml/Vector3f;)Lorg/joml/Vector3f;", at = @At("RETURN"),
            require = 0, expect = 1)
    private void zentaza$shadePlayerFace(final float x, final float y, final float z,
                                           final Vector3f normal,
                                           final CallbackInfoReturnable<Vector3f> callback) {
        // Runs on the already transformed normal; x, y and z are read as floats before apply
        // writes into the same vector.
        if (zentaza$faceLight != null) {
            zentaza$faceLight.apply(normal.x, normal.y, normal.z, normal);
        }
    }
}
