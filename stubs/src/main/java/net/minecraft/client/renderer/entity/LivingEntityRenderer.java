// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: a model and the
// layers drawn over it: the model is posed from the state and submitted, then each layer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    /** Which way the body faces. */
    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.getViewYRot(partialTick);
        state.yRot = 0F;
    }

    /**
     * Stand-in only: what mods' mixins inject into submit (set by the test weave): at its head (the pose
     * stack at the feet), before the model is posed (in model space), once it is posed, after the layers
     * and at its return (at the feet again).
     */
    public interface SubmitHook {
        void run(LivingEntityRenderer<?, ?, ?> renderer, LivingEntityRenderState state, PoseStack poseStack,
                SubmitNodeCollector collector, CameraRenderState camera);
    }

    public static volatile SubmitHook submitHead = (renderer, state, poseStack, collector, camera) -> { };
    public static volatile SubmitHook modelTurned = (renderer, state, poseStack, collector, camera) -> { };
    public static volatile SubmitHook modelPosed = (renderer, state, poseStack, collector, camera) -> { };
    public static volatile SubmitHook layersSubmitted = (renderer, state, poseStack, collector, camera) -> { };
    public static volatile SubmitHook submitReturn = (renderer, state, poseStack, collector, camera) -> { };

    /** Turned to the body, in model space (y down, feet at 1.501): the posed model, then the layers. */
    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        submitHead.run(this, state, poseStack, collector, camera);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180F - state.bodyRot));
        poseStack.scale(-1F, -1F, 1F);
        poseStack.translate(0F, -1.501F, 0F);
        modelTurned.run(this, state, poseStack, collector, camera);
        model.setupAnim(state);
        modelPosed.run(this, state, poseStack, collector, camera);
        collector.submitModel(model, state, poseStack, model.renderType(getTextureLocation(state)), state.lightCoords,
                OverlayTexture.NO_OVERLAY, -1, null, 0);
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        layersSubmitted.run(this, state, poseStack, collector, camera);
        poseStack.popPose();
        submitReturn.run(this, state, poseStack, collector, camera);
    }
}
