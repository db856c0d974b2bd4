package com.zentaza.mod.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Content ids of byte arrays. */
public final class HashUtil {
    private HashUtil() {}

    /**
     * The strong content id: the SHA-256 of the bytes as 64 lowercase hex digits, or null for null
     * bytes.
     */
    public static String computeContentId(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
