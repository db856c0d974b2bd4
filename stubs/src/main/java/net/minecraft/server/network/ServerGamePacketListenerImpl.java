// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's
// connection on the server. It sends packets down its Connection and hands the mod payloads that
// arrive to the loader's networking; hasChannel is the loader's (NeoForge) addition.
package net.minecraft.server.network;

import java.util.function.BiFunction;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    public ServerPlayer player;
    private final Connection connection;

    /**
     * Stand-in only: what mods' mixins do with the packet argument at the head of the one-argument
     * send, since nothing weaves them here. Given this connection and the packet, the packet sent.
     */
    public static volatile BiFunction<ServerGamePacketListenerImpl, Packet<?>, Packet<?>> sendHead = (listener, packet) -> packet;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
        connection.setListener(packet -> {
            if (packet instanceof ServerboundCustomPayloadPacket custom && Connection.payloadWire != null) {
                Connection.payloadWire.handle(custom.payload(), false, this.player);
            }
        });
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public void send(Packet<?> packet) {
        connection.send(sendHead.apply(this, packet));
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.hasChannel(type.id());
    }

    public Connection getConnection() {
        return connection;
    }

    /** Handles what the client sent since the last tick. */
    public void tick() {
        connection.tick();
    }
}
