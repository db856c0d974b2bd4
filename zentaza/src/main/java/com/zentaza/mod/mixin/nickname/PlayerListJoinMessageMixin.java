package com.zentaza.mod.mixin.nickname;

import com.zentaza.mod.runtime.NicknameDisplay;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Put the real player name next to the nickname in the join message.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListJoinMessageMixin {

    /** The player being placed, held from HEAD until the first translated message of that join. */
    @Unique
    private ServerPlayer zentaza$joiningPlayer;

    /**
     * Stores the player at the very start of the join, before any message in placeNewPlayer is
     * built.
     */
    @Inject(
            method = "placeNewPlayer",
            at = @At("HEAD"),
            require = 0,
            expect = 1,
            allow = 1
    )
    private void zentaza$rememberJoiningPlayer(Connection connection, ServerPlayer player,
            CommonListenerCookie cookie, CallbackInfo callback) {
        zentaza$joiningPlayer = player;
    }

    /**
     * Only the first translated message after HEAD gets the name, since the remembered player is
     * cleared once it has been used.
     */
    @ModifyArg(
            method = "placeNewPlayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/chat/Component;translatable(Ljava/lang/String;[Ljava/lang/Object;)Lnet/minecraft/network/chat/MutableComponent;"
            ),
            index = 1,
            require = 0,
            expect = 2,
            allow = 2
    )
    private Object[] zentaza$nameWithAccountName(Object[] args) {
        // The field is cleared before the checks, so the second translatable call (expect = 2)
        // always keeps its own arguments, even when the first had none.
        ServerPlayer player = zentaza$joiningPlayer;
        zentaza$joiningPlayer = null;
        // Index 1 is the varargs array, and args[0] is its first format argument. The array is
        // changed in place and then returned.
        if (player != null && args.length > 0) {
            args[0] = NicknameDisplay.withAccountName(player);
        }
        return args;
    }
}
