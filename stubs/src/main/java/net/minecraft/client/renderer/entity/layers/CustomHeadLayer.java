// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.CustomHeadLayer: the layer drawing a worn head or skull
// (the stand-in draws nothing).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class CustomHeadLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    /** Stand-in only: what mods' mixins inject at submit's head (set by the test weave); true cancels the draw. */
    public static volatile Predicate<HumanoidRenderState> submitHead = state -> false;

    public CustomHeadLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        submitHead.test(state); // the stand-in draws nothing, cancelled or not
    }
}
