/*
 * Carries an int request id, a status byte, a nickname string limited to 96 and a long retry
 * delay. CODEC writes and reads these four fields in the same fixed order.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NicknameResultPayload(
        int requestId, int status, String nickname, long retryAfterMillis) implements CustomPacketPayload {
    public static final Type<NicknameResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "nickname_result"));

    public static final StreamCodec<ByteBuf, NicknameResultPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeInt(payload.requestId());
                // The status is cut to its low 8 bits and read unsigned, so only 0 to 255
                // round-trips; for example, 2 arrives as 2.
                buffer.writeByte(payload.status());
                PayloadCodecs.writeString(buffer, payload.nickname(), 96);
                // The retry delay keeps all 64 bits, so zero or negative values arrive exactly as
                // sent.
                buffer.writeLong(payload.retryAfterMillis());
            },
            buffer -> new NicknameResultPayload(buffer.readInt(), buffer.readUnsignedByte(),
                    PayloadCodecs.readString(buffer, 96), buffer.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
