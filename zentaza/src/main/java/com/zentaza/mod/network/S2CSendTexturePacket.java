/*
 * Delivers a whole texture from server to client in one packet. On the client the bytes are saved
 * in LocalSkinManager under the hash, then ClientSkinManager refreshes users of that texture. On a
 * server dist the queued task does nothing.
 */
package com.zentaza.mod.network;

import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.client.LocalSkinManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSendTexturePacket(String hash, byte[] data) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.hash);
        buf.m_130087_(this.data);
    }

    public static S2CSendTexturePacket decode(FriendlyByteBuf buf) {
        return new S2CSendTexturePacket(buf.m_130277_(), buf.m_130052_());
    }

    public static void handle(S2CSendTexturePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            LocalSkinManager.INSTANCE.saveTexture(msg.hash(), msg.data());
            // Must follow the save so refreshed users find the texture already stored.
            ClientSkinManager.getInstance().refreshUsersOfTexture(msg.hash());
        }));
        context.setPacketHandled(true);
    }
}
