/*
 * Wraps a player's pose together with a sequence number. CODEC writes the UUID, then a 4-byte
 * signed int sequence, then hands the pose to ImmersivePoseCodec, and it reads the three back in
 * that same order.
 */
package com.zentaza.mod.networking.payloads;

import com.zentaza.mod.networking.ImmersivePose;
import com.zentaza.mod.networking.ImmersivePoseCodec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Поза игрока с порядковым номером. */
public record ImmersivePosePayload(UUID playerId, int sequence, ImmersivePose pose) implements CustomPacketPayload {
    public static final Type<ImmersivePosePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "zentaza", "immersive_pose"));

    public static final StreamCodec<ByteBuf, ImmersivePosePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.writeUUID(buffer, payload.playerId());
                // The sequence travels as a full signed int, so negative values and values near
                // Integer.MAX_VALUE come through unchanged.
                buffer.writeInt(payload.sequence());
                // ImmersivePoseCodec.read is given the buffer at exactly this position, after the
                // UUID and the sequence, so any reordering here has to be mirrored in the reader
                // lambda.
                ImmersivePoseCodec.write(buffer, payload.pose());
            },
            buffer -> new ImmersivePosePayload(
                    PayloadCodecs.readUUID(buffer), buffer.readInt(), ImmersivePoseCodec.read(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
