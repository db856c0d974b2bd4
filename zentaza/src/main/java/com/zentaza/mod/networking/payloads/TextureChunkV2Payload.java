package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One chunk of a texture, keyed by the texture's strong content id. The wire order is
 * contentId (bounded at 64), textureType ({@code "skin"}, bounded at 16), index, total, then the
 * chunk's length and bytes. A texture travels in at most 547 chunks of at most 30720 bytes (16 MiB).
 * It carries both directions: a client's upload to the server, and a texture the server sends a
 * client that asked for it.
 */
public record TextureChunkV2Payload(
        String contentId, String textureType, int index, int total, byte[] chunk) implements CustomPacketPayload {
    public static final Type<TextureChunkV2Payload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "texture_chunk_v2"));

    public static final StreamCodec<ByteBuf, TextureChunkV2Payload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Checked before anything is written; the decoder refuses the same.
                if (payload.chunk().length > 30720) {
                    throw new EncoderException("Texture chunk too large: " + payload.chunk().length);
                }
                PayloadCodecs.writeString(buffer, payload.contentId(), 64);
                PayloadCodecs.writeString(buffer, payload.textureType(), 16);
                buffer.writeInt(payload.index());
                buffer.writeInt(payload.total());
                buffer.writeInt(payload.chunk().length);
                buffer.writeBytes(payload.chunk());
            },
            buffer -> {
                String contentId = PayloadCodecs.readString(buffer, 64);
                String textureType = PayloadCodecs.readString(buffer, 16);
                int index = buffer.readInt();
                int total = buffer.readInt();
                int length = buffer.readInt();
                // Checked before the chunk is allocated.
                if (total < 1 || total > 547 || index < 0 || index >= total) {
                    throw new DecoderException("Invalid chunk " + index + " of " + total);
                }
                if (length < 0 || length > 30720 || length > buffer.readableBytes()) {
                    throw new DecoderException("Invalid chunk length " + length);
                }
                byte[] chunk = new byte[length];
                buffer.readBytes(chunk);
                return new TextureChunkV2Payload(contentId, textureType, index, total, chunk);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
