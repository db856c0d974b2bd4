/*
 * Stamps the start of each runTick with Util.getNanos and passes it to ImmersiveMode.frameStarted.
 */
package com.zentaza.mod.mixin.immersive;

import com.zentaza.mod.client.immersive.ImmersiveMode;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the immersive mode when each {@code runTick} starts.
 */
@Mixin(Minecraft.class)
public abstract class ImmersiveMinecraftMixin {
    @Inject(method = "runTick(Z)V", at = @At("HEAD"), require = 0, expect = 1, allow = 1)
    private void zentaza$frameStarts(final boolean runLevel, final CallbackInfo callback) {
        // Taken at the head, before any tick or render work, so the time marks the whole frame's
        // start.
        ImmersiveMode.frameStarted(Util.getNanos());
    }
}
