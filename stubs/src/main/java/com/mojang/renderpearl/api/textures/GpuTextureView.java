// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.GpuTextureView: a view of a texture.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(GpuTexture texture) {
}
