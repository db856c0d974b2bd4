/*
 * Sends a whole texture from server to client in one packet, hash then bytes. The client saves it
 * with LocalAssetManager.saveTexture, with no type or resolution, unlike the chunked path, and
 * then refreshes the texture's users.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSendTexturePacket(String hash, byte[] data) {
    public void encode(FriendlyByteBuf buf) { buf.m_130070_(hash); buf.m_130087_(data); }
    public static S2CSendTexturePacket decode(FriendlyByteBuf buf) { return new S2CSendTexturePacket(buf.m_130277_(), buf.m_130052_()); }

    public static void handle(S2CSendTexturePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The nested supplier keeps these client-only calls inside DistExecutor, so they run only
        // on the client dist, and the save comes before the refresh.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            LocalAssetManager.INSTANCE.saveTexture(msg.hash(), msg.data());
            ClientSkinManager.getInstance().refreshUsersOfTexture(msg.hash());
        }));
        ctx.setPacketHandled(true);
    }
}
