/*
 * Server handling of a client's request for a texture by hash. If the server texture cache holds
 * it, TextureChunker splits the bytes into chunk packets, and each packet is sent to the
 * requesting player only. Animation metadata for the same hash follows when the animation cache
 * has some. All lookups and sends run inside the enqueued work. When the hash is unknown nothing
 * is sent, so the client gets no reply.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.features.networking.PacketHandler;
import com.zentaza.mod.features.networking.TextureChunker;
import com.zentaza.mod.features.networking.server.ServerAnimationCache;
import com.zentaza.mod.features.networking.server.ServerTextureCache;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record C2SRequestTexturePacket(String hash) {
    public void encode(FriendlyByteBuf buf) { buf.m_130070_(hash); }
    public static C2SRequestTexturePacket decode(FriendlyByteBuf buf) { return new C2SRequestTexturePacket(buf.m_130277_()); }

    public static void handle(C2SRequestTexturePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            ServerTextureCache cache = ServerTextureCache.getInstance();
            // A null from getTexture also ends the handling with nothing sent.
            if (cache.hasTexture(msg.hash)) {
                byte[] data = cache.getTexture(msg.hash);
                SkinResolution resolution = cache.getResolution(msg.hash);
                if (data != null) {
                    List<S2CTextureChunkPacket> chunks = TextureChunker.chunkTextureForDownload(msg.hash, data, resolution);
                    chunks.forEach(chunk -> PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), chunk));

                    // Metadata is sent only after every chunk packet has been passed to send, and
                    // only for hashes that have metadata.
                    AnimationMetadata metadata = ServerAnimationCache.getInstance().getMetadata(msg.hash);
                    if (metadata != null) {
                        S2CSendAnimationMetadataPacket metaPacket = new S2CSendAnimationMetadataPacket(msg.hash, metadata);
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), metaPacket);
                    }
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
