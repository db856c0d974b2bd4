/*
 * Applies a player's requested look on the server. The three strings are written and read in the
 * same order. handle clears the look when the username is blank. Otherwise it sets the look and,
 * unless the name starts with the local-skin prefix, looks the profile up with SkinAPI and tells
 * the player if none is found.
 */
package com.zentaza.mod.network;

import com.zentaza.mod.event.ServerEvents;
import com.zentaza.mod.util.SkinAPI;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SUpdateSkinPacket(String skinUsername, String capeId, String model) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.skinUsername);
        buf.m_130070_(this.capeId);
        buf.m_130070_(this.model);
    }

    public static C2SUpdateSkinPacket decode(FriendlyByteBuf buf) {
        return new C2SUpdateSkinPacket(buf.m_130277_(), buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(C2SUpdateSkinPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is read here on the network thread and captured by the queued work.
        context.setPacketHandled(true);
        ServerPlayer player = context.getSender();
        if(player==null) return;
        context.enqueueWork(() -> {
            if(msg.skinUsername().isBlank()) {
                ServerEvents.setCustomLook(player, null, null, null);
                return;
            }
            ServerEvents.setCustomLook(player, msg.skinUsername(), msg.capeId(), msg.model());
            // Names with this prefix skip the SkinAPI lookup entirely.
            if(msg.skinUsername().startsWith("local_skin:")) return;
            SkinAPI.fetchProfile(msg.skinUsername())
                    .thenAcceptAsync(skinProfile -> {
                        // The look was already set above, so a missing profile only sends a
                        // message and leaves that look in place.
                        if(skinProfile == null) {
                            player.m_213846_(Component.m_237113_("Could not find player " + msg.skinUsername()));
                        }
                    }, player.f_8924_);
        });
    }
}
