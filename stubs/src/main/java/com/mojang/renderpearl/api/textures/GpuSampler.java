// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.GpuSampler: how a texture is sampled.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
