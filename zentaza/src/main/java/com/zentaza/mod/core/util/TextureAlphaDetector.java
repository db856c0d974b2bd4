package com.zentaza.mod.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per texture, whether it has transparent pixels. The answers describe the textures
 * loaded now, so a resource reload clears them.
 */
public class TextureAlphaDetector {

    private static final Map<String, Boolean> TRANSPARENCY_CACHE = new ConcurrentHashMap<>();

    public static void clearCache() {
        TRANSPARENCY_CACHE.clear();
    }
}
