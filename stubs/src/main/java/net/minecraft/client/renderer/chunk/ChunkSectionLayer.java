// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionLayer: a terrain layer and
// the pipelines it draws with, direct or indirect.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT;

    private final RenderPipeline direct = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/" + name().toLowerCase()));
    private final RenderPipeline indirect = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/" + name().toLowerCase() + "_indirect"));

    public RenderPipeline pipeline(boolean indirect) {
        return indirect ? this.indirect : direct;
    }
}
