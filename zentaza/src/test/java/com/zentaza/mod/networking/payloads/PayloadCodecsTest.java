/*
 * Checks that each network payload's stream codec writes and reads back an equal value, and that
 * over-long strings and out-of-range texture chunks are refused on both encode and decode. The
 * roundTrip helper encodes into a fresh buffer and then decodes from that same buffer. A codec
 * whose write and read sides disagree on field count or order fails there, either by inequality or
 * by leftover bytes. The refusal tests build the wire bytes by hand with PayloadCodecs.writeString
 * and raw ints. That lets the decoders receive input their own encoders would already reject.
 */
package com.zentaza.mod.networking.payloads;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaza.mod.networking.ImmersivePose;
import com.zentaza.mod.networking.NicknameEntry;
import com.zentaza.mod.networking.PoolSkinEntry;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PayloadCodecsTest {

    /**
     * A fixed id keeps every sample and its encoded bytes the same from run to run.
     */
    private static final UUID PLAYER = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");
    /**
     * A 64-character tail after the local_skin: prefix; the same length, 65 characters, is refused
     * as a content id further down.
     */
    private static final String SKIN = "local_skin:" + "ab".repeat(32);

    /**
     * The unchecked casts let one map hold codecs of different payload types; the payload passed
     * in fixes T for the cast.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(StreamCodec<ByteBuf, ?> codec, T payload) {
        ByteBuf buffer = Unpooled.buffer();
        ((StreamCodec<ByteBuf, T>) codec).encode(buffer, payload);
        T decoded = ((StreamCodec<ByteBuf, T>) codec).decode(buffer);
        // Decoding could succeed while bytes remain unread; this catches a field the encoder
        // writes that the decoder never reads.
        assertEquals(0, buffer.readableBytes(), payload.getClass().getSimpleName() + " left bytes");
        return decoded;
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        // Samples use edge values: 255, a negative int, -1L, an empty string, multi-byte text and
        // more than one UUID. Payloads are map keys, so Map.ofEntries throws if two samples are
        // equal.
        Map<Object, StreamCodec<ByteBuf, ?>> samples = Map.ofEntries(
                Map.entry(new ArmorVisibilityPayload(PLAYER, 255), ArmorVisibilityPayload.CODEC),
                Map.entry(new AssignedSkinPayload(SKIN, "slim"), AssignedSkinPayload.CODEC),
                Map.entry(new CooldownUpdatePayload(1_700_000_000_123L), CooldownUpdatePayload.CODEC),
                Map.entry(new ImmersivePosePayload(PLAYER, -7, new ImmersivePose(ImmersivePose.SIT, 90.5F, 1, 3, 2)),
                        ImmersivePosePayload.CODEC),
                Map.entry(new NicknameResultPayload(42, 200, "Ёжик ⚡", -1L), NicknameResultPayload.CODEC),
                Map.entry(new SetNicknamePayload(PLAYER, 9, ""), SetNicknamePayload.CODEC),
                Map.entry(new SkinAdminPayload(3, 2, List.of(PLAYER, new UUID(0, 1)), SKIN, "classic", "steve"),
                        SkinAdminPayload.CODEC),
                Map.entry(new SkinAdminResultPayload(3, 7, 64), SkinAdminResultPayload.CODEC),
                Map.entry(new SkinAdminStatePayload(List.of(new PoolSkinEntry("steve", SKIN, "classic")), List.of(PLAYER)),
                        SkinAdminStatePayload.CODEC),
                Map.entry(new SyncAppearanceElytraPayload(PLAYER, SKIN, "known:vanilla", "", "slim"),
                        SyncAppearanceElytraPayload.CODEC),
                Map.entry(new SyncImmersivePosePayload(PLAYER, ImmersivePose.OFF), SyncImmersivePosePayload.CODEC),
                Map.entry(new SyncNicknamesPayload(List.of(new NicknameEntry(PLAYER, "Alex"))), SyncNicknamesPayload.CODEC),
                Map.entry(new UpdateAppearanceElytraPayload(PLAYER, SKIN, "", "local_cape:1", "classic"),
                        UpdateAppearanceElytraPayload.CODEC));
        // The check depends on each payload's equals comparing its fields.
        samples.forEach((payload, codec) -> assertEquals(payload, roundTrip(codec, payload)));

        // The byte -1 checks that a signed byte survives the trip.
        byte[] bytes = {1, 2, 3, -1};
        // Compared field by field because a Java array's equals compares identity, so the chunk
        // bytes need assertArrayEquals.
        TextureChunkV2Payload chunk = roundTrip(TextureChunkV2Payload.CODEC,
                new TextureChunkV2Payload("ab".repeat(32), "skin", 2, 3, bytes));
        assertEquals(List.of("ab".repeat(32), "skin", 2, 3), List.of(chunk.contentId(), chunk.textureType(),
                chunk.index(), chunk.total()));
        assertArrayEquals(bytes, chunk.chunk());
    }

    @Test
    void overLongStringsAreRefusedBothWays() {
        // 97 and 257 characters serve as over-long lengths for names and for ids, and
        // "x".repeat(17) does the same for the model field.
        String name97 = "n".repeat(97);
        String id257 = "i".repeat(257);
        Map<Object, StreamCodec<ByteBuf, ?>> tooLong = Map.of(
                new AssignedSkinPayload(id257, "slim"), AssignedSkinPayload.CODEC,
                new NicknameResultPayload(1, 0, name97, 0), NicknameResultPayload.CODEC,
                new SetNicknamePayload(PLAYER, 1, name97), SetNicknamePayload.CODEC,
                new SkinAdminPayload(1, 0, List.of(), SKIN, "classic", name97), SkinAdminPayload.CODEC,
                new SkinAdminStatePayload(List.of(new PoolSkinEntry(name97, SKIN, "slim")), List.of()),
                SkinAdminStatePayload.CODEC,
                new SyncAppearanceElytraPayload(PLAYER, SKIN, id257, "", "slim"), SyncAppearanceElytraPayload.CODEC,
                new SyncNicknamesPayload(List.of(new NicknameEntry(PLAYER, name97))), SyncNicknamesPayload.CODEC,
                new UpdateAppearanceElytraPayload(PLAYER, SKIN, "", "", "x".repeat(17)), UpdateAppearanceElytraPayload.CODEC,
                new TextureChunkV2Payload("a".repeat(65), "skin", 0, 1, new byte[1]), TextureChunkV2Payload.CODEC);
        // The encoder throws before roundTrip reaches decode; the class name labels which payload
        // failed to throw.
        tooLong.forEach((payload, codec) -> assertThrows(EncoderException.class,
                () -> roundTrip(codec, payload), payload.getClass().getSimpleName()));

        // A peer that writes past the bound is refused on read, in bytes and in characters.
        ByteBuf overChars = Unpooled.buffer();
        // "é" takes two bytes in UTF-8, so this writes 300 characters in 600 bytes. The 300 bound
        // lets the write pass, but AssignedSkinPayload already refuses 257 characters on encode,
        // so its decoder must refuse 300.
        PayloadCodecs.writeString(overChars, "é".repeat(300), 300);
        assertThrows(DecoderException.class, () -> AssignedSkinPayload.CODEC.decode(overChars));
        ByteBuf overBytes = Unpooled.buffer();
        // Written with a bound of 49, then read with a bound of 16, so the reader sees more than
        // it allows.
        PayloadCodecs.writeString(overBytes, "a".repeat(49), 49);
        assertThrows(DecoderException.class, () -> PayloadCodecs.readString(overBytes, 16));
    }

    @Test
    void textureChunkDecoderRefusesCountsAndSizesOutOfBounds() {
        // Each row is {index, total, chunk length}: a total of zero, an index equal to total, a
        // negative index, a total of 548 and a chunk of 30721 bytes.
        int[][] bad = {{0, 0, 1}, {3, 3, 1}, {-1, 2, 1}, {0, 548, 1}, {0, 1, 30721}};
        for (int[] chunk : bad) {
            ByteBuf buffer = Unpooled.buffer();
            // Writes the content id and texture type as the encoder does, with bounds 64 and 16,
            // so only the three numbers are out of range.
            PayloadCodecs.writeString(buffer, "ab".repeat(32), 64);
            PayloadCodecs.writeString(buffer, "skin", 16);
            buffer.writeInt(chunk[0]).writeInt(chunk[1]).writeInt(chunk[2]).writeBytes(new byte[chunk[2]]);
            // Each row gets its own buffer, so a decoder that stops partway cannot leave bytes
            // behind for the next row.
            assertThrows(DecoderException.class, () -> TextureChunkV2Payload.CODEC.decode(buffer));
        }
        // The 30721-byte chunk the decoder refuses is refused on encode too.
        assertThrows(EncoderException.class, () -> TextureChunkV2Payload.CODEC.encode(Unpooled.buffer(),
                new TextureChunkV2Payload("ab".repeat(32), "skin", 0, 1, new byte[30721])));
    }
}
