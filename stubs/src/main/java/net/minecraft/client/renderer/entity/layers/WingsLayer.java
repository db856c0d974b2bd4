// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.WingsLayer: the layer drawing
// elytra wings: the wings model, behind the body, with the wearer's elytra texture or the game's.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

public class WingsLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    private static final Identifier WINGS = Identifier.withDefaultNamespace("textures/entity/equipment/wings/elytra.png");

    /**
     * Stand-in only: what mods' mixins inject into submit and elytraTexture (set by the test weave): at
     * submit's head (true cancels the draw), at elytraTexture's return (given its answer), and once the
     * pose is pushed for the wings (given the layer).
     */
    public static volatile Predicate<HumanoidRenderState> submitHead = state -> false;
    public static volatile BiFunction<HumanoidRenderState, Identifier, Identifier> elytraTextureReturn = (state, texture) -> texture;
    public static volatile Pushed pushed = (layer, state, poseStack) -> { };

    public interface Pushed {
        void run(WingsLayer<?, ?> layer, HumanoidRenderState state, PoseStack poseStack);
    }

    private final ElytraModel model = new ElytraModel();

    public WingsLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        if (submitHead.test(state)) {
            return;
        }
        Identifier texture = elytraTexture(state);
        if (texture == null) {
            return;
        }
        poseStack.pushPose();
        pushed.run(this, state, poseStack);
        poseStack.translate(0F, 0F, 0.125F);
        model.setupAnim(state);
        collector.submitModel(model, state, poseStack, RenderTypes.entityCutoutNoCull(texture), light, OverlayTexture.NO_OVERLAY, -1, null, 0);
        poseStack.popPose();
    }

    /** The texture of the wings worn: the wearer's own elytra texture, else the game's; null without an elytra. */
    private Identifier elytraTexture(S state) {
        Identifier texture = !state.chestEquipment.is(Items.ELYTRA) ? null
                : state instanceof AvatarRenderState avatar && avatar.elytraTexture != null ? avatar.elytraTexture : WINGS;
        return elytraTextureReturn.apply(state, texture);
    }
}
