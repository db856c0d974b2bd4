/*
 * Sends a texture's animation metadata from server to client as the hash, the frame count and each
 * frame's delay. On the client dist the metadata is saved through LocalAssetManager, and then
 * users of that texture are refreshed.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSendAnimationMetadataPacket(String hash, AnimationMetadata metadata) {
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(hash);
        buf.writeInt(metadata.frameCount());
        // Only each frame's delay goes on the wire; frame indexes are not sent and are rebuilt
        // from list position in decode.
        buf.m_236828_(metadata.frames(), (b, frame) -> b.writeInt(frame.delay()));
    }
    public static S2CSendAnimationMetadataPacket decode(FriendlyByteBuf buf) {
        String hash = buf.m_130277_();
        int frameCount = buf.readInt();
        // The counter is a one-element array because the lambda can change captured state only
        // through an object, so three frames get indexes 0, 1 and 2. frameCount is kept as sent,
        // not taken from the list size.
        int[] index = {0};
        List<AnimationMetadata.FrameData> frames = buf.m_236838_(ArrayList::new, b -> new AnimationMetadata.FrameData(b.readInt(), index[0]++));
        return new S2CSendAnimationMetadataPacket(hash, new AnimationMetadata(frames, frameCount));
    }

    public static void handle(S2CSendAnimationMetadataPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            LocalAssetManager.INSTANCE.saveAnimationMetadata(msg.hash(), msg.metadata());
            ClientSkinManager.getInstance().refreshUsersOfTexture(msg.hash());
        }));
        ctx.setPacketHandled(true);
    }
}
