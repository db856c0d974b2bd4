package com.zentaza.mod.mixin.compat;

import com.zentaza.mod.client.immersive.compat.ChunkApertureGl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Wraps Iris's runtime-compiled terrain fragment shader sources with the chunk-aperture code.
 *
 * <p>Pseudo-mixin against Iris's
 * {@code net.irisshaders.iris.pipeline.programs.ShaderCreator}: when Iris is absent the target
 * is absent, no-op. Depends on Iris's {@code createShader(String, ShaderType, String)} overload and
 * its terrain-program naming pattern ({@link ChunkApertureGl#irisOccluder}).
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator", remap = false)
public abstract class IrisTerrainShaderMixin {
    /**
     * With argsOnly, ordinal = 1 selects the second String parameter, the source. The first String
     * is the program name.
     */
    @ModifyVariable(method = "createShader(Ljava/lang/String;Lnet/irisshaders/iris/gl/shader/ShaderType;Ljava/lang/String;)I", at = @At("HEAD"), argsOnly = true, ordinal = 1, require = 0, expect = 1, allow = 1)
    private static String zentaza$terrainSource(String src, String name, @Coerce Object type) {
        // Only fragment sources of programs accepted by irisOccluder are wrapped. The stage is
        // compared by enum constant name, so no Iris type is needed. Everything else returns
        // unchanged.
        if (ChunkApertureGl.irisOccluder(name) && type instanceof Enum<?> st && st.name().equals("FRAGMENT")) {
            return ChunkApertureGl.wrap(src);
        }
        return src;
    }
}
