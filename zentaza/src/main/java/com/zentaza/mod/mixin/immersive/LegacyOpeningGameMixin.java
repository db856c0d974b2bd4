/*
 * Declares an empty mixin on GameRenderer that adds no members or injections.
 */
package com.zentaza.mod.mixin.immersive;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(GameRenderer.class)
public abstract class LegacyOpeningGameMixin {
}
