// Stand-in for Minecraft's net.minecraft.network.Connection: one end of an in-memory link between
// a stand-in client and the server. A sent packet waits in the other end's inbox until that end
// handles its inbox (on its tick, as the game does). A mod payload crosses as bytes: the payload
// wire, which the loader's networking installs, encodes it with its codec and decodes the bytes
// again; a payload on a channel the receiving end never registered is dropped, as a client
// without the mod discards it. Each end knows the channels the other end registered.
package net.minecraft.network;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class Connection {
    /** How the loader's networking carries mod payloads and hands received ones to their receivers. */
    public interface PayloadWire {
        /** Encodes the payload with its codec and decodes the bytes again, as the receiver reads it. */
        CustomPacketPayload carry(CustomPacketPayload payload, boolean toClient);

        /** Runs the receiver the receiving side registered for the payload, if any. */
        void handle(CustomPacketPayload payload, boolean clientSide, Object player);

        /** The channels one side registers: every payload type it can receive. */
        Set<Identifier> channels(boolean clientSide);
    }

    /** Set by the loader's networking; without it no mod payload crosses. */
    public static volatile PayloadWire payloadWire;

    /** Stand-in only: told of each packet that crossed (a mod payload as decoded), with the end that sent it (a print hook). */
    public static volatile java.util.function.BiConsumer<Connection, Packet<?>> payloadSent;

    private final boolean clientSide;
    private final Set<Identifier> peerChannels;
    private final Queue<Packet<?>> inbox = new ConcurrentLinkedQueue<>();
    private Connection peer;
    private Consumer<Packet<?>> listener = packet -> { };
    private boolean connected = true;

    private Connection(boolean clientSide, Set<Identifier> peerChannels) {
        this.clientSide = clientSide;
        this.peerChannels = Set.copyOf(peerChannels);
    }

    /**
     * A linked pair, {client end, server end}. The server registered the mod's channels; the client
     * did too when it runs the mod, and registered none otherwise (a vanilla client).
     */
    public static Connection[] localPair(boolean clientRunsMod) {
        PayloadWire wire = payloadWire;
        Connection client = new Connection(true, wire == null ? Set.of() : wire.channels(false));
        Connection server = new Connection(false, wire == null || !clientRunsMod ? Set.of() : wire.channels(true));
        client.peer = server;
        server.peer = client;
        return new Connection[] {client, server};
    }

    /** Who handles the packets this end receives. */
    public void setListener(Consumer<Packet<?>> listener) {
        this.listener = listener;
    }

    /** Whether the other end registered a receiver for this channel. */
    public boolean hasChannel(Identifier channel) {
        return peerChannels.contains(channel);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        peer.connected = false;
    }

    public void send(Packet<?> packet) {
        if (!connected) return;
        Packet<?> crossing = packet;
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            crossing = cross(custom.payload()) instanceof CustomPacketPayload decoded
                    ? new ClientboundCustomPayloadPacket(decoded) : null;
        } else if (packet instanceof ServerboundCustomPayloadPacket custom) {
            crossing = cross(custom.payload()) instanceof CustomPacketPayload decoded
                    ? new ServerboundCustomPayloadPacket(decoded) : null;
        }
        if (crossing != null) peer.inbox.add(crossing);
        java.util.function.BiConsumer<Connection, Packet<?>> hook = payloadSent;
        if (hook != null && crossing != null) hook.accept(this, crossing);
    }

    private CustomPacketPayload cross(CustomPacketPayload payload) {
        PayloadWire wire = payloadWire;
        if (wire == null || !peerChannels.contains(payload.type().id())) return null;
        return wire.carry(payload, !clientSide);
    }

    /** Handles every packet that has arrived, in order. */
    public void tick() {
        for (Packet<?> packet; (packet = inbox.poll()) != null; ) listener.accept(packet);
    }
}
