// Stand-in for Architectury's dev.architectury.networking.NetworkManager (a library, so this does
// the real work): it registers payload types with their codecs and receivers, per direction, and
// installs the payload wire of the stand-in Connection, so a payload sent to a player or to the
// server is encoded into bytes by its codec, decoded from those bytes, and handed to the receiver
// the other side registered. Codecs take a netty ByteBuf here (Architectury: RegistryFriendlyByteBuf).
package dev.architectury.networking;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        /** The sending player on the server; the local player on the client. */
        Player getPlayer();

        /** Runs the task on the game thread (the stand-in handles packets on it already). */
        void queue(Runnable task);
    }

    private static final class Registration<T extends CustomPacketPayload> {
        final StreamCodec<? super ByteBuf, T> codec;
        volatile NetworkReceiver<T> receiver;

        Registration(StreamCodec<? super ByteBuf, T> codec) {
            this.codec = codec;
        }
    }

    private static final Map<Identifier, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<Identifier, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    static {
        Connection.payloadWire = new Connection.PayloadWire() {
            @Override
            public CustomPacketPayload carry(CustomPacketPayload payload, boolean toClient) {
                Registration<?> registration = (toClient ? TO_CLIENT : TO_SERVER).get(payload.type().id());
                return registration == null ? null : roundTrip(registration, payload);
            }

            @Override
            public void handle(CustomPacketPayload payload, boolean clientSide, Object player) {
                Registration<?> registration = (clientSide ? TO_CLIENT : TO_SERVER).get(payload.type().id());
                if (registration != null && registration.receiver != null) deliver(registration, payload, player);
            }

            @Override
            public java.util.Set<Identifier> channels(boolean clientSide) {
                return java.util.Set.copyOf((clientSide ? TO_CLIENT : TO_SERVER).keySet());
            }
        };
    }

    private NetworkManager() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Registration<T> registration, CustomPacketPayload payload) {
        ByteBuf bytes = Unpooled.buffer();
        try {
            registration.codec.encode(bytes, (T) payload);
            T decoded = registration.codec.decode(bytes);
            if (bytes.isReadable()) {
                throw new DecoderException(bytes.readableBytes() + " bytes left over in " + payload.type().id());
            }
            return decoded;
        } finally {
            bytes.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload, Object player) {
        registration.receiver.receive((T) payload, new PacketContext() {
            @Override
            public Player getPlayer() {
                return (Player) player;
            }

            @Override
            public void queue(Runnable task) {
                task.run();
            }
        });
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, NetworkReceiver<T> receiver) {
        Map<Identifier, Registration<?>> registry = side == Side.C2S ? TO_SERVER : TO_CLIENT;
        @SuppressWarnings("unchecked")
        Registration<T> registration = (Registration<T>) registry.computeIfAbsent(type.id(), id -> new Registration<>(codec));
        if (registration.receiver != null) {
            throw new IllegalStateException("A receiver is already registered for " + type.id());
        }
        registration.receiver = receiver;
    }

    /** Registers a payload type the server sends; the client registers its receiver separately. */
    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec) {
        if (TO_CLIENT.putIfAbsent(type.id(), new Registration<>(codec)) != null) {
            throw new IllegalStateException("Payload type " + type.id() + " is already registered");
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (!TO_CLIENT.containsKey(payload.type().id())) {
            throw new IllegalArgumentException("Unregistered payload type " + payload.type().id());
        }
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    /** Sends a payload from the client to the server it is connected to; nothing outside a world. */
    public static void sendToServer(CustomPacketPayload payload) {
        if (!TO_SERVER.containsKey(payload.type().id())) {
            throw new IllegalArgumentException("Unregistered payload type " + payload.type().id());
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new ServerboundCustomPayloadPacket(payload));
    }

    /** Whether the server the client is connected to registered a receiver for this payload type. */
    public static boolean canServerReceive(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.getConnection().hasChannel(type.id());
    }

    public static boolean canPlayerReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.hasChannel(type);
    }
}
