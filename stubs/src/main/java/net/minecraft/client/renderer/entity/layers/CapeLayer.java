// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.CapeLayer: the layer drawing a
// player's cape: the cape model, posed from the state, submitted with the cape's texture.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Items;

public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Stand-in only: what mods' mixins inject into submit and wearsWings (set by the test weave): at
     * submit's head (true cancels the draw), at wearsWings' return (given its answer), and once the cape
     * model is posed (given the layer's cape model).
     */
    public static volatile Predicate<AvatarRenderState> submitHead = state -> false;
    public static volatile BiPredicate<AvatarRenderState, Boolean> wearsWingsReturn = (state, wears) -> wears;
    public static volatile CapePosed capePosed = (model, state) -> { };

    public interface CapePosed {
        void run(HumanoidModel<AvatarRenderState> model, AvatarRenderState state);
    }

    private final HumanoidModel<AvatarRenderState> model = new PlayerCapeModel(PlayerCapeModel.bake());

    public CapeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    /** The cape the state shows, unless wings take its place. */
    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        if (submitHead.test(state) || !state.showCape || state.capeTexture == null || wearsWings(state)) {
            return;
        }
        model.setupAnim(state);
        capePosed.run(model, state);
        collector.submitModel(model, state, poseStack, RenderTypes.entityCutoutNoCull(state.capeTexture), light,
                OverlayTexture.NO_OVERLAY, -1, null, 0);
    }

    /** Whether the chest holds wings. */
    private boolean wearsWings(AvatarRenderState state) {
        return wearsWingsReturn.test(state, state.chestEquipment.is(Items.ELYTRA));
    }
}
