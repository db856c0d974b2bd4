package com.zentaza.mod.mixin.fan;

import com.zentaza.mod.client.gui.fan.FavouritesFan;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the Favourites Fan owns the pointer, the mouse steers the fan and the camera stays still.
 */
@Mixin(MouseHandler.class)
public abstract class FavouritesFanMouseMixin {
    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;

    /**
     * Runs before the accumulated motion turns the player. The motion is raw window pixels, which
     * is what steer expects; it is used up here so nothing turns the camera with it.
     */
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true,
            require = 0, expect = 1, allow = 1)
    private void zentaza$steerFan(final CallbackInfo callback) {
        if (!FavouritesFan.capturesMouse()) {
            return;
        }
        FavouritesFan.steer(accumulatedDX, accumulatedDY);
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        callback.cancel();
    }
}
