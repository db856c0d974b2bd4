/*
 * Carries a player's appearance: the UUID, then skin, cape and elytra ids of up to 256 each, then
 * a model of up to 16. CODEC writes them in that order and the reader rebuilds the record by
 * position, so the three 256-limited strings are told apart only by their place.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SyncAppearanceElytraPayload(
        UUID playerId, String skinId, String capeId, String elytraId, String model) implements CustomPacketPayload {
    public static final Type<SyncAppearanceElytraPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "sync_appearance_elytra"));

    public static final StreamCodec<ByteBuf, SyncAppearanceElytraPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                PayloadCodecs.writeUUID(buf, payload.playerId());
                // Swapping any two of these writes without changing the matching reads would mix
                // up the skin, cape and elytra ids with no error, since all three share the same
                // type and limit.
                PayloadCodecs.writeString(buf, payload.skinId(), 256);
                PayloadCodecs.writeString(buf, payload.capeId(), 256);
                PayloadCodecs.writeString(buf, payload.elytraId(), 256);
                PayloadCodecs.writeString(buf, payload.model(), 16);
            },
            buf -> new SyncAppearanceElytraPayload(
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
