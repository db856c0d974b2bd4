package com.zentaza.mod.features.networking.server;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.common.data.SkinResolution;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zentaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ServerTextureCache {

    private static final ServerTextureCache INSTANCE = new ServerTextureCache();
    
    // Hash -> texture data
    private final Map<String, byte[]> textureCache = new ConcurrentHashMap<>();
    // Stores the resolution for each texture hash
    private final Map<String, SkinResolution> textureResolutions = new ConcurrentHashMap<>();
    // Stores in-progress chunk assemblies
    private final Map<String, ChunkAssembly> incompleteTextures = new ConcurrentHashMap<>();
    
    // Maximum cache size in bytes (100MB)
    private static final long MAX_CACHE_SIZE_BYTES = 100 * 1024 * 1024;

    public static ServerTextureCache getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a new texture in the cache if its hash is not already present.
     * If the cache is getting full, old textures will be removed.
     * @param hash The hash of the texture data.
     * @param data The raw byte data of the texture.
     */
    public void storeTexture(String hash, byte[] data) {
        storeTexture(hash, data, null);
    }
    
    /**
     * Stores a new texture in the cache if its hash is not already present.
     * If the cache is getting full, old textures will be removed.
     * @param hash The hash of the texture data.
     * @param data The raw byte data of the texture.
     * @param resolution The resolution of the texture.
     */
    public void storeTexture(String hash, byte[] data, @Nullable SkinResolution resolution) {
        // The first data stored for a hash wins; a later store with the same hash changes neither
        // the bytes nor the resolution.
        if (!textureCache.containsKey(hash)) {
            // Check if we need to clean up old textures
            if (getCurrentCacheSize() + data.length > MAX_CACHE_SIZE_BYTES) {
                cleanupOldTextures();
            }
            
            textureCache.put(hash, data);
            if (resolution != null) {
                textureResolutions.put(hash, resolution);
            }
            ZentaZa.LOGGER.info("[SERVER] Stored new texture with hash: {} (size: {} bytes, resolution: {})", 
                hash, data.length, resolution != null ? resolution.name() : "UNKNOWN");
        }
    }

    public boolean hasTexture(String hash) {
        return textureCache.containsKey(hash);
    }

    @Nullable
    public byte[] getTexture(String hash) {
        return textureCache.get(hash);
    }
    
    /**
     * Stores a chunk of a texture and assembles it when all chunks are received.
     * 
     * @param hash The hash of the texture data.
     * @param chunkIndex The index of this chunk (0-based).
     * @param totalChunks The total number of chunks for this texture.
     * @param chunkData The chunk data.
     * @param resolution The resolution of the texture.
     */
    public void storeTextureChunk(String hash, int chunkIndex, int totalChunks, byte[] chunkData, @Nullable SkinResolution resolution) {
        // A null chunk is logged with the chunk-count message.
        if (totalChunks <= 0 || chunkData == null) {
            ZentaZa.LOGGER.warn("[SERVER] Ignoring texture chunk with invalid chunk count {} for hash: {}", totalChunks, hash);
            return;
        }
        // This limit covers only unfinished uploads and is separate from the stored-texture
        // budget. Going over first drops the least recently updated other uploads; if still over,
        // it drops every chunk already received for this hash, so the upload has to start again.
        if (getPendingChunkBytes() + chunkData.length > MAX_CACHE_SIZE_BYTES) {
            evictOldestAssemblies(hash, chunkData.length);
        }
        if (getPendingChunkBytes() + chunkData.length > MAX_CACHE_SIZE_BYTES) {
            incompleteTextures.remove(hash);
            ZentaZa.LOGGER.warn("[SERVER] Pending texture chunks exceed cache size, dropping texture with hash: {}", hash);
            return;
        }

        // Get or create the assembly for this texture
        ChunkAssembly assembly = incompleteTextures.computeIfAbsent(hash, k -> new ChunkAssembly(totalChunks, resolution));
        
        // Add this chunk
        if (assembly.addChunk(chunkIndex, chunkData)) {
            // All chunks received, assemble and store the complete texture
            byte[] completeData = assembly.assembleTexture();
            if (completeData != null) {
                // Uses the resolution passed with the final chunk.
                storeTexture(hash, completeData, resolution);
            }
            // Removed even when assembly returned null, so a failed texture leaves nothing
            // pending.
            incompleteTextures.remove(hash);
        }
    }
    
    /**
     * Gets the resolution for a texture hash.
     * @param hash The texture hash
     * @return The resolution, or null if not found
     */
    @Nullable
    public SkinResolution getResolution(String hash) {
        return textureResolutions.get(hash);
    }
    
    private long getCurrentCacheSize() {
        // Sums every stored array on each call.
        return textureCache.values().stream().mapToLong(data -> data.length).sum();
    }

    private long getPendingChunkBytes() {
        return incompleteTextures.values().stream().mapToLong(ChunkAssembly::getReceivedBytes).sum();
    }

    private void evictOldestAssemblies(String keepHash, long needed) {
        while (getPendingChunkBytes() + needed > MAX_CACHE_SIZE_BYTES) {
            String oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, ChunkAssembly> entry : incompleteTextures.entrySet()) {
                long updated = entry.getValue().getLastUpdate();
                if (!entry.getKey().equals(keepHash) && (oldest == null || updated - oldestTime < 0)) {
                    oldest = entry.getKey();
                    oldestTime = updated;
                }
            }
            if (oldest == null) {
                return;
            }
            incompleteTextures.remove(oldest);
            ZentaZa.LOGGER.warn("[SERVER] Dropped unfinished texture upload with hash: {}", oldest);
        }
    }
    
    private void cleanupOldTextures() {
        // Simple strategy: remove 25% of textures when cache is full
        int toRemove = textureCache.size() / 4;
        // Removes the first entries in ConcurrentHashMap iteration order, which is not insertion
        // order.
        textureCache.keySet().stream()
            .limit(toRemove)
            .forEach(hash -> {
                textureCache.remove(hash);
                textureResolutions.remove(hash);
            });
        ZentaZa.LOGGER.info("[SERVER] Cleaned up {} textures from cache", toRemove);
    }

    /**
     * Clears the entire server texture cache.
     */
    public static void clear() {
        INSTANCE.textureCache.clear();
        INSTANCE.textureResolutions.clear();
        INSTANCE.incompleteTextures.clear();
        ZentaZa.LOGGER.info("[SERVER] Cleared texture cache.");
    }
    
    /**
     * Helper class to track the assembly of chunked textures
     */
    private static class ChunkAssembly {
        private final int totalChunks;
        private final Map<Integer, byte[]> chunks = new HashMap<>();
        private final SkinResolution resolution;
        private long receivedBytes = 0;
        private long lastUpdate = System.nanoTime();
        
        public ChunkAssembly(int totalChunks, @Nullable SkinResolution resolution) {
            this.totalChunks = totalChunks;
            this.resolution = resolution;
        }
        
        public synchronized boolean addChunk(int index, byte[] data) {
            if (index < 0 || index >= totalChunks || chunks.containsKey(index)) {
                return false;
            }
            
            chunks.put(index, data);
            receivedBytes += data.length;
            lastUpdate = System.nanoTime();
            
            // Indexes are distinct and inside [0, totalChunks), so a full count means every index
            // is present.
            return chunks.size() == totalChunks;
        }

        public synchronized long getReceivedBytes() {
            return receivedBytes;
        }

        public synchronized long getLastUpdate() {
            return lastUpdate;
        }
        
        @Nullable
        public synchronized byte[] assembleTexture() {
            if (chunks.size() != totalChunks) {
                return null;
            }
            
            // Calculate total size
            if (receivedBytes > Integer.MAX_VALUE) {
                return null;
            }
            int totalSize = (int) receivedBytes;
            
            // Combine all chunks
            byte[] result = new byte[totalSize];
            int offset = 0;
            // Copies in index order, so chunks may arrive in any order.
            for (int i = 0; i < totalChunks; i++) {
                byte[] chunk = chunks.get(i);
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            
            return result;
        }
    }
}
