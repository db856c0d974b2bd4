package com.zentaza.mod.mixin.nickname;

import com.zentaza.mod.runtime.NicknameDisplay;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Put the nickname in the player's display name, on the server and on the client alike.
 */
@Mixin(Player.class)
public abstract class PlayerDisplayNameMixin {

    /**
     * At RETURN, so displayName sees the name vanilla built (team colours and all) and swaps it
     * only when it is the plain account name.
     */
    @Inject(
            method = "getDisplayName",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            expect = 1
    )
    private void zentaza$nicknameDisplayName(CallbackInfoReturnable<Component> callback) {
        Component current = callback.getReturnValue();
        Component name = NicknameDisplay.displayName((Player) (Object) this, current);
        // Same instance means there was no nickname to show, so vanilla's value stays.
        if (name != current) {
            callback.setReturnValue(name);
        }
    }
}
