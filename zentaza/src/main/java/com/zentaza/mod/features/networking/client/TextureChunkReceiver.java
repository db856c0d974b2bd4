/*
 * Reassembles textures the server sends in chunks, keyed by hash, and stores each finished one on
 * the client. A caller records the expected texture type for a hash with registerPendingRequest,
 * and chunk packets then feed receiveChunk. receiveChunk collects the pieces in a per-hash
 * ChunkAssembly until every index is present. The joined bytes are saved with that type and the
 * first chunk's resolution, and the refresh of the texture's users is handed to the client thread.
 * Both maps are concurrent and each assembly synchronizes on itself, so receiveChunk can be
 * entered from more than one thread.
 */
package com.zentaza.mod.features.networking.client;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

public class TextureChunkReceiver {
    private static final TextureChunkReceiver INSTANCE = new TextureChunkReceiver();

    /**
     * Partly received textures by hash; an entry exists from the first chunk for a hash until that
     * hash completes.
     */
    private final Map<String, ChunkAssembly> incompleteTextures = new ConcurrentHashMap<>();
    /**
     * Expected texture type per requested hash; the entry is removed when that hash completes.
     */
    private final Map<String, String> pendingRequestTypes = new ConcurrentHashMap<>();

    public static TextureChunkReceiver getInstance() {
        return INSTANCE;
    }

    public void registerPendingRequest(String hash, String type) {
        this.pendingRequestTypes.put(hash, type);
    }

    public void receiveChunk(String hash, int chunkIndex, int totalChunks, byte[] chunkData, @Nullable SkinResolution resolution) {
        // The first chunk for a hash fixes totalChunks and resolution for the whole assembly, and
        // values carried by later chunks for that hash are ignored.
        ChunkAssembly assembly = incompleteTextures.computeIfAbsent(hash, k -> new ChunkAssembly(totalChunks, resolution));

        // addChunk is true only for the chunk that brings the count to totalChunks, so this block
        // runs once per assembly. For example, with totalChunks 3, indexes 0, 2 and 1 complete on
        // the third call, and a repeated index returns false.
        if (assembly.addChunk(chunkIndex, chunkData)) {
            byte[] completeData = assembly.assembleTexture();
            // A null here (a missing index or a total over the int range) skips saving, but the
            // entry is still removed below.
            if (completeData != null) {
                String type = pendingRequestTypes.remove(hash);
                if (type == null) {
                    ZentaZa.LOGGER.warn("Received texture for hash {} without a pending request type, defaulting to 'skin'", hash);
                    type = "skin";
                }

                LocalAssetManager.INSTANCE.saveTextureAndCreateMetadata(hash, completeData, type, assembly.resolution);

                // The refresh goes through the Minecraft instance's execute, so it runs on the
                // client thread, after the save above.
                Minecraft.m_91087_().execute(() -> {
                    ClientSkinManager.getInstance().refreshUsersOfTexture(hash);
                });
            }
            // Dropping the finished entry lets the same hash be downloaded again later into a
            // fresh assembly.
            incompleteTextures.remove(hash);
        }
    }

    private static class ChunkAssembly {
        private final Map<Integer, byte[]> chunks = new HashMap<>();
        private final int totalChunks;
        private final SkinResolution resolution;

        public ChunkAssembly(int totalChunks, @Nullable SkinResolution resolution) {
            this.totalChunks = totalChunks;
            this.resolution = resolution;
        }

        public synchronized boolean addChunk(int index, byte[] data) {
            // Out-of-range indexes, null data and repeated indexes are refused. The map's size
            // therefore counts distinct valid indexes, and reaching totalChunks means every index
            // from 0 to totalChunks-1 is present.
            if (index < 0 || index >= totalChunks || data == null || chunks.containsKey(index)) {
                return false;
            }
            chunks.put(index, data);
            return chunks.size() == totalChunks;
        }

        @Nullable
        public synchronized byte[] assembleTexture() {
            if (chunks.size() != totalChunks) return null;
            // Lengths are summed as a long so that a large number of chunks cannot wrap an int
            // before the range check.
            long totalSize = 0;
            for (byte[] chunk : chunks.values()) totalSize += chunk.length;
            if (totalSize > Integer.MAX_VALUE) return null;
            byte[] result = new byte[(int) totalSize];
            int offset = 0;
            // Chunks are copied in index order, not map order, each starting where the previous
            // one ended. Lengths 30000, 30000 and 512 land at offsets 0, 30000 and 60000.
            for (int i = 0; i < totalChunks; i++) {
                byte[] chunk = chunks.get(i);
                if (chunk == null) return null;
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            return result;
        }
    }
}
