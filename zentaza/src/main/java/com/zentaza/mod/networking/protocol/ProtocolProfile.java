package com.zentaza.mod.networking.protocol;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * What one connection may carry. A connection is {@link Mode#LOCAL_ONLY} until the peer answers
 * the handshake (the reason says why, for instance {@code "awaiting-protocol-ack"}); after that it
 * is {@link Mode#NEGOTIATED}, with the protocol version, the agreed capabilities and the upload
 * limits.
 *
 * @param maximumUploadBytes the largest texture the peer accepts, in bytes
 * @param maximumChunkBytes the largest upload chunk the peer accepts, in bytes
 */
public record ProtocolProfile(Mode mode, @Nullable String reason, int version,
        Set<ProtocolCapability> capabilities, int maximumUploadBytes, int maximumChunkBytes) {

    public enum Mode {
        /** Nothing of the mod is exchanged on this connection. */
        LOCAL_ONLY,
        /** The handshake completed. */
        NEGOTIATED
    }

    public ProtocolProfile {
        capabilities = Set.copyOf(capabilities);
    }

    /** A profile that carries nothing, for the given reason. */
    public static ProtocolProfile localOnly(@Nullable String reason) {
        return new ProtocolProfile(Mode.LOCAL_ONLY, reason, 0, Set.of(), 0, 0);
    }

    public boolean negotiated() {
        return mode == Mode.NEGOTIATED;
    }

    /** Only a negotiated profile supports anything. */
    public boolean supports(ProtocolCapability capability) {
        return negotiated() && capabilities.contains(capability);
    }
}
