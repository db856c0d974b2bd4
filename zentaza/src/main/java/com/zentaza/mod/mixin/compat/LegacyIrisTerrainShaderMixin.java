package com.zentaza.mod.mixin.compat;

import com.zentaza.mod.client.immersive.compat.ChunkApertureGl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Wraps the terrain fragment sources of Iris's Sodium programs, under the names older Iris gave
 * them, with the chunk-aperture code.
 *
 * <p>Pseudo-mixin against Iris's {@code ShaderCreator}, beside {@code IrisTerrainShaderMixin}, which
 * takes the names of the current Iris ({@link ChunkApertureGl#irisOccluder}); the two name sets
 * don't meet. When Iris is absent the target is absent, no-op.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator", remap = false)
public abstract class LegacyIrisTerrainShaderMixin {
    /** The second String parameter, the source; the first is the program name. */
    @ModifyVariable(method = "createShader(Ljava/lang/String;Lnet/irisshaders/iris/gl/shader/ShaderType;Ljava/lang/String;)I", at = @At("HEAD"), argsOnly = true, ordinal = 1, require = 0, expect = 1, allow = 1)
    private static String zentaza$legacyTerrainSource(String src, String name, @Coerce Object type) {
        // Iris's Sodium terrain programs, and a shader pack's own gbuffer programs for them.
        if ((ChunkApertureGl.sodiumTerrain(name) || ChunkApertureGl.legacyPackTerrain(name))
                && type instanceof Enum<?> stage && stage.name().equals("FRAGMENT")) {
            return ChunkApertureGl.wrap(src);
        }
        return src;
    }
}
