package com.zentaza.mod.mixin.compat;

import com.zentaza.mod.client.immersive.compat.ChunkApertureGl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Wraps the older Sodium's terrain fragment source with the chunk-aperture code as its shader is
 * made.
 *
 * <p>Pseudo-mixin against the older Sodium {@code GlShader}, whose constructor takes the stage, the
 * shader's name and its source: when that Sodium is absent the target is absent, no-op.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.gl.shader.GlShader", remap = false)
public abstract class LegacySodiumTerrainShaderMixin {
    /** The String parameter of the constructor, the source, just before it is handed to GL. */
    @ModifyVariable(method = "<init>",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL20C;glShaderSource(ILjava/lang/CharSequence;)V"),
            argsOnly = true, require = 0, expect = 1, allow = 1)
    private String zentaza$terrainSource(String src, @Coerce Object type, @Coerce Object name) {
        // The block-layer fragment shader is named by its file, e.g. sodium:blocks/block_layer_opaque.fsh.
        return ChunkApertureGl.wrapsSodium(String.valueOf(name)) ? ChunkApertureGl.wrap(src) : src;
    }
}
