package com.zentaza.mod.networking;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends the mod's payloads through the loader's networking, from the client to the server or from
 * the server to one player. The client-side members are reached only on a client. The payload types and their codecs are
 * registered by {@link ProtocolNetwork}; sending an unregistered type fails with a runtime error.
 */
public final class NetworkTransport {
    public static final NetworkTransport INSTANCE = new NetworkTransport();

    private NetworkTransport() {
    }

    /** Sends a payload from the client to the server. */
    public void sendToServer(CustomPacketPayload payload) {
        NetworkManager.sendToServer(payload);
    }

    /** Whether the server the client plays on registered a receiver for this payload type. */
    public boolean canServerReceive(CustomPacketPayload.Type<?> type) {
        return NetworkManager.canServerReceive(type);
    }

    /** Sends a payload to one player's client. */
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkManager.sendToPlayer(player, payload);
    }

    /** Whether the player's client registered a receiver for this payload type. */
    public boolean canPlayerReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return NetworkManager.canPlayerReceive(player, type);
    }
}
