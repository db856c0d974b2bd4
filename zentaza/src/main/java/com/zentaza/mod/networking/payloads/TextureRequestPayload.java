/*
 * Carries a content id and a texture type as two length-prefixed UTF-8 strings through
 * PayloadCodecs, bounded at 64 and 16 characters, the same bounds TextureChunkV2Payload uses for
 * those fields.
 */
package com.zentaza.mod.networking.payloads;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A client asks the server for a texture it holds, by content id; the server answers with
 *  {@link TextureChunkV2Payload} chunks. */
public record TextureRequestPayload(String contentId, String textureType) implements CustomPacketPayload {
    public static final Type<TextureRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zentaza", "texture_request"));

    /**
     * Decoding throws DecoderException on a bad length; for example, a declared contentId length
     * of 193 exceeds 64 times 3 bytes.
     */
    public static final StreamCodec<ByteBuf, TextureRequestPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // A contentId over 64 characters throws EncoderException before any of its bytes
                // are written.
                PayloadCodecs.writeString(buffer, payload.contentId(), 64);
                PayloadCodecs.writeString(buffer, payload.textureType(), 16);
            },
            buffer -> new TextureRequestPayload(PayloadCodecs.readString(buffer, 64),
                    PayloadCodecs.readString(buffer, 16)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
