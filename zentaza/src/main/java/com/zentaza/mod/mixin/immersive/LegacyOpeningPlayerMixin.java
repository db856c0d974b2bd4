/*
 * Declares an empty mixin on LivingEntityRenderer, at priority 2100, with no members or
 * injections.
 */
package com.zentaza.mod.mixin.immersive;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = LivingEntityRenderer.class, priority = 2100)
public abstract class LegacyOpeningPlayerMixin {
}
