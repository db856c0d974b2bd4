package com.zentaza.mod.mixin.immersive;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty accessor interface on EntityRenderer that declares no accessors.
 */
@Mixin(EntityRenderer.class)
public interface ImmersiveRenderStateAccessor {
}
