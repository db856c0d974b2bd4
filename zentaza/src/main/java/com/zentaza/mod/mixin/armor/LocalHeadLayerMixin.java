/*
 * Cancels CustomHeadLayer's submit at its start, so the layer draws nothing for that entity on
 * that call, gated by PreviewEquipment's ghost and capture state for the head slot.
 */
package com.zentaza.mod.mixin.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.rendering.PreviewEquipment;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Leaves the worn head or skull out while the menu's ghost shows the head piece, except from the
 * capture that makes the ghost.
 */
@Mixin(CustomHeadLayer.class)
public abstract class LocalHeadLayerMixin {
    /**
     * The full descriptor picks the submit overload taking a HumanoidRenderState; require = 0 lets
     * the game load if it is missing, and expect = 1 states that one match is looked for.
     */
    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I"
            + "Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;FF)V",
            at = @At("HEAD"), cancellable = true, require = 0, expect = 1)
    private void zentaza$leaveOutGhost(PoseStack poseStack, SubmitNodeCollector collector, int light,
            HumanoidRenderState state, float yRot, float xRot, CallbackInfo callback) {
        // Unlike the armour mixin, the slot is fixed to HEAD, since submit takes no slot parameter
        // to test.
        if (PreviewEquipment.leavesOutGhost(EquipmentSlot.HEAD) && !PreviewEquipment.isCapturing()) {
            // Cancelling here drops the layer's whole submit for this call, with nothing drawn in
            // its place.
            callback.cancel();
        }
    }
}
