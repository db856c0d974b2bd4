/*
 * Uploads a whole texture in one packet, hash then bytes, in the same order for encode and decode.
 * The server stores it in ServerTextureCache under the hash the client supplied, unlike the
 * chunked C2STextureChunkPacket path. A packet without a sender player stores nothing.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.features.networking.server.ServerTextureCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SUploadTexturePacket(String hash, byte[] data) {
    public void encode(FriendlyByteBuf buf) { buf.m_130070_(hash); buf.m_130087_(data); }
    public static C2SUploadTexturePacket decode(FriendlyByteBuf buf) { return new C2SUploadTexturePacket(buf.m_130277_(), buf.m_130052_()); }

    public static void handle(C2SUploadTexturePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            ServerTextureCache.getInstance().storeTexture(msg.hash(), msg.data());
        });
        ctx.setPacketHandled(true);
    }
}
