/*
 * Hashes one byte array under every ContentId algorithm and keeps the ids in an enum map, so
 * callers can read one id by algorithm, the strong SHA-256 one, or all of them.
 */
package com.zentaza.mod.common.data;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/** Every content id of one byte array, one per {@link ContentId.Algorithm}. */
public final class ContentAliases {
    private final Map<ContentId.Algorithm, String> ids;

    private ContentAliases(Map<ContentId.Algorithm, String> ids) {
        this.ids = ids;
    }

    /**
     * Digests the data once per algorithm. With SHA1 and SHA256 declared, the map holds two ids:
     * 40 and 64 hex digits.
     */
    public static ContentAliases forBytes(byte[] data) {
        Map<ContentId.Algorithm, String> ids = new EnumMap<>(ContentId.Algorithm.class);
        for (ContentId.Algorithm algorithm : ContentId.Algorithm.values()) {
            ids.put(algorithm, algorithm.of(data));
        }
        return new ContentAliases(ids);
    }

    public String id(ContentId.Algorithm algorithm) {
        return ids.get(algorithm);
    }

    /** The strong id. */
    public String sha256() {
        return id(ContentId.Algorithm.SHA256);
    }

    /**
     * EnumMap gives the values in the enum's declaration order, so the SHA-1 id comes before the
     * SHA-256 one.
     */
    public Collection<String> all() {
        return ids.values();
    }
}
