package com.zentaza.mod.networking.payloads;

import com.zentaza.mod.networking.protocol.ProtocolCapability;

import io.netty.buffer.ByteBuf;

import java.util.Set;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The server's answer to {@link ProtocolHelloPayload}: the version and features both sides agreed
 *  on, and the upload limits the server accepts. An empty set with version 0 refuses the session. */
public record ProtocolAckPayload(int version, Set<ProtocolCapability> capabilities,
        int maximumUploadBytes, int maximumChunkBytes) implements CustomPacketPayload {
    public static final Type<ProtocolAckPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "protocol_ack"));

    public static final StreamCodec<ByteBuf, ProtocolAckPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeInt(payload.version());
                ProtocolCapabilities.write(buffer, payload.capabilities());
                buffer.writeInt(payload.maximumUploadBytes());
                buffer.writeInt(payload.maximumChunkBytes());
            },
            buffer -> new ProtocolAckPayload(buffer.readInt(), ProtocolCapabilities.read(buffer),
                    buffer.readInt(), buffer.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
