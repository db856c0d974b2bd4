// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture the
// texture manager holds; nothing is uploaded to a GPU.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }

    // A texture's view and sampler; the stand-in uploads nothing, so the view is of an empty texture.
    private final com.mojang.renderpearl.api.textures.GpuTextureView view = new com.mojang.renderpearl.api.textures.GpuTextureView(
            new com.mojang.renderpearl.api.textures.GpuTexture(getClass().getSimpleName(), com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, 0, 0));

    public com.mojang.renderpearl.api.textures.GpuTextureView getTextureView() {
        return view;
    }

    public com.mojang.renderpearl.api.textures.GpuSampler getSampler() {
        return new com.mojang.renderpearl.api.textures.GpuSampler(com.mojang.renderpearl.api.textures.FilterMode.NEAREST, false);
    }
}
