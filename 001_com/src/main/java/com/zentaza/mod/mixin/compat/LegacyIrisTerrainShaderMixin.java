package com.zentaza.mod.mixin.compat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Intentional no-op mixin against Iris's {@code ShaderCreator}; it adds nothing to the target.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator", remap = false)
public abstract class LegacyIrisTerrainShaderMixin {
}
