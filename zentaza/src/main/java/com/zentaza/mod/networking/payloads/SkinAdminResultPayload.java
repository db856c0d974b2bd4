/*
 * Reports the outcome of a skin admin request as a request id, a status byte and an int count,
 * which CODEC writes and reads in the same order.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinAdminResultPayload(int requestId, int status, int count) implements CustomPacketPayload {
    public static final Type<SkinAdminResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "skin_admin_result"));

    public static final StreamCodec<ByteBuf, SkinAdminResultPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeInt(payload.requestId());
                // The status keeps only its low 8 bits and is read unsigned, so values 0 to 255
                // round-trip, while count stays a full signed int.
                buffer.writeByte(payload.status());
                buffer.writeInt(payload.count());
            },
            buffer -> new SkinAdminResultPayload(buffer.readInt(), buffer.readUnsignedByte(), buffer.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
