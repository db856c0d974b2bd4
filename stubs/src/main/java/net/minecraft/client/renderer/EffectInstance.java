// Stand-in for Minecraft's net.minecraft.client.renderer.EffectInstance (older, decompiled names): a
// post-processing shader and its uniforms.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.HashMap;
import java.util.Map;

public class EffectInstance {
    private final Map<String, Uniform> uniforms = new HashMap<>();

    /** safeGetUniform */
    public Uniform m_108960_(String name) {
        return uniforms.computeIfAbsent(name, n -> new Uniform());
    }
}
