/*
 * Sends a texture's animation timing from server to client. Only the frame count and each frame's
 * delay travel, and decode rebuilds each FrameData from the delay alone. The client handler stores
 * the metadata in LocalSkinManager, then asks ClientSkinManager to refresh everyone using that
 * texture.
 */
package com.zentaza.mod.network;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.client.LocalSkinManager;
import com.zentaza.mod.util.GifUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSendAnimationMetadataPacket(String hash, LocalSkinManager.AnimationMetadata metadata) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.hash);
        // frameCount is sent apart from the list, so decode keeps it as sent even if it differs
        // from the number of delays.
        buf.writeInt(this.metadata.frameCount());
        buf.m_236828_(this.metadata.frames(), (b, frame) -> b.writeInt(frame.delay()));
    }

    public static S2CSendAnimationMetadataPacket decode(FriendlyByteBuf buf) {
        String hash = buf.m_130277_();
        int frameCount = buf.readInt();
        List<GifUtil.FrameData> frameData = buf.m_236838_(ArrayList::new, b -> new GifUtil.FrameData(b.readInt()));
        return new S2CSendAnimationMetadataPacket(hash, new LocalSkinManager.AnimationMetadata(frameData, frameCount));
    }

    public static void handle(S2CSendAnimationMetadataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs only on the client dist; on a dedicated server the queued task does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ZentaZa.LOGGER.info("[CLIENT] Received animation metadata from server for hash: {}", msg.hash());
            LocalSkinManager.INSTANCE.saveAnimationMetadata(msg.hash(), msg.metadata());

            // Called after saving, so refreshed users of the hash see the new timing.
            ClientSkinManager.getInstance().refreshUsersOfTexture(msg.hash());
        }));
        context.setPacketHandled(true);
    }
}
