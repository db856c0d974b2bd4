/*
 * Catches each cursor move on the game window and lets ImmersiveMode rewrite the position in
 * place. When the position changes, onMove is replayed with the new coordinates and the original
 * call is cancelled. A guard flag stops the replayed call from being caught again.
 */
package com.zentaza.mod.mixin.immersive;

import com.zentaza.mod.client.immersive.ImmersiveMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects cursor motion to the position the immersive mode maps it to.
 */
@Mixin(MouseHandler.class)
public abstract class ImmersiveMouseMixin {
    /**
     * True only during the replayed onMove, so the reentrant call goes straight to vanilla.
     */
    @Unique private boolean zentaza$pointing;
    @Shadow private MouseButtonInfo activeButton;

    @Shadow public abstract void onMove(long window, double xpos, double ypos,
                                        double horizontal, double vertical);

    /**
     * When the immersive mode moves the cursor, replays the motion at the
     * mapped position and cancels the original one.
     */
    @Inject(method = "onMove(JDDDD)V", at = @At("HEAD"), cancellable = true,
            require = 0, expect = 1, allow = 1)
    private void zentaza$pointAtFloatingScreen(
            final long window, final double xpos, final double ypos,
            final double horizontal, final double vertical, final CallbackInfo callback) {
        // Moves reported for any other window are left alone.
        if (zentaza$pointing || window != Minecraft.getInstance().getWindow().handle()) {
            return;
        }
        final double[] position = {xpos, ypos};
        // The two-element array is an out parameter: cursorMoved may overwrite either coordinate.
        ImmersiveMode.cursorMoved(position, activeButton != null);
        // Unchanged coordinates mean vanilla handles the event itself.
        if (position[0] == xpos && position[1] == ypos) {
            return;
        }
        zentaza$pointing = true;
        try {
            onMove(window, position[0], position[1], horizontal, vertical);
        } finally {
            // Reset in finally, so an exception in the replay cannot leave interception switched
            // off.
            zentaza$pointing = false;
        }
        callback.cancel();
    }
}
