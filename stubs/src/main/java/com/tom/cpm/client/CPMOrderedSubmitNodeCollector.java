// Stand-in for the Customizable Player Models (CPM) mod's com.tom.cpm.client.CPMOrderedSubmitNodeCollector:
// wraps a submit collector so that CPM draws the bound model. A renderer: the stand-in passes every
// submission on to the wrapped collector unchanged.
package com.tom.cpm.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public class CPMOrderedSubmitNodeCollector implements OrderedSubmitNodeCollector {
    private final OrderedSubmitNodeCollector wrapped;

    public CPMOrderedSubmitNodeCollector(OrderedSubmitNodeCollector wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int light,
            int overlay, int color, TextureAtlasSprite sprite, int outlineColor) {
        wrapped.submitModel(model, state, poseStack, renderType, light, overlay, color, sprite, outlineColor);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay) {
        wrapped.submitModelPart(part, poseStack, renderType, light, overlay);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext context, int light, int overlay, int outlineColor,
            int[] tints, List<BakedQuad> quads, RenderType renderType) {
        wrapped.submitItem(poseStack, context, light, overlay, outlineColor, tints, quads, renderType);
    }

    @Override
    public void submitBlock(PoseStack poseStack, BlockState state, int light, int overlay, int outlineColor) {
        wrapped.submitBlock(poseStack, state, light, overlay, outlineColor);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
            SubmitNodeCollector.CustomGeometryRenderer renderer) {
        wrapped.submitCustomGeometry(poseStack, renderType, renderer);
    }
}
