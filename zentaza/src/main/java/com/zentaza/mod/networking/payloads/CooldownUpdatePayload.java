/*
 * Wraps a single long in a custom payload; the codec writes it as eight big-endian bytes and reads
 * it back into a new record, with no other framing or checks.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Tells a client when its skin-change cooldown ends, in epoch milliseconds. */
public record CooldownUpdatePayload(long endTime) implements CustomPacketPayload {
    public static final Type<CooldownUpdatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "cooldown_update"));

    /**
     * Any value, negative or already past, is sent and accepted as is.
     */
    public static final StreamCodec<ByteBuf, CooldownUpdatePayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeLong(payload.endTime()),
            buf -> new CooldownUpdatePayload(buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
