package com.zentaza.mod.mixin.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.compat.AccessoryCapeVisibility;
import com.zentaza.mod.client.rendering.CapeLayerTakeover;
import com.zentaza.mod.client.rendering.WorldLook;
import com.zentaza.mod.client.rendering.WorldPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws a cape only where the cape rule ({@link AccessoryCapeVisibility}) allows it, or where the mod
 * dresses the avatar itself ({@link CapeLayerTakeover}); lets the cape or the wings the mod dresses an
 * avatar with decide between the two; and hangs a posed avatar's cape from its posed body, clear of
 * the sit block.
 */
@Mixin(CapeLayer.class)
public abstract class CapeLayerMixin {
    @Shadow @Final
    private HumanoidModel<AvatarRenderState> model;

    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I"
            + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;FF)V",
            at = @At("HEAD"), cancellable = true, require = 0, expect = 1)
    private void zentaza$capeRule(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state,
            float yRot, float xRot, CallbackInfo callback) {
        if (!CapeLayerTakeover.covers(state) && !AccessoryCapeVisibility.rule().allows(state)) {
            callback.cancel();
        }
    }

    /** Wings take the cape's place, unless the mod dresses the avatar with a cape over them. */
    @Inject(method = "wearsWings", at = @At("RETURN"), cancellable = true, require = 0, expect = 1)
    private void zentaza$capeOrWings(AvatarRenderState state, CallbackInfoReturnable<Boolean> callback) {
        callback.setReturnValue(!WorldLook.hidesWings(state) && (callback.getReturnValueZ()
                || WorldLook.dressesWithWings(Minecraft.getInstance().level.getEntity(state.id))));
    }

    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I"
            + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;FF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/HumanoidModel;setupAnim(Ljava/lang/Object;)V",
                    shift = At.Shift.AFTER), require = 0, expect = 1)
    private void zentaza$hangCape(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state,
            float yRot, float xRot, CallbackInfo callback) {
        WorldPose.Binding binding = WorldPose.drawing(state);
        if (WorldPose.poseCape(binding, model.body)) {
            WorldPose.clearSitBlock(binding, model.body, model.body.getChild("cape"), state);
        }
    }
}
