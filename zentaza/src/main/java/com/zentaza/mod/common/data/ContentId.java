package com.zentaza.mod.common.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Content ids: the digest of a texture's bytes as lowercase hex. */
public final class ContentId {
    private ContentId() {}

    public enum Algorithm {
        /** The weaker id older clients hashed with: 40 hex digits. */
        SHA1("SHA-1"),
        /** The strong id: 64 hex digits. */
        SHA256("SHA-256");

        private final String digestName;

        Algorithm(String digestName) {
            this.digestName = digestName;
        }

        /** The id of {@code data} under this algorithm. */
        public String of(byte[] data) {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance(digestName).digest(data));
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform is required to provide SHA-1 and SHA-256.
                throw new IllegalStateException(digestName + " is not available", e);
            }
        }
    }
}
