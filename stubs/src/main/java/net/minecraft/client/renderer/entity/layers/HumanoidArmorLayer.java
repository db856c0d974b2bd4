// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: the layer drawing the worn armour:
// each worn piece as the renderer's model parts it covers (the stand-in has no armour models or textures).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    private static final RenderType ARMOUR = RenderTypes.entityCutoutNoCull(
            Identifier.withDefaultNamespace("textures/entity/equipment/humanoid/armor.png"));
    private final LivingEntityRenderer<?, S, M> renderer;

    public HumanoidArmorLayer(LivingEntityRenderer<?, S, M> renderer) {
        this.renderer = renderer;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        M model = renderer.getModel();
        piece(state.headEquipment, poseStack, collector, light, model.head);
        // An elytra is the wings layer's to draw.
        piece(state.chestEquipment.is(Items.ELYTRA) ? ItemStack.EMPTY : state.chestEquipment, poseStack, collector, light,
                model.body, model.rightArm, model.leftArm);
        piece(state.legsEquipment, poseStack, collector, light, model.body, model.rightLeg, model.leftLeg);
        piece(state.feetEquipment, poseStack, collector, light, model.rightLeg, model.leftLeg);
    }

    private static void piece(ItemStack worn, PoseStack poseStack, SubmitNodeCollector collector, int light, ModelPart... parts) {
        if (worn.isEmpty()) return;
        for (ModelPart part : parts) collector.submitModelPart(part, poseStack, ARMOUR, light, OverlayTexture.NO_OVERLAY);
    }
}
