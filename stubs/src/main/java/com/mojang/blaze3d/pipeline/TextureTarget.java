// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.TextureTarget: a render target of a given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    /**
     * Sets the size only; Minecraft's also creates the buffers.
     */
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    public TextureTarget(String label, int width, int height, com.mojang.renderpearl.api.GpuFormat color,
            com.mojang.renderpearl.api.GpuFormat depth) {
        super(depth != null);
        createBuffers(label, width, height, color, depth);
    }
}
