// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain (older, decompiled names): a
// chain of post-processing passes over a render target (drawing does nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final List<PostPass> passes = new ArrayList<>();

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
            ResourceLocation name) throws IOException {
    }

    /** resize */
    public void m_110025_(int width, int height) {
    }

    /** process */
    public void m_110023_(float partialTick) {
    }

    @Override
    public void close() {
        passes.clear();
    }
}
