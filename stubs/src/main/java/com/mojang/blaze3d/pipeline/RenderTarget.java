// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget: an off-screen frame buffer of
// a size (drawing does nothing).
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;

    /**
     * The useDepth flag is ignored here, while Minecraft keeps it to decide whether the target
     * gets a depth buffer.
     */
    protected RenderTarget(boolean useDepth) {
    }

    /** destroyBuffers */
    public void m_83930_() {
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
    }

    /** clear */
    public void m_83954_(boolean onOsx) {
    }

    /** getColorTextureId */
    public int m_83975_() {
        // Always 0 in this stub, where Minecraft returns the GL name of the colour texture.
        return 0;
    }

    // The newer members: the size, and the colour and depth textures of that size.
    public int width;
    public int height;
    private com.mojang.renderpearl.api.textures.GpuTexture colorTexture;
    private com.mojang.renderpearl.api.textures.GpuTexture depthTexture;

    /** Stand-in only: makes the colour and depth textures at a size. */
    protected void createBuffers(String label, int width, int height, com.mojang.renderpearl.api.GpuFormat color,
            com.mojang.renderpearl.api.GpuFormat depth) {
        this.width = width;
        this.height = height;
        colorTexture = new com.mojang.renderpearl.api.textures.GpuTexture(label + " colour", color, width, height);
        depthTexture = depth == null ? null : new com.mojang.renderpearl.api.textures.GpuTexture(label + " depth", depth, width, height);
    }

    public void resize(int width, int height) {
        createBuffers(colorTexture == null ? "target" : colorTexture.label().replace(" colour", ""), width, height,
                colorTexture == null ? com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM : colorTexture.format(),
                depthTexture == null ? null : depthTexture.format());
    }

    public void destroyBuffers() {
        // Only drops the references here, where Minecraft closes both textures.
        colorTexture = null;
        depthTexture = null;
    }

    public com.mojang.renderpearl.api.textures.GpuTexture getColorTexture() {
        return colorTexture;
    }

    public com.mojang.renderpearl.api.textures.GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public com.mojang.renderpearl.api.textures.GpuTextureView getColorTextureView() {
        return colorTexture == null ? null : new com.mojang.renderpearl.api.textures.GpuTextureView(colorTexture);
    }

    public com.mojang.renderpearl.api.textures.GpuTextureView getDepthTextureView() {
        return depthTexture == null ? null : new com.mojang.renderpearl.api.textures.GpuTextureView(depthTexture);
    }
}
