/*
 * Carries one player's armor-visibility value over its own channel as a UUID followed by a single
 * byte, which CODEC encodes and decodes in the same field order.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ArmorVisibilityPayload(UUID playerId, int hidden) implements CustomPacketPayload {
    public static final Type<ArmorVisibilityPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "armor_visibility"));

    public static final StreamCodec<ByteBuf, ArmorVisibilityPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                PayloadCodecs.writeUUID(buf, payload.playerId());
                // writeByte keeps only the low 8 bits, and the reader reads them back unsigned, so
                // a value from 0 to 255 returns unchanged; for example, 1 arrives as 1.
                buf.writeByte(payload.hidden());
            },
            buf -> new ArmorVisibilityPayload(PayloadCodecs.readUUID(buf), buf.readUnsignedByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
