// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionLayer: a terrain layer and
// the pipelines it draws with, direct or indirect, built with the terrain shaders as the game builds them.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT;

    private final RenderPipeline direct = terrain(name().toLowerCase());
    private final RenderPipeline indirect = terrain(name().toLowerCase() + "_indirect");

    private static RenderPipeline terrain(String name) {
        Identifier shader = Identifier.withDefaultNamespace("core/terrain");
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexShader(shader).withFragmentShader(shader).build();
    }

    public RenderPipeline pipeline(boolean indirect) {
        return indirect ? this.indirect : direct;
    }
}
