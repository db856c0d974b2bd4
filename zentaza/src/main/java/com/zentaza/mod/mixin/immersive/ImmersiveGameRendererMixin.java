/*
 * At the head of each GameRenderer.update, this mixin starts an immersive frame with the partial
 * tick. It then lets ImmersiveMode move the mouse cursor by writing the mouse handler's private
 * position fields through ImmersiveMouseAccessor.
 */
package com.zentaza.mod.mixin.immersive;

import com.zentaza.mod.client.immersive.ImmersiveMode;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts each immersive frame and moves the mouse cursor to the position
 * the immersive mode asks for.
 */
@Mixin(GameRenderer.class)
public abstract class ImmersiveGameRendererMixin {
    @Inject(method = "update(Lnet/minecraft/client/DeltaTracker;)V", at = @At("HEAD"), require = 0, expect = 1, allow = 1)
    private void zentaza$beginImmersiveFrame(final DeltaTracker deltaTracker,
                                               final CallbackInfo callback) {
        zentaza$beginFrame(deltaTracker);
    }

    @Unique
    private static void zentaza$beginFrame(final DeltaTracker deltaTracker) {
        // The frame begins before the cursor is asked for, so the cursor comes from this frame's
        // state.
        ImmersiveMode.beginFrame(deltaTracker.getGameTimeDeltaPartialTick(true));
        final ImmersiveMouseAccessor mouse =
                (ImmersiveMouseAccessor) Minecraft.getInstance().mouseHandler;
        // Whether a mouse button is held is passed in; a null reply means the cursor stays where
        // it is.
        final double[] cursor =
                ImmersiveMode.cursor(mouse.zentaza$activeButton() != null);
        if (cursor != null) {
            // Writing the fields directly moves only the handler's recorded position and sends no
            // motion through onMove.
            mouse.zentaza$setXpos(cursor[0]);
            mouse.zentaza$setYpos(cursor[1]);
        }
    }
}
