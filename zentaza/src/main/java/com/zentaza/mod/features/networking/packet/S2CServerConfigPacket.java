/*
 * Carries a boolean server setting from server to client, encoded as key then value. On the client
 * dist, handleClientSide acts only on the disableSkinTransparency key. For that key it passes the
 * value to ClientSkinManager and asks it to reload if a reload is pending.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.client.ClientSkinManager;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CServerConfigPacket(String key, boolean value) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeBoolean(value);
    }

    public static S2CServerConfigPacket decode(FriendlyByteBuf buf) {
        return new S2CServerConfigPacket(buf.m_130277_(), buf.readBoolean());
    }

    public static void handle(S2CServerConfigPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClientSide(msg.key, msg.value)));
        ctx.setPacketHandled(true);
    }

    private static void handleClientSide(String key, boolean value) {
        // The switch has no default, so any other key is decoded and marked handled but changes
        // nothing.
        switch (key) {
            case "disableSkinTransparency":
                ClientSkinManager.getInstance().setServerDisableSkinTransparency(value);

                // Reload right away only when no screen is open
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91080_ == null) {
                    ClientSkinManager.getInstance().checkAndReloadIfPending();
                }
                break;
        }
    }
}
