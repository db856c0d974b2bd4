/*
 * One chunk of a texture that the server sends to a client, with the same layout as
 * C2STextureChunkPacket: hash, index, chunk count, bytes, then an optional resolution behind a
 * flag. The handler passes chunks to TextureChunkReceiver, which joins them and saves the texture
 * once the last one arrives.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.features.networking.client.TextureChunkReceiver;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record S2CTextureChunkPacket(String hash, int chunkIndex, int totalChunks, byte[] chunkData, @Nullable SkinResolution resolution) {
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(hash);
        buf.writeInt(chunkIndex);
        buf.writeInt(totalChunks);
        buf.m_130087_(chunkData);
        buf.writeBoolean(resolution != null);
        if (resolution != null) {
            buf.m_130068_(resolution);
        }
    }

    public static S2CTextureChunkPacket decode(FriendlyByteBuf buf) {
        String hash = buf.m_130277_();
        int chunkIndex = buf.readInt();
        int totalChunks = buf.readInt();
        byte[] chunkData = buf.m_130052_();
        SkinResolution resolution = null;
        if (buf.readBoolean()) {
            resolution = buf.m_130066_(SkinResolution.class);
        }
        return new S2CTextureChunkPacket(hash, chunkIndex, totalChunks, chunkData, resolution);
    }

    public static void handle(S2CTextureChunkPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // Out-of-range indexes are dropped here, before receiveChunk, so they never create an
            // assembly entry for the hash. With totalChunks 2, index 2 or -1 is ignored.
            if (msg.chunkIndex < 0 || msg.chunkIndex >= msg.totalChunks) return;

            TextureChunkReceiver.getInstance().receiveChunk(msg.hash(), msg.chunkIndex(), msg.totalChunks(), msg.chunkData(), msg.resolution());
        });
        ctx.setPacketHandled(true);
    }
}
