/*
 * After Lighting rebuilds a light buffer, the two light directions are copied to PlayerFaceLight.
 * This happens only for the level entry, so the face light follows the world's lighting.
 */
package com.zentaza.mod.mixin.immersive;

import com.mojang.blaze3d.platform.Lighting;
import com.zentaza.mod.client.immersive.light.PlayerFaceLight;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes the level light directions on to the player-face light.
 */
@Mixin(Lighting.class)
public abstract class ImmersiveLevelLightsMixin {
    @Inject(method = "updateBuffer", at = @At("RETURN"), require = 0, expect = 1)
    private void zentaza$copyLevelLights(final Lighting.Entry entry, final Vector3fc diff0,
                                           final Vector3fc diff1, final CallbackInfo callback) {
        // Other entries, such as the ITEMS_3D setup used for the floating picture, would otherwise
        // overwrite the level directions.
        if (entry == Lighting.Entry.LEVEL) {
            PlayerFaceLight.levelLights(diff0, diff1);
        }
    }
}
