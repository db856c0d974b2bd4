/*
 * Intercepts JourneyMap's player-skin location lookup before its body runs. When Quick Skin has a
 * face location for the profile's id, that location is returned and JourneyMap's own lookup is
 * cancelled; in every other case JourneyMap runs as before.
 */
package com.zentaza.mod.mixin.compat;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.client.compat.JourneyMapPlayerFaces;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Short-circuits JourneyMap's player-skin location lookup to Quick Skin's face location when one exists. */
@Pseudo
@Mixin(targets = "journeymap.client.texture.TextureCache", remap = false)
public abstract class JourneyMapTextureCacheMixin {
    @Inject(method = "getPlayerSkinLocation", at = @At("HEAD"), cancellable = true, require = 0, expect = 1, allow = 1, remap = false)
    private static void zentaza$zentaZaFaceLocation(GameProfile profile, CallbackInfoReturnable<Identifier> cir) {
        // Without a profile there is no id, so JourneyMap's lookup is left to run.
        if (profile == null) return;
        Identifier location = JourneyMapPlayerFaces.faceLocation(profile.id());
        // A null location means Quick Skin has no face for this player, so nothing is overridden.
        if (location != null) cir.setReturnValue(location);
    }
}
