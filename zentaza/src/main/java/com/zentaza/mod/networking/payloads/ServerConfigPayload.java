/*
 * Sends four server switches as a fixed seven-byte body: a four-byte cooldown in seconds, then
 * three one-byte booleans. The decoder reads them back in the same order, so a field added on one
 * side only shifts every later value.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The server's feature switches a client obeys while it plays there (its server override). */
public record ServerConfigPayload(int skinChangeCooldownSeconds, boolean allowNicknames,
        boolean allowHiddenArmor, boolean allowImmersivePoses) implements CustomPacketPayload {
    public static final Type<ServerConfigPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "server_config"));

    /**
     * The constructor's arguments follow the write order, so a new field goes at the same place in
     * both lambdas.
     */
    public static final StreamCodec<ByteBuf, ServerConfigPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // No range check on either side; zero or negative seconds pass through unchanged.
                buffer.writeInt(payload.skinChangeCooldownSeconds());
                buffer.writeBoolean(payload.allowNicknames());
                buffer.writeBoolean(payload.allowHiddenArmor());
                buffer.writeBoolean(payload.allowImmersivePoses());
            },
            buffer -> new ServerConfigPayload(buffer.readInt(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
