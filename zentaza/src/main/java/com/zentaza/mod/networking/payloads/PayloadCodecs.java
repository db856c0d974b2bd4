package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The wire forms the payloads share, as Minecraft writes them: a UUID is two longs (most, then
 * least significant bits); a string is its UTF-8 byte length as a VarInt, then the bytes, bounded
 * at {@code maxLength} characters (and so at three bytes per character).
 */
final class PayloadCodecs {

    private PayloadCodecs() {
    }

    static void writeUUID(ByteBuf buffer, UUID value) {
        buffer.writeLong(value.getMostSignificantBits());
        buffer.writeLong(value.getLeastSignificantBits());
    }

    static UUID readUUID(ByteBuf buffer) {
        return new UUID(buffer.readLong(), buffer.readLong());
    }

    /** Throws EncoderException, before writing anything, when the string is over its bound. */
    static void writeString(ByteBuf buffer, String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new EncoderException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes(maxLength)) {
            throw new EncoderException("String too long (" + bytes.length + " bytes > " + maxBytes(maxLength) + ")");
        }
        writeVarInt(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }

    /** Throws DecoderException when the length is negative, over the bound or past the buffer. */
    static String readString(ByteBuf buffer, int maxLength) {
        int length = readVarInt(buffer);
        if (length < 0 || length > maxBytes(maxLength)) {
            throw new DecoderException("Invalid string length " + length + " (max " + maxBytes(maxLength) + " bytes)");
        }
        if (length > buffer.readableBytes()) {
            throw new DecoderException("String length " + length + " past the end of the buffer");
        }
        String value = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
        buffer.skipBytes(length);
        if (value.length() > maxLength) {
            throw new DecoderException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    private static int maxBytes(int maxLength) {
        return maxLength * 3;
    }

    /** Seven bits per byte, low bits first; the high bit marks that more bytes follow. */
    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = buffer.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarInt too big");
    }
}
