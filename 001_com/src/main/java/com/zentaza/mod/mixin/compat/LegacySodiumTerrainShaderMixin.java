package com.zentaza.mod.mixin.compat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Intentional no-op mixin against the older Sodium {@code GlShader}; it adds nothing to the target.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.gl.shader.GlShader", remap = false)
public abstract class LegacySodiumTerrainShaderMixin {
}
