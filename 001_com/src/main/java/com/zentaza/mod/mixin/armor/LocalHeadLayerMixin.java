package com.zentaza.mod.mixin.armor;

import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marks skull rendering as pure local vanilla rendering. Nothing is redirected or injected.
 */
@Mixin(CustomHeadLayer.class)
public abstract class LocalHeadLayerMixin {
}
