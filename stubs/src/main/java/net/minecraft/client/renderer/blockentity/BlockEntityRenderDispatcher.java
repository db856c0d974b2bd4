// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: draws a
// block entity through the renderer for its block, at the level's light there. The stand-in's one block
// entity is the chest's, whose renderer draws its model with the solid entity material: drawing sets that
// material's pipeline on the pass, and what was drawn is kept.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.function.ToIntBiFunction;
import java.util.function.UnaryOperator;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderDispatcher {
    /**
     * Stand-in only: what mods' mixins inject (set by the test weave): into the packed light a block
     * entity is drawn at, given its place; into the pipeline its material draws with.
     */
    public static volatile ToIntBiFunction<BlockPos, Integer> lightCoords = (pos, light) -> light;
    public static volatile UnaryOperator<RenderPipeline> materialPipeline = pipeline -> pipeline;

    /** Stand-in only: a block entity drawn: its place and block, and the pipeline and packed light it was drawn with. */
    public record Drawn(BlockPos pos, BlockState state, RenderPipeline pipeline, int light) {
    }

    /** Draws the block entity at the place into the level's pass. */
    public Drawn render(Level level, BlockPos pos, RenderPass pass) {
        int light = lightCoords.applyAsInt(pos, LevelRenderer.getLightCoords(level, pos));
        RenderPipeline pipeline = materialPipeline.apply(RenderPipelines.ENTITY_SOLID);
        pass.setPipeline(RenderSystem.getCompiledPipelineNullable(pipeline));
        return new Drawn(pos, level.getBlockState(pos), pipeline, light);
    }
}
