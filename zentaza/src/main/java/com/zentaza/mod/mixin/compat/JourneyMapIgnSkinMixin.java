/*
 * Intercepts JourneyMap's face-texture lookup for a profile before its body runs. When Quick Skin
 * has a face texture for the profile's id, that texture is returned and JourneyMap's own lookup is
 * skipped; otherwise JourneyMap proceeds unchanged.
 */
package com.zentaza.mod.mixin.compat;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.client.compat.JourneyMapPlayerFaces;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers JourneyMap's IGN-skin face lookup with Quick Skin's face texture when one is available.
 */
@Pseudo
@Mixin(targets = "journeymap.client.texture.IgnSkin", remap = false)
public abstract class JourneyMapIgnSkinMixin {
    /**
     * With require = 0 a missing JourneyMap or getFace method leaves the mod loading normally.
     */
    @Inject(method = "getFace", at = @At("HEAD"), cancellable = true, require = 0, expect = 1, allow = 1, remap = false)
    private static void zentaza$zentaZaFace(GameProfile profile, CallbackInfoReturnable<DynamicTexture> cir) {
        // A null profile has no id to look up, so JourneyMap handles it itself.
        if (profile == null) return;
        DynamicTexture face = JourneyMapPlayerFaces.face(profile.id());
        // Setting the return value cancels getFace; a null face lets the original method run.
        if (face != null) cir.setReturnValue(face);
    }
}
