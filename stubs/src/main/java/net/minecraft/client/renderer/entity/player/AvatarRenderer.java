// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.AvatarRenderer: the player
// renderer, wide or slim, with its armour, held-item, cape, head and wings layers.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;

public class AvatarRenderer extends LivingEntityRenderer<AbstractClientPlayer, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityModelSet models, boolean slim) {
        super(new PlayerModel(models.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim));
        addLayer(new HumanoidArmorLayer<>(this));
        addLayer(new ItemInHandLayer<>());
        addLayer(new CapeLayer());
        addLayer(new CustomHeadLayer<>());
        addLayer(new WingsLayer<>());
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    /** The player's skin: the default one for the account (the stand-in has no skin downloads). */
    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skinTexture;
    }

    @Override
    public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.id = player.getId();
        net.minecraft.resources.ResourceLocation skin = player.m_108560_();
        state.skinTexture = Identifier.fromNamespaceAndPath(skin.m_135827_(), skin.m_135815_());
        state.headEquipment = player.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = player.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = player.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = player.getItemBySlot(EquipmentSlot.FEET).copy();
    }
}
