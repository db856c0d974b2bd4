package com.zentaza.mod.networking.payloads;

import com.zentaza.mod.networking.protocol.ProtocolCapability;

import io.netty.buffer.ByteBuf;

import java.util.Set;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The client's half of the handshake: its protocol version and the features it supports. Sent
 *  once per connection; the server answers with {@link ProtocolAckPayload}. */
public record ProtocolHelloPayload(int version, Set<ProtocolCapability> capabilities) implements CustomPacketPayload {
    public static final Type<ProtocolHelloPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "protocol_hello"));

    public static final StreamCodec<ByteBuf, ProtocolHelloPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeInt(payload.version());
                ProtocolCapabilities.write(buffer, payload.capabilities());
            },
            buffer -> new ProtocolHelloPayload(buffer.readInt(), ProtocolCapabilities.read(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
