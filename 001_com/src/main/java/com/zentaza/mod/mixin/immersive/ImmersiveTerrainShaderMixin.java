package com.zentaza.mod.mixin.immersive;

import com.google.common.collect.ImmutableMap;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.zentaza.mod.client.immersive.ModernApertureShader;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Rewrites shader sources as they are loaded: the aperture section shaders
 * get the fragment test spliced in, and terrain and block-material shaders
 * are wrapped with the aperture code.
 */
@Mixin(ShaderManager.class)
public abstract class ImmersiveTerrainShaderMixin {
    /**
     * Changes the value passed to ImmutableMap.Builder.put in loadShader, where index 1 is the
     * shader source. remap = false because the target is a Guava method.
     */
    @ModifyArgs(method = "loadShader",
            at = @At(value = "INVOKE",
                    target = "Lcom/google/common/collect/ImmutableMap$Builder;put("
                            + "Ljava/lang/Object;Ljava/lang/Object;)"
                            + "Lcom/google/common/collect/ImmutableMap$Builder;",
                    remap = false),
            require = 0, expect = 1, allow = 1)
    private static void zentaza$wrapTerrainShader(final Args arguments, final Identifier location,
                                                    final Resource resource, final ShaderType type,
                                                    final ImmutableMap.Builder<?, ?> readers) {
        final String key = location.toString();
        // Matches only these two exact locations.
        if (key.equals("zentaza:shaders/core/aperture_section_gl.fsh")
                || key.equals("zentaza:shaders/core/aperture_section_gpu.fsh")) {
            final String source = arguments.get(1);
            // Swaps the marker line for the fragment test. If the marker is absent, the source
            // passes through unchanged.
            arguments.set(1, source.replace("#define ZENTAZA_APERTURE_FUNCTIONS",
                    ModernApertureShader.fragmentTest()));
            return;
        }
        // Always true here. It is passed to both wrap calls below.
        final boolean markerWorkaround = true;
        if (key.equals("minecraft:shaders/core/terrain.vsh")
                || key.equals("minecraft:shaders/core/terrain.fsh")
                || key.equals("sodium:shaders/blocks/block_layer_opaque.vsh")
                || key.equals("sodium:shaders/blocks/block_layer_opaque.fsh")) {
            // The vertex flag tells wrap whether it is handling the .vsh or the .fsh source.
            arguments.set(1, ModernApertureShader.wrap(arguments.get(1),
                    type == ShaderType.VERTEX, markerWorkaround));
            return;
        }
        // Other vanilla core shaders are wrapped only when they are block materials.
        if (!key.startsWith("minecraft:shaders/core/") || !(key.endsWith(".vsh") || key.endsWith(".fsh"))) {
            return;
        }
        // Drops the prefix and the four-character extension. For example,
        // "minecraft:shaders/core/terrain.fsh" becomes "core/terrain".
        final String material = key.substring("minecraft:shaders/".length(), key.length() - 4);
        if (ModernApertureShader.isBlockMaterial(material)) {
            arguments.set(1, ModernApertureShader.wrapBlockMaterial(arguments.get(1),
                    type == ShaderType.VERTEX, markerWorkaround));
        }
    }
}
