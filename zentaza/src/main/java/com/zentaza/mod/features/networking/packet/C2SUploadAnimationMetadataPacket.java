/*
 * Carries an animation's hash and frame delays from client to server, which stores them in
 * ServerAnimationCache and relays them to every player. encode and decode must share one field
 * order: hash, frame count, frame list.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.features.networking.PacketHandler;
import com.zentaza.mod.features.networking.server.ServerAnimationCache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record C2SUploadAnimationMetadataPacket(String hash, AnimationMetadata metadata) {
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(hash);
        // The count travels apart from the list and is never checked against it; each frame sends
        // only its delay.
        buf.writeInt(metadata.frameCount());
        buf.m_236828_(metadata.frames(), (b, frame) -> b.writeInt(frame.delay()));
    }
    public static C2SUploadAnimationMetadataPacket decode(FriendlyByteBuf buf) {
        String hash = buf.m_130277_();
        int frameCount = buf.readInt();
        // A one-element array is a counter the lambda can change, so three delays decode with
        // indexes 0, 1 and 2 in read order.
        int[] index = {0};
        List<AnimationMetadata.FrameData> frames = buf.m_236838_(size -> new ArrayList<>(), b -> new AnimationMetadata.FrameData(b.readInt(), index[0]++));
        return new C2SUploadAnimationMetadataPacket(hash, new AnimationMetadata(frames, frameCount));
    }
    public static void handle(C2SUploadAnimationMetadataPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            ServerAnimationCache.getInstance().storeMetadata(msg.hash, msg.metadata);
            S2CSendAnimationMetadataPacket broadcastPacket = new S2CSendAnimationMetadataPacket(msg.hash, msg.metadata);
            // ALL includes the uploader, who receives its own metadata back.
            PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), broadcastPacket);
        });
        ctx.setPacketHandled(true);
    }
}
