package com.zentaza.mod.mixin.compat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Intentional no-op mixin against Iris's {@code ExtendedShader}; it adds nothing to the target.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader", remap = false)
public abstract class LegacyIrisTerrainProgramMixin {
}
