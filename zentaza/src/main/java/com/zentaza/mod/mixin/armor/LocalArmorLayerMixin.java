/*
 * Cancels HumanoidArmorLayer's drawing of one armour piece at its start, one equipment slot per
 * call, using PreviewEquipment to decide which slot to drop and whether a capture is running.
 */
package com.zentaza.mod.mixin.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.rendering.PreviewEquipment;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Leaves the worn piece the menu's ghost shows out of the armour, except from the capture that makes
 * the ghost.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class LocalArmorLayerMixin {
    /**
     * With require = 0, the game still loads if renderArmorPiece is not found, and every piece is
     * then drawn as usual.
     */
    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true, require = 0)
    private void zentaza$leaveOutGhost(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack,
            EquipmentSlot slot, int light, HumanoidRenderState state, CallbackInfo callback) {
        if (PreviewEquipment.leavesOutGhost(slot) && !PreviewEquipment.isCapturing()) {
            // Cancelling at HEAD skips only this slot's piece; the other slots still draw.
            callback.cancel();
        }
    }
}
