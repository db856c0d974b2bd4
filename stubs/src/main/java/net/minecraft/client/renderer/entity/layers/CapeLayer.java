// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.CapeLayer: the layer drawing a
// player's cape (the stand-in draws nothing).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
    }
}
