// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.GpuTexture: a texture of a size and format.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public record GpuTexture(String label, GpuFormat format, int width, int height) {
}
