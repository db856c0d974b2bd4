/*
 * On return from each RenderPipeline.Builder.build, passes the new pipeline and the builder that
 * made it to ModernAperture.register, so ModernAperture sees each pipeline together with its
 * builder.
 */
package com.zentaza.mod.mixin.immersive;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.zentaza.mod.client.immersive.ModernAperture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands every built pipeline and its builder to {@code ModernAperture}.
 */
@Mixin(RenderPipeline.Builder.class)
public abstract class ImmersiveTerrainPipelineMixin {
    @Inject(method = "build", at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$terrainVariant(final CallbackInfoReturnable<RenderPipeline> callback) {
        // Runs at return, so the pipeline is complete; the builder is this mixin's own instance,
        // cast.
        ModernAperture.register(callback.getReturnValue(), (RenderPipeline.Builder) (Object) this);
    }
}
