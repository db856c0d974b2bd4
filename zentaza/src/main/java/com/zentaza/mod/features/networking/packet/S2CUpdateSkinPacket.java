/*
 * Tells a client the look of one player: the UUID, a skin identifier, a cape identifier and a
 * model. On the client dist the handler either clears that player's skin or applies all three
 * through ClientSkinManager.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.client.ClientSkinManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CUpdateSkinPacket(UUID playerUuid, String skinIdentifier, String capeIdentifier, String model) {
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerUuid);
        // The three strings must be written in the same order that decode reads them back.
        buf.m_236821_(skinIdentifier, (b, s) -> b.m_130070_(s));
        buf.m_236821_(capeIdentifier, (b, s) -> b.m_130070_(s));
        buf.m_236821_(model, (b, s) -> b.m_130070_(s));
    }

    public static S2CUpdateSkinPacket decode(FriendlyByteBuf buf) {
        return new S2CUpdateSkinPacket(
                buf.m_130259_(),
                buf.m_236868_(b -> b.m_130277_()),
                buf.m_236868_(b -> b.m_130277_()),
                buf.m_236868_(b -> b.m_130277_()));
    }

    public static void handle(S2CUpdateSkinPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientSkinManager manager = ClientSkinManager.getInstance();
            // A null skin identifier clears the skin, whatever the cape and model hold. Otherwise
            // the cape and model are passed to applyLook as received.
            if (msg.skinIdentifier == null) {
                manager.clearSkin(msg.playerUuid);
            } else {
                manager.applyLook(msg.playerUuid, msg.skinIdentifier, msg.capeIdentifier, msg.model);
            }
        }));
        ctx.setPacketHandled(true);
    }
}
