package com.zentaza.mod.mixin.armor;

import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marks worn-armour rendering as pure local vanilla rendering. Nothing is redirected or injected.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class LocalArmorLayerMixin {
}
