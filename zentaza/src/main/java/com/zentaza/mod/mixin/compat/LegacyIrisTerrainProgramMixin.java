package com.zentaza.mod.mixin.compat;

import com.zentaza.mod.client.immersive.compat.ChunkApertureGl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets the chunk-aperture uniforms of an Iris program once it is bound, for the terrain sources
 * the shader mixins wrapped.
 *
 * <p>Pseudo-mixin against Iris's {@code ExtendedShader}: when Iris is absent the target is absent
 * and nothing applies. Each program keeps its own {@link ChunkApertureGl}, which looks its uniform
 * locations up once.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader", remap = false)
public abstract class LegacyIrisTerrainProgramMixin {
    @Unique private final ChunkApertureGl zentaza$aperture = new ChunkApertureGl();

    /** At apply's return the program is the bound one, so its uniforms can be set. */
    @Inject(method = "apply", at = @At("RETURN"), require = 0, expect = 1, allow = 1, remap = false)
    private void zentaza$bindAperture(CallbackInfo callback) {
        zentaza$aperture.bound();
    }
}
