/*
 * Carries a player UUID, an int request id and a requested nickname of at most 96, which CODEC
 * writes and reads in that order. The same 96 limit is used by NicknameResultPayload, so nicknames
 * in both directions share one bound.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetNicknamePayload(UUID playerId, int requestId, String nickname) implements CustomPacketPayload {
    public static final Type<SetNicknamePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "set_nickname"));

    public static final StreamCodec<ByteBuf, SetNicknamePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.writeUUID(buffer, payload.playerId());
                // The request id is sent as a full signed int, with no range check on either side.
                buffer.writeInt(payload.requestId());
                PayloadCodecs.writeString(buffer, payload.nickname(), 96);
            },
            buffer -> new SetNicknamePayload(PayloadCodecs.readUUID(buffer), buffer.readInt(),
                    PayloadCodecs.readString(buffer, 96)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
