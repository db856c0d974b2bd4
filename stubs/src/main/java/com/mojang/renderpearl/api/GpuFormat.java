// Stand-in for Minecraft's com.mojang.renderpearl.api.GpuFormat: texel formats of GPU textures.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM, D32_FLOAT
}
