/*
 * Carries a client's animation metadata for a skin hash to the server: encode and decode handle
 * the hash, the frame count and each frame's delay in one order, and handle, on the server's work
 * queue, caches the metadata and relays it to every client.
 */
package com.zentaza.mod.network;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.LocalSkinManager;
import com.zentaza.mod.event.ServerAnimationCache;
import com.zentaza.mod.util.GifUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record C2SUploadAnimationMetadataPacket(String hash, LocalSkinManager.AnimationMetadata metadata) {

    /**
     * The field order here must match decode exactly; the frame count is written on its own, ahead
     * of the per-frame delays.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.hash);
        buf.writeInt(this.metadata.frameCount());
        buf.m_236828_(this.metadata.frames(), (b, frame) -> b.writeInt(frame.delay()));
    }

    public static C2SUploadAnimationMetadataPacket decode(FriendlyByteBuf buf) {
        String hash = buf.m_130277_();
        int frameCount = buf.readInt();
        // Each frame comes back holding only its delay, the one value encode wrote for it.
        List<GifUtil.FrameData> frameData = buf.m_236838_(size -> new ArrayList<>(), b -> new GifUtil.FrameData(b.readInt()));
        return new C2SUploadAnimationMetadataPacket(hash, new LocalSkinManager.AnimationMetadata(frameData, frameCount));
    }

    public static void handle(C2SUploadAnimationMetadataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player is dropped before anything is cached or relayed.
            if (player == null) return;

            ZentaZa.LOGGER.info("[SERVER] Received animation metadata from {} for hash: {}", player.m_7755_().getString(), msg.hash());

            ServerAnimationCache.getInstance().storeMetadata(msg.hash(), msg.metadata());

            S2CSendAnimationMetadataPacket broadcastPacket = new S2CSendAnimationMetadataPacket(msg.hash(), msg.metadata());
            // ALL includes the uploader, so its own client receives the metadata back as well.
            PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), broadcastPacket);
        });
        context.setPacketHandled(true);
    }
}
