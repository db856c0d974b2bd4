/*
 * Keeps one shared map from a hash string to its AnimationMetadata, held by the INSTANCE
 * singleton. The map is a ConcurrentHashMap, so several threads can use it at once. Entries are
 * only ever added, never replaced, until the static clear empties the whole map.
 */
package com.zentaza.mod.features.networking.server;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.common.data.AnimationMetadata;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zentaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ServerAnimationCache {

    private static final ServerAnimationCache INSTANCE = new ServerAnimationCache();
    private final Map<String, AnimationMetadata> metadataCache = new ConcurrentHashMap<>();

    public static ServerAnimationCache getInstance() {
        return INSTANCE;
    }

    public void storeMetadata(String hash, AnimationMetadata metadata) {
        // The first metadata stored for a hash wins; a later call with the same hash is dropped
        // without any log line.
        if (!metadataCache.containsKey(hash)) {
            metadataCache.put(hash, metadata);
            ZentaZa.LOGGER.info("[SERVER] Stored new animation metadata for hash: {}", hash);
        }
    }

    public boolean hasMetadata(String hash) {
        return metadataCache.containsKey(hash);
    }

    public AnimationMetadata getMetadata(String hash) {
        // An unknown hash gives null, so callers can check hasMetadata first.
        return metadataCache.get(hash);
    }

    /**
     * Returns an unmodifiable view of the animation metadata cache.
     * @return Read-only map of hash -> AnimationMetadata
     */
    public Map<String, AnimationMetadata> getMetadataCacheView() {
        // The view is live: entries stored or cleared later show up in it, but it cannot be used
        // to change the map.
        return Collections.unmodifiableMap(metadataCache);
    }

    public static void clear() {
        INSTANCE.metadataCache.clear();
        ZentaZa.LOGGER.info("[SERVER] Cleared animation metadata cache.");
    }
}
