/*
 * Declares an empty mixin on EntityRenderDispatcher that adds no members or injections.
 */
package com.zentaza.mod.mixin.immersive;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityRenderDispatcher.class)
public abstract class LegacyOpeningShadowMixin {
}
