/*
 * Sends a snapshot of the skin pool and of the assigned players. CODEC writes a pool count and
 * then, for each entry, its name, skin id and model strings, followed by an assigned count and the
 * UUIDs. The decoder reads the same sequence and rejects out-of-range counts before allocating. It
 * returns a record holding immutable copies of both lists.
 */
package com.zentaza.mod.networking.payloads;

import com.zentaza.mod.networking.PoolSkinEntry;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinAdminStatePayload(
        List<PoolSkinEntry> pool, List<UUID> assigned) implements CustomPacketPayload {

    public static final Type<SkinAdminStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "skin_admin_state"));

    /** Снимок ограничен 64 скинами в пуле и 1024 назначенными игроками. */
    public static final StreamCodec<ByteBuf, SkinAdminStatePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Both sizes are checked before the first write, so an oversized snapshot throws
                // without leaving a partial pool in the buffer.
                if (payload.pool().size() > 64
                        || payload.assigned().size() > 1024) {
                    throw new EncoderException("Skin admin state over its bounds");
                }
                buffer.writeInt(payload.pool().size());
                for (PoolSkinEntry entry : payload.pool()) {
                    // Entry fields go out as name, skinId and model with limits 96, 256 and 16.
                    // The reader passes the three strings to the PoolSkinEntry constructor by
                    // position, so that constructor's parameter order has to match this write
                    // order.
                    PayloadCodecs.writeString(buffer, entry.name(), 96);
                    PayloadCodecs.writeString(buffer, entry.skinId(), 256);
                    PayloadCodecs.writeString(buffer, entry.model(), 16);
                }
                buffer.writeInt(payload.assigned().size());
                for (UUID player : payload.assigned()) {
                    PayloadCodecs.writeUUID(buffer, player);
                }
            },
            buffer -> {
                int poolSize = buffer.readInt();
                // A bad pool count fails before allocation: -1 or 65 throw DecoderException, while
                // 0 gives an empty pool and the reader moves straight on to the assigned count.
                if (poolSize < 0 || poolSize > 64) {
                    throw new DecoderException("Invalid pool size " + poolSize);
                }
                List<PoolSkinEntry> pool = new ArrayList<>(poolSize);
                for (int index = 0; index < poolSize; index++) {
                    pool.add(new PoolSkinEntry(
                            PayloadCodecs.readString(buffer, 96),
                            PayloadCodecs.readString(buffer, 256),
                            PayloadCodecs.readString(buffer, 16)));
                }
                int assignedSize = buffer.readInt();
                // The same guard applies to assigned players: 1024 passes, while 1025 or any
                // negative value throws.
                if (assignedSize < 0 || assignedSize > 1024) {
                    throw new DecoderException("Invalid assigned count " + assignedSize);
                }
                List<UUID> assigned = new ArrayList<>(assignedSize);
                for (int index = 0; index < assignedSize; index++) {
                    assigned.add(PayloadCodecs.readUUID(buffer));
                }
                return new SkinAdminStatePayload(List.copyOf(pool), List.copyOf(assigned));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
