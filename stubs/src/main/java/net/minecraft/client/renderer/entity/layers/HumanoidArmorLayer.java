// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: the layer drawing the worn armour,
// piece by piece: each worn piece as the renderer's model parts it covers (the stand-in has no armour models or textures).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    private static final RenderType ARMOUR = RenderTypes.entityCutoutNoCull(
            Identifier.withDefaultNamespace("textures/entity/equipment/humanoid/armor.png"));

    /** Stand-in only: what mods' mixins inject at renderArmorPiece's head (set by the test weave); true cancels the piece. */
    public static volatile Predicate<EquipmentSlot> renderArmorPieceHead = slot -> false;

    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        renderArmorPiece(poseStack, collector, state.chestEquipment, EquipmentSlot.CHEST, light, state);
        renderArmorPiece(poseStack, collector, state.legsEquipment, EquipmentSlot.LEGS, light, state);
        renderArmorPiece(poseStack, collector, state.feetEquipment, EquipmentSlot.FEET, light, state);
        renderArmorPiece(poseStack, collector, state.headEquipment, EquipmentSlot.HEAD, light, state);
    }

    /** A worn piece, as the model parts it covers; an elytra is the wings layer's to draw. */
    private void renderArmorPiece(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack, EquipmentSlot slot, int light, S state) {
        if (renderArmorPieceHead.test(slot) || stack.isEmpty() || stack.is(Items.ELYTRA)) return;
        M model = getParentModel();
        List<ModelPart> parts = switch (slot) {
            case HEAD -> List.of(model.head);
            case CHEST -> List.of(model.body, model.rightArm, model.leftArm);
            case LEGS -> List.of(model.body, model.rightLeg, model.leftLeg);
            default -> List.of(model.rightLeg, model.leftLeg);
        };
        for (ModelPart part : parts) collector.submitModelPart(part, poseStack, ARMOUR, light, OverlayTexture.NO_OVERLAY);
    }
}
