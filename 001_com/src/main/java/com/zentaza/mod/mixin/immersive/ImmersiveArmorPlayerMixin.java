package com.zentaza.mod.mixin.immersive;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Targets AvatarRenderer but declares no fields, shadows or injections.
 */
@Mixin(AvatarRenderer.class)
public abstract class ImmersiveArmorPlayerMixin {
}
