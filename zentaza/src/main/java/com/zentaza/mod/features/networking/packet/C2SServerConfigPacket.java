/*
 * Carries a change to a boolean server setting from a client, as key then value, read back in the
 * same order. The handler stores it through ServerConfigManager for the sender's server and then
 * broadcasts the key. Senders who fail the permission check are ignored without any reply.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.features.networking.server.ServerConfigManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SServerConfigPacket(String key, boolean value) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeBoolean(value);
    }

    public static C2SServerConfigPacket decode(FriendlyByteBuf buf) {
        return new C2SServerConfigPacket(buf.m_130277_(), buf.readBoolean());
    }

    public static void handle(C2SServerConfigPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The packet is marked handled before the sender check, so a packet with a null sender
        // still counts as handled while nothing is queued.
        ctx.setPacketHandled(true);
        ServerPlayer player = ctx.getSender();
        if (player == null) return;

        ctx.enqueueWork(() -> {
            // Only operators (permission level 2) may change server config
            if (!player.m_20310_(2)) return;

            ServerConfigManager.getInstance(player.f_8924_).setConfig(msg.key(), msg.value());
            ServerConfigManager.getInstance(player.f_8924_).broadcastConfig(msg.key());
        });
    }
}
