/*
 * Server handling of a client's skin choice: a username, a cape id and a model. The look is stored
 * through ServerEvents.setCustomLook, or cleared when the username is blank. For usernames other
 * than local ones, a SkinAPI profile lookup follows only to tell the player when no profile was
 * found.
 */
package com.zentaza.mod.features.networking.packet;

import com.zentaza.mod.event.ServerEvents;
import com.zentaza.mod.features.appearance.common.SkinAPI;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SUpdateSkinPacket(String skinUsername, String capeId, String model) {
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(skinUsername);
        buf.m_130070_(capeId);
        buf.m_130070_(model);
    }

    public static C2SUpdateSkinPacket decode(FriendlyByteBuf buf) {
        return new C2SUpdateSkinPacket(buf.m_130277_(), buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(C2SUpdateSkinPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.setPacketHandled(true);
        ServerPlayer player = ctx.getSender();
        if (player == null) return;

        ctx.enqueueWork(() -> {
            // A blank username, whether empty or whitespace only, clears all three parts, whatever
            // cape and model were sent.
            if (msg.skinUsername.isBlank()) {
                ServerEvents.setCustomLook(player, null, null, null);
                return;
            }

            ServerEvents.setCustomLook(player, msg.skinUsername, msg.capeId, msg.model);

            // Names with the local_skin: prefix skip the lookup. The look is already stored either
            // way, so a failed lookup only sends a message.
            if (!msg.skinUsername.startsWith("local_skin:")) {
                SkinAPI.fetchProfile(msg.skinUsername).thenAcceptAsync(skinProfile -> {
                    if (skinProfile == null) {
                        player.m_213846_(Component.m_237113_("Could not find player " + msg.skinUsername));
                    }
                }, player.f_8924_);
            }
        });
    }
}
