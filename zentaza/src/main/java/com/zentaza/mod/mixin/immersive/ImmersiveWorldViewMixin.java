/*
 * Tells the immersive code when the level render pass starts and ends, softens view bobbing, and
 * passes it the level projection. renderLevel's HEAD forgets pass draws and sets the world-pass
 * flag. Its RETURN forgets them again, finishes the aperture and clears the flag. bobView's HEAD
 * saves the unbobbed pose in one shared field, and its RETURN blends the pose back toward it.
 * Every injection has require = 0, so a target that is not found leaves vanilla rendering as it
 * is.
 */
package com.zentaza.mod.mixin.immersive;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.immersive.ApertureSectionDraw;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.immersive.ModernAperture;
import com.zentaza.mod.client.rendering.WorldArmor;
import com.zentaza.mod.client.rendering.WorldPose;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the world pass for the immersive code and hands it the level's projection as that
 * projection is used.
 */
@Mixin(GameRenderer.class)
public abstract class ImmersiveWorldViewMixin {

    /**
     * Copy of the pose before bobbing, non-null only from bobView HEAD to its RETURN while
     * immersive mode runs.
     */
    @Unique
    private Matrix4f zentaza$beforeViewBob;

    @Inject(method = "renderLevel()V", at = @At("HEAD"), require = 0, expect = 1, allow = 1)
    private void zentaza$worldPassBegins(CallbackInfo callback) {
        WorldPose.forgetPassDraws();
        ImmersiveMode.worldPass(true);
    }

    @Inject(method = "renderLevel()V", at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$worldPassEnds(CallbackInfo callback) {
        WorldPose.forgetPassDraws();
        ApertureSectionDraw.finishWorld();
        ImmersiveMode.worldPass(false);
    }

    /**
     * While immersive mode runs, the pose before view bobbing is kept so the bobbed pose can be
     * blended back toward it by the settle factor.
     */
    @Inject(method = "bobView", at = @At("HEAD"), require = 0, expect = 1, allow = 1)
    private void zentaza$viewBobBegins(CameraRenderState camera, PoseStack poseStack, CallbackInfo callback) {
        // A copy is taken because bobView changes the top pose matrix in place.
        zentaza$beforeViewBob = ImmersiveMode.running()
                ? new Matrix4f(poseStack.last().pose()) : null;
    }

    @Inject(method = "bobView", at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$viewBobLeavesWithTheCamera(CameraRenderState camera, PoseStack poseStack,
            CallbackInfo callback) {
        Matrix4f before = zentaza$beforeViewBob;
        // Cleared before use, so a pose saved in one call never reaches a later one.
        zentaza$beforeViewBob = null;
        if (before != null) {
            // lerp moves the bobbed matrix toward the saved one: settle 0 keeps the full bob, 1
            // removes it, and 0.25 keeps three quarters of it.
            poseStack.last().pose().lerp(before, ImmersiveMode.settle());
        }
    }

    @ModifyArg(
            method = "renderLevel()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"
            ),
            index = 0,
            require = 0,
            expect = 1,
            allow = 1
    )
    private Matrix4f zentaza$keepLevelProjection(Matrix4f projection) {
        // The projection is only read and returned unchanged: ModernAperture always gets it,
        // WorldArmor only while posesPlayer() holds.
        ModernAperture.prepare(projection, null);
        if (ImmersiveMode.posesPlayer()) {
            WorldArmor.levelProjection(projection);
        }
        return projection;
    }
}
