// Stand-in for Minecraft's net.minecraft.client.renderer.OrderedSubmitNodeCollector: takes what is to
// be drawn (models, parts, items, blocks, custom geometry).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The stub declares only five kinds of draw, while the game's collector also takes shadows, name
 * tags and text.
 */
public interface OrderedSubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int light,
            int overlay, int color, TextureAtlasSprite sprite, int outlineColor);

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay);

    void submitItem(PoseStack poseStack, ItemDisplayContext context, int light, int overlay, int outlineColor,
            int[] tints, List<BakedQuad> quads, RenderType renderType);

    void submitBlock(PoseStack poseStack, BlockState state, int light, int overlay, int outlineColor);

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
            SubmitNodeCollector.CustomGeometryRenderer renderer);
}
