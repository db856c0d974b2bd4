package com.zentaza.mod.mixin.immersive;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.immersive.ImmersiveScreen;
import com.zentaza.mod.client.immersive.light.PlayerFaceLight;
import com.zentaza.mod.client.immersive.light.PlayerLightPose;
import com.zentaza.mod.client.rendering.PlayerModelRenderer;
import com.zentaza.mod.client.rendering.WorldArmor;
import com.zentaza.mod.client.rendering.WorldLook;
import com.zentaza.mod.client.rendering.WorldPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws every player's avatar in the look this client holds for them, the local player in the skin
 * menu's preview while it holds him; poses the avatar from the preview or from the player's told
 * pose; and, while the immersive menu poses the local player, lights his face from the view, reads
 * where his armour sits and lays the pedestal's drops at his feet.
 */
@Mixin(AvatarRenderer.class)
public abstract class ImmersiveArmorPlayerMixin {

    @Unique
    private static final String SUBMIT = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V";

    /** The session the preview plays under, none once the immersive menu has closed. */
    @Unique
    private static int zentaza$session() {
        return ImmersiveMode.running() ? ImmersiveMode.session() : WorldPose.NO_SESSION;
    }

    /** The state wears the player's look, and the local player the preview's skin while the menu hands it over. */
    @Inject(method = "extractRenderState(Lnet/minecraft/client/player/AbstractClientPlayer;"
            + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$wearLook(AbstractClientPlayer player, AvatarRenderState state, float partialTick,
            CallbackInfo callback) {
        Screen screen = Minecraft.getInstance().gui.screen();
        PlayerModelRenderer.wearLook(state, player.getUUID(),
                WorldLook.skinLook(zentaza$session(), player, screen, screen instanceof ImmersiveScreen));
    }

    /** Whether the state is the local player's. */
    @Unique
    private static boolean zentaza$local(LivingEntityRenderState state) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && state instanceof AvatarRenderState avatar && avatar.id == player.getId();
    }

    /**
     * Dresses the local player with the preview's cape or wings, notes where his feet are drawn, and
     * lights his face from the view while the immersive menu shows him.
     */
    @Inject(method = SUBMIT, at = @At("HEAD"), require = 0, expect = 1)
    private void zentaza$drawBegins(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo callback) {
        Screen screen = Minecraft.getInstance().gui.screen();
        WorldLook.beforeDraw(zentaza$session(), state, screen, screen instanceof ImmersiveScreen);
        WorldArmor.beginDraw(ImmersiveMode.posesPlayer(), state, poseStack, camera);
        if (zentaza$local(state)) {
            ((PlayerLightPose) (Object) poseStack.last()).zentaza$faceLight(PlayerFaceLight.forView(poseStack));
        }
    }

    /**
     * In model space, before the model is posed: the avatar turns to its pose; the local player
     * whom nothing poses turns by the menu's turn.
     */
    @Inject(method = SUBMIT, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Ljava/lang/Object;)V"), require = 0, expect = 1)
    private void zentaza$turnToPose(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo callback) {
        WorldPose.beforeModel(zentaza$session(), state, poseStack, collector, ImmersiveMode.faceYaw(), ImmersiveMode.settle());
        if (!WorldPose.posing(state) && state instanceof AvatarRenderState avatar
                && Minecraft.getInstance().level.getEntity(avatar.id) instanceof LivingEntity living) {
            WorldLook.turnUnposed(living, state.bodyRot, poseStack, ImmersiveMode.faceYaw() - ImmersiveMode.playerTurn(),
                    ImmersiveMode.playerTurn(), ImmersiveMode.settle());
        }
    }

    /**
     * Once the renderer has posed the model: a posing avatar takes its preview's pose, and the local
     * player's pose is read for the menu.
     */
    @Inject(method = SUBMIT, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;"
                    + "Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/rendertype/RenderType;IIILnet/minecraft/client/renderer/texture/TextureAtlasSprite;I)V",
            ordinal = 0), require = 0, expect = 1)
    private void zentaza$pose(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo callback) {
        AvatarRenderer renderer = (AvatarRenderer) (Object) this;
        WorldPose.pose(state, renderer.getModel());
        WorldArmor.modelPosed(ImmersiveMode.session(), state, renderer, renderer.getModel(), poseStack);
    }

    /** After the layers, still in model space: the ghost of the piece the menu points at. */
    @Inject(method = SUBMIT, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"),
            require = 0, expect = 1)
    private void zentaza$layersDrawn(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo callback) {
        AvatarRenderer renderer = (AvatarRenderer) (Object) this;
        WorldArmor.layersDrawn(state, renderer, renderer.getModel(), poseStack, collector);
    }

    /** Back at the feet: the pedestal's drops around them; then the draw's pose and dressing end. */
    @Inject(method = SUBMIT, at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$drawEnds(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo callback) {
        WorldArmor.drawDrops(ImmersiveMode.session(), state, poseStack, collector, state.lightCoords);
        WorldPose.drawn();
        WorldLook.drawEnds();
        if (zentaza$local(state)) {
            ((PlayerLightPose) (Object) poseStack.last()).zentaza$faceLight(null);
        }
    }
}
