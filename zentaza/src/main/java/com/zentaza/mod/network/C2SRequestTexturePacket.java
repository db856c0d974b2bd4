/*
 * Server-side handler for a client asking for a texture by hash. It reads the bytes and resolution
 * from ServerTextureCache and splits them with TextureChunker into S2CTextureChunkPacket messages.
 * Those go only to the requester, followed by any animation metadata stored for that hash.
 */
package com.zentaza.mod.network;

import com.zentaza.mod.client.LocalSkinManager;
import com.zentaza.mod.event.ServerAnimationCache;
import com.zentaza.mod.event.ServerTextureCache;
import com.zentaza.mod.util.SkinResolution;
import com.zentaza.mod.util.TextureChunker;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record C2SRequestTexturePacket(String hash) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.hash);
    }

    public static C2SRequestTexturePacket decode(FriendlyByteBuf buf) {
        return new C2SRequestTexturePacket(buf.m_130277_());
    }

    public static void handle(C2SRequestTexturePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs on the main thread. A missing sender, an unknown hash or null bytes all end the
        // work without any reply, so the client gets nothing back.
        context.enqueueWork(() -> {
            ServerPlayer requester = context.getSender();
            if (requester == null) return;

            ServerTextureCache cache = ServerTextureCache.getInstance();
            if (cache.hasTexture(msg.hash())) {
                byte[] textureData = cache.getTexture(msg.hash());
                SkinResolution resolution = cache.getResolution(msg.hash());
                if (textureData != null) {
                    // Every chunk is queued for sending before the metadata packet, so the texture
                    // data goes out first.
                    List<S2CTextureChunkPacket> chunks = TextureChunker.chunkTextureForDownload(msg.hash(), textureData, resolution);
                    chunks.forEach(chunk -> {
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> requester), chunk);
                    });
                    LocalSkinManager.AnimationMetadata metadata = ServerAnimationCache.getInstance().getMetadata(msg.hash());
                    // A null result means no metadata is stored for this hash, and only the chunks
                    // are sent.
                    if (metadata != null) {
                        S2CSendAnimationMetadataPacket metaPacket = new S2CSendAnimationMetadataPacket(msg.hash(), metadata);
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> requester), metaPacket);
                    }
                }
            }
        });
        // Marked handled right away; the queued work runs later.
        context.setPacketHandled(true);
    }
}
