// Stand-in for Minecraft's sampler cache (reached through RenderSystem.getSamplerCache()): one
// sampler per setting.
package com.mojang.renderpearl.api.textures;

public class SamplerCache {
    public GpuSampler getClampToEdge(FilterMode filter) {
        return new GpuSampler(filter, true);
    }
}
