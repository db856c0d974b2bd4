// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeStorage: the collector a level
// frame's draws are submitted to; the stand-in draws nothing, it keeps what was submitted.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /** Stand-in only: one draw: what is drawn (a model, part, item's display context, block or custom geometry), for which render state, how, where. */
    public record Submitted(Object drawn, Object state, RenderType renderType, Matrix4f pose) {
    }

    /** Stand-in only: the draws submitted, in order. */
    public final List<Submitted> submitted = new ArrayList<>();

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int light,
            int overlay, int color, TextureAtlasSprite sprite, int outlineColor) {
        submitted.add(new Submitted(model, state, renderType, new Matrix4f(poseStack.last().pose())));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay) {
        submitted.add(new Submitted(part, null, renderType, new Matrix4f(poseStack.last().pose())));
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext context, int light, int overlay, int outlineColor,
            int[] tints, List<BakedQuad> quads, RenderType renderType) {
        submitted.add(new Submitted(context, null, renderType, new Matrix4f(poseStack.last().pose())));
    }

    @Override
    public void submitBlock(PoseStack poseStack, BlockState state, int light, int overlay, int outlineColor) {
        submitted.add(new Submitted(state, null, null, new Matrix4f(poseStack.last().pose())));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        submitted.add(new Submitted(renderer, null, renderType, new Matrix4f(poseStack.last().pose())));
    }
}
