/*
 * Catches the ImmutableMap.Builder.put call inside ShaderManager.loadShader and replaces the value
 * being put, which is the shader source. The replacement is whatever ModernApertureShader.loaded
 * returns for that shader's location, text and stage. The key is left alone, so each shader is
 * still stored under its own location.
 */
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
     * The handler also takes loadShader's own arguments, so the put can be matched to the shader
     * being loaded.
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
        // Only argument 1 changes; the location is passed as its string form and the stage as a
        // vertex flag, so loaded treats every non-vertex shader alike.
        arguments.set(1, ModernApertureShader.loaded(location.toString(), arguments.get(1),
                type == ShaderType.VERTEX));
    }
}
