/*
 * Two hooks into terrain chunk rendering serve ModernAperture's opening. After renderGroup
 * finishes the opaque group, ApertureSectionDraw draws its sections with the same render pass.
 * Inside renderLayers, each call to render gets ModernAperture's variants in place of its direct
 * and indirect pipeline arguments, and the pass is bound to the aperture. The swap and the binding
 * happen only while ModernAperture.opening() is non-null.
 */
package com.zentaza.mod.mixin.immersive;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.zentaza.mod.client.immersive.ApertureSectionDraw;
import com.zentaza.mod.client.immersive.ModernAperture;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Draws the aperture sections after the opaque terrain group and swaps the
 * terrain pipelines for their aperture variants while an opening is active.
 */
@Mixin(ChunkSectionsToRender.class)
public abstract class ImmersiveTerrainChunksMixin {
    @Inject(method = "renderGroup", at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$drawSections(final ChunkSectionLayerGroup group,
                                        final RenderPass renderPass,
                                        final GpuSampler gpuSampler,
                                        final GpuTextureView lightmap,
                                        final boolean renderIndirect,
                                        final CallbackInfo callback) {
        // Only the opaque group triggers the section draw; the other groups return without it.
        if (group == ChunkSectionLayerGroup.OPAQUE) {
            // Reuses vanilla's render pass, so the sections draw with its sampler and targets
            // still set.
            ApertureSectionDraw.draw(renderPass);
        }
    }

    @ModifyArgs(method = "renderLayers",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;"
                            + "render(Lnet/minecraft/client/renderer/chunk/ChunkSectionLayer;"
                            + "Lcom/mojang/renderpearl/api/commands/RenderPass;"
                            + "Lcom/mojang/renderpearl/api/buffers/GpuBuffer;"
                            + "Lcom/mojang/renderpearl/api/pipeline/IndexType;"
                            + "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;"
                            + "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)V"),
            require = 0, expect = 1, allow = 1)
    private void zentaza$openTerrain(final Args arguments) {
        // Replace the two pipeline arguments; a null one falls back to the layer's own pipeline.
        if (ModernAperture.opening() == null) {
            // With no opening, the arguments stay as vanilla passed them and nothing is bound.
            return;
        }
        // Indices follow the target's signature: 0 is the layer, 1 the render pass, 4 the direct
        // pipeline and 5 the indirect one; 2 and 3, the buffer and index type, are untouched.
        final ChunkSectionLayer layer = (ChunkSectionLayer) arguments.get(0);
        final RenderPass renderPass = (RenderPass) arguments.get(1);
        final RenderPipeline direct = (RenderPipeline) arguments.get(4);
        final RenderPipeline indirect = (RenderPipeline) arguments.get(5);
        // pipeline(false) supplies the direct default and pipeline(true) the indirect one,
        // matching slots 4 and 5.
        arguments.set(4, ModernAperture.variant(
                direct != null ? direct : layer.pipeline(false)));
        arguments.set(5, ModernAperture.variant(
                indirect != null ? indirect : layer.pipeline(true)));
        // Bound on each render call during the opening, after the pipelines are chosen and before
        // the modified call draws.
        ModernAperture.bind(renderPass);
    }
}
