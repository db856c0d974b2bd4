/*
 * Packs one skin administration request: a request id, an action byte, a list of up to 256 player
 * UUIDs, and three strings for skin id, model and name. The writer refuses an oversized list
 * before touching the buffer. The reader validates the count before allocating and returns an
 * immutable copy of the list.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinAdminPayload(
        int requestId, int action, List<UUID> players,
        String skinId, String model, String name) implements CustomPacketPayload {

    public static final Type<SkinAdminPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "skin_admin"));

    public static final StreamCodec<ByteBuf, SkinAdminPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                List<UUID> players = payload.players();
                // The check runs before any write, so a rejected payload leaves nothing
                // half-written in the buffer.
                if (players.size() > 256) {
                    throw new EncoderException(
                            "Too many players in one request: " + players.size());
                }

                buffer.writeInt(payload.requestId());
                buffer.writeByte(payload.action());
                // The count goes out as an int ahead of the UUIDs, so the reader knows how many
                // readUUID calls to make before it reaches the strings.
                buffer.writeInt(players.size());
                for (UUID player : players) {
                    PayloadCodecs.writeUUID(buffer, player);
                }
                PayloadCodecs.writeString(buffer, payload.skinId(), 256);
                PayloadCodecs.writeString(buffer, payload.model(), 16);
                PayloadCodecs.writeString(buffer, payload.name(), 96);
            },
            buffer -> {
                int requestId = buffer.readInt();
                int action = buffer.readUnsignedByte();
                int size = buffer.readInt();
                // A negative or too-large count from the wire is rejected before new
                // ArrayList(size) could throw on a negative capacity or reserve a huge array. For
                // example, 300 fails, while 0 yields an empty list and the reader moves straight
                // to the strings.
                if (size < 0 || size > 256) {
                    throw new DecoderException("Invalid player count " + size);
                }
                List<UUID> players = new ArrayList<>(size);
                for (int index = 0; index < size; index++) {
                    players.add(PayloadCodecs.readUUID(buffer));
                }
                // List.copyOf gives the record an unmodifiable list; the three strings are read
                // after the UUIDs, matching the writer's order.
                return new SkinAdminPayload(requestId, action, List.copyOf(players),
                        PayloadCodecs.readString(buffer, 256),
                        PayloadCodecs.readString(buffer, 16),
                        PayloadCodecs.readString(buffer, 96));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
