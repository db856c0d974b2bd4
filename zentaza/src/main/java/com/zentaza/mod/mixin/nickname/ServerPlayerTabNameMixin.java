/*
 * Lets NicknameDisplay choose the player's tab-list name after getTabListDisplayName has computed
 * its own result.
 */
package com.zentaza.mod.mixin.nickname;

import com.zentaza.mod.runtime.NicknameDisplay;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Put the nickname in the tab list, leaving the returned name alone when there is nothing to change.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerTabNameMixin {

    @Inject(
            method = "getTabListDisplayName",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            expect = 1
    )
    private void zentaza$tabListNickname(CallbackInfoReturnable<Component> callback) {
        Component current = callback.getReturnValue();
        // The double cast through Object turns the mixin instance into the ServerPlayer it is
        // applied to.
        Component name = NicknameDisplay.tabListName((ServerPlayer) (Object) this, current);
        // This compares references, so the vanilla result, null included, stays in place whenever
        // tabListName hands back that same object.
        if (name != current) {
            callback.setReturnValue(name);
        }
    }
}
