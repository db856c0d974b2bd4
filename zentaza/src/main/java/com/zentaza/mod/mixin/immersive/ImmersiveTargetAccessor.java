/*
 * Lets ImmersiveScreenMixin replace GameRenderer's mainRenderTarget; @Mutable lifts the field's
 * final modifier so the setter can write it.
 */
package com.zentaza.mod.mixin.immersive;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Swaps the game renderer's main render target.
 */
@Mixin(GameRenderer.class)
public interface ImmersiveTargetAccessor {
    @Mutable
    @Accessor("mainRenderTarget")
    void zentaza$setMainRenderTarget(RenderTarget target);
}
