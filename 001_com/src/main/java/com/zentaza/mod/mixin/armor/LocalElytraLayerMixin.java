package com.zentaza.mod.mixin.armor;

import net.minecraft.client.renderer.entity.layers.WingsLayer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marks elytra rendering as pure local vanilla rendering. Nothing is redirected or injected.
 */
@Mixin(WingsLayer.class)
public abstract class LocalElytraLayerMixin {
}
