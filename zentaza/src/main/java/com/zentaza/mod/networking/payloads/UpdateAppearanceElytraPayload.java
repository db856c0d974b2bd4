/*
 * Uses the same five fields, limits and order as SyncAppearanceElytraPayload, but is registered
 * under its own channel id, so the two travel as distinct payload types. The order is the UUID
 * first, then skin, cape and elytra ids of 256 each, then the model of 16.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdateAppearanceElytraPayload(
        UUID playerId, String skinId, String capeId, String elytraId, String model) implements CustomPacketPayload {
    public static final Type<UpdateAppearanceElytraPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "update_appearance_elytra"));

    public static final StreamCodec<ByteBuf, UpdateAppearanceElytraPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                PayloadCodecs.writeUUID(buf, payload.playerId());
                // The reader passes the three 256-limited strings to the constructor by position,
                // so these writes must keep the order skin, cape, elytra to match.
                PayloadCodecs.writeString(buf, payload.skinId(), 256);
                PayloadCodecs.writeString(buf, payload.capeId(), 256);
                PayloadCodecs.writeString(buf, payload.elytraId(), 256);
                PayloadCodecs.writeString(buf, payload.model(), 16);
            },
            buf -> new UpdateAppearanceElytraPayload(
                    PayloadCodecs.readUUID(buf),
                    PayloadCodecs.readString(buf, 256),
                    PayloadCodecs.readString(buf, 256),
                    PayloadCodecs.readString(buf, 256),
                    PayloadCodecs.readString(buf, 16)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
