// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionsToRender: the terrain
// sections of a frame, drawn group by group, layer by layer, each layer with its pipelines. The
// stand-in's world has no section geometry, so a layer sets its (direct) pipeline and draws nothing;
// the pipeline each layer was drawn with is kept, and the draws others made into the groups' passes.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ChunkSectionsToRender {
    /**
     * Stand-in only: what mods' mixins inject (set by the test weave): at renderGroup's return, given
     * the group and the pass; and into the arguments renderLayers passes to render, given them as
     * an array (layer, pass, buffer, index type, direct pipeline, indirect pipeline) to change in place.
     */
    public static volatile BiConsumer<ChunkSectionLayerGroup, RenderPass> renderGroupReturn = (group, pass) -> { };
    public static volatile Consumer<Object[]> renderArguments = arguments -> { };

    /** Stand-in only: the (direct) pipeline each layer was drawn with, and the draws made into the groups' passes. */
    public final Map<ChunkSectionLayer, RenderPipeline> drawn = new LinkedHashMap<>();
    public int passDraws;

    public void renderGroup(ChunkSectionLayerGroup group, RenderPass renderPass, GpuSampler gpuSampler,
            GpuTextureView lightmap, boolean renderIndirect) {
        renderLayers(group, renderPass);
        renderGroupReturn.accept(group, renderPass);
        passDraws += renderPass.draws();
    }

    private void renderLayers(ChunkSectionLayerGroup group, RenderPass renderPass) {
        List<ChunkSectionLayer> layers = switch (group) {
            case OPAQUE -> List.of(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT);
            case TRANSLUCENT -> List.of(ChunkSectionLayer.TRANSLUCENT);
            case TRIPWIRE -> List.of();
        };
        for (ChunkSectionLayer layer : layers) {
            Object[] arguments = {layer, renderPass, null, IndexType.INT, layer.pipeline(false), layer.pipeline(true)};
            renderArguments.accept(arguments);
            render((ChunkSectionLayer) arguments[0], (RenderPass) arguments[1], (GpuBuffer) arguments[2], (IndexType) arguments[3],
                    (RenderPipeline) arguments[4], (RenderPipeline) arguments[5]);
        }
    }

    private void render(ChunkSectionLayer layer, RenderPass renderPass, GpuBuffer buffer, IndexType indexType,
            RenderPipeline direct, RenderPipeline indirect) {
        renderPass.setPipeline(RenderSystem.getCompiledPipelineNullable(direct));
        drawn.put(layer, direct);
    }
}
