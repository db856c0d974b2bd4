package com.zentaza.mod.mixin.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.rendering.PreviewEquipment;
import com.zentaza.mod.client.rendering.WorldLook;
import com.zentaza.mod.client.rendering.WorldPose;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws the wings the mod dresses an avatar with, over its own, and none where it dresses it with a
 * cape or the menu's ghost shows the chest piece; a posed avatar's wings hang from its posed body,
 * clear of the sit block.
 */
@Mixin(WingsLayer.class)
public abstract class LocalElytraLayerMixin {
    @Unique
    private static final String SUBMIT = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/HumanoidRenderState;FF)V";

    @Inject(method = SUBMIT, at = @At("HEAD"), cancellable = true, require = 0, expect = 1)
    private void zentaza$leaveOut(PoseStack poseStack, SubmitNodeCollector collector, int light, HumanoidRenderState state,
            float yRot, float xRot, CallbackInfo callback) {
        if (PreviewEquipment.leavesOutGhost(EquipmentSlot.CHEST) && !PreviewEquipment.isCapturing()
                || WorldLook.hidesWings(state)) {
            callback.cancel();
        }
    }

    @Inject(method = "elytraTexture", at = @At("RETURN"), cancellable = true, require = 0, expect = 1)
    private void zentaza$dressedWings(HumanoidRenderState state, CallbackInfoReturnable<Identifier> callback) {
        Identifier wings = WorldLook.wings(state);
        if (wings != null) {
            callback.setReturnValue(wings);
        }
    }

    /** Inside the layer's own push, so the body's move stays with the wings. */
    @Inject(method = SUBMIT, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
            shift = At.Shift.AFTER), require = 0, expect = 1)
    private void zentaza$hangFromBody(PoseStack poseStack, SubmitNodeCollector collector, int light,
            HumanoidRenderState state, float yRot, float xRot, CallbackInfo callback) {
        EntityModel<?> model = ((WingsLayer<?, ?>) (Object) this).getParentModel();
        WorldPose.hangFromBody(state, model, poseStack);
        WorldPose.clearSitBlockWithWings(state, model, state, poseStack);
    }
}
