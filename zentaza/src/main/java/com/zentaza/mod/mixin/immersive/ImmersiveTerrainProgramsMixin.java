/*
 * Replaces the list that RenderPipelines.optionalPipelines returns with the result of
 * ModernAperture.withTerrainVariants on it, so the aperture variants join the optional pipelines.
 */
package com.zentaza.mod.mixin.immersive;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.zentaza.mod.client.immersive.ModernAperture;

import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the terrain aperture variants to the optional pipelines.
 */
@Mixin(RenderPipelines.class)
public abstract class ImmersiveTerrainProgramsMixin {
    @Inject(method = "optionalPipelines", at = @At("RETURN"), cancellable = true, require = 0,
            expect = 1)
    private static void zentaza$precompileApertures(
            final CallbackInfoReturnable<List<RenderPipeline>> callback) {
        // The vanilla list is the input and whatever withTerrainVariants returns becomes the
        // result, so that method decides whether the originals stay.
        callback.setReturnValue(ModernAperture.withTerrainVariants(callback.getReturnValue()));
    }
}
