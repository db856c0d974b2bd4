package com.zentaza.mod.mixin.armor;

import com.zentaza.mod.networking.ServerHiddenArmor;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerPlayerConnection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes every packet a player's connection sends through {@link ServerHiddenArmor#filter}, so
 * armour a player hides goes out empty to everyone else.
 */
@Mixin(targets = "net.minecraft.server.network.ServerCommonPacketListenerImpl")
public abstract class ServerHiddenArmorPacketMixin {

    /**
     * The one-argument send is the one entity trackers and mod payloads go through; only the packet
     * argument is replaced, before anything else in send sees it.
     */
    @ModifyVariable(
            method = "send(Lnet/minecraft/network/protocol/Packet;)V",
            at = @At("HEAD"),
            argsOnly = true,
            require = 0,
            expect = 1,
            allow = 1
    )
    private Packet<?> zentaza$hideArmour(Packet<?> packet) {
        // Connections of the configuration phase have no player; filter passes their packets on.
        return ServerHiddenArmor.filter(packet,
                (Object) this instanceof ServerPlayerConnection connection ? connection.getPlayer() : null);
    }
}
