/*
 * Carries the pose of one player identified by UUID, without the sequence number that
 * ImmersivePosePayload has. CODEC writes the UUID, delegates the pose to ImmersivePoseCodec, and
 * reads them back in that order.
 */
package com.zentaza.mod.networking.payloads;

import com.zentaza.mod.networking.ImmersivePose;
import com.zentaza.mod.networking.ImmersivePoseCodec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Поза выбранного игрока. */
public record SyncImmersivePosePayload(UUID playerId, ImmersivePose pose) implements CustomPacketPayload {
    public static final Type<SyncImmersivePosePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "zentaza", "sync_immersive_pose"));

    public static final StreamCodec<ByteBuf, SyncImmersivePosePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.writeUUID(buffer, payload.playerId());
                // The pose bytes follow straight after the UUID, so ImmersivePoseCodec.read starts
                // 4 bytes earlier than in ImmersivePosePayload, where the int sequence sits
                // between them.
                ImmersivePoseCodec.write(buffer, payload.pose());
            },
            buffer -> new SyncImmersivePosePayload(
                    PayloadCodecs.readUUID(buffer), ImmersivePoseCodec.read(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
