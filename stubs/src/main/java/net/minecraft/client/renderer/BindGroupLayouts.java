// Stand-in for Minecraft's net.minecraft.client.renderer.BindGroupLayouts: the game's bind group layouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public final class BindGroupLayouts {
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder().withUniform("Sampler0", UniformType.TEXEL_BUFFER).build();

    private BindGroupLayouts() {
    }
}
