/*
 * Sends a list of up to 256 nickname entries, each a player UUID and a nickname limited to 96. The
 * writer rejects longer lists, then writes the count and each entry. The reader checks the count,
 * reads that many entries and wraps them in an immutable list.
 */
package com.zentaza.mod.networking.payloads;

import com.zentaza.mod.networking.NicknameEntry;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Снимок никнеймов игроков. */
public record SyncNicknamesPayload(List<NicknameEntry> entries) implements CustomPacketPayload {
    public static final Type<SyncNicknamesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "sync_nicknames"));
    public static final StreamCodec<ByteBuf, SyncNicknamesPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                List<NicknameEntry> entries = payload.entries();
                // The check runs before the count is written, so an oversized list throws with no
                // bytes added to the buffer.
                if (entries.size() > 256) {
                    throw new EncoderException("Too many nicknames in one packet: " + entries.size());
                }
                buffer.writeInt(entries.size());
                for (NicknameEntry entry : entries) {
                    PayloadCodecs.writeUUID(buffer, entry.playerId());
                    PayloadCodecs.writeString(buffer, entry.nickname(), 96);
                }
            },
            buffer -> {
                int count = buffer.readInt();
                // Guards the allocation below: -5 or 257 throw DecoderException, while 0 gives an
                // empty snapshot.
                if (count < 0 || count > 256) throw new DecoderException("Invalid nickname count " + count);
                List<NicknameEntry> entries = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    entries.add(new NicknameEntry(PayloadCodecs.readUUID(buffer),
                            PayloadCodecs.readString(buffer, 96)));
                }
                // List.copyOf gives the record an unmodifiable list, so receivers cannot alter the
                // decoded snapshot.
                return new SyncNicknamesPayload(List.copyOf(entries));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
