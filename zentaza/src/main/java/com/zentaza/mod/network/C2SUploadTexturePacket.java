/*
 * Receives a whole texture from a client in one packet and stores it in ServerTextureCache under
 * its hash. The bytes are written after the hash and read back in that order; packets with no
 * sending player are ignored.
 */
package com.zentaza.mod.network;

import com.zentaza.mod.event.ServerTextureCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SUploadTexturePacket(String hash, byte[] data) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.hash);
        buf.m_130087_(this.data);
    }

    public static C2SUploadTexturePacket decode(FriendlyByteBuf buf) {
        return new C2SUploadTexturePacket(buf.m_130277_(), buf.m_130052_());
    }

    public static void handle(C2SUploadTexturePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Stored from the main thread through enqueueWork, like the chunked uploads.
            ServerTextureCache.getInstance().storeTexture(msg.hash(), msg.data());
        });
        context.setPacketHandled(true);
    }
}
