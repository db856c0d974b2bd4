package com.zentaza.mod.mixin.immersive;

import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin interface on RenderSystem that declares no accessors; remapping is off for it.
 */
@Mixin(value = RenderSystem.class, remap = false)
public interface ImmersiveLightDirectionsAccessor {
}
