/*
 * Sends a skin id and a model string as a pair. CODEC writes them in that order with length limits
 * of 256 and 16, and the reader reads them back in the same order with the same limits.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AssignedSkinPayload(String skinId, String model) implements CustomPacketPayload {
    public static final Type<AssignedSkinPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "assigned_skin"));

    public static final StreamCodec<ByteBuf, AssignedSkinPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The limits passed here match the ones given to readString below, so both sides
                // have to change together.
                PayloadCodecs.writeString(buf, payload.skinId(), 256);
                PayloadCodecs.writeString(buf, payload.model(), 16);
            },
            buf -> new AssignedSkinPayload(
                    PayloadCodecs.readString(buf, 256),
                    PayloadCodecs.readString(buf, 16)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
