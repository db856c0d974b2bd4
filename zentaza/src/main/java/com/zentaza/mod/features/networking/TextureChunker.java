/*
 * Splits a texture byte array into slices of at most 30000 bytes and wraps each slice in a chunk
 * packet carrying the hash, its index, the total count and the optional resolution. The upload and
 * download methods run the same loop, differing only in which packet type they build.
 * shouldUseChunking applies the same 30000 threshold, so callers can pick between sending whole
 * and this path.
 */
package com.zentaza.mod.features.networking;

import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.features.networking.packet.C2STextureChunkPacket;
import com.zentaza.mod.features.networking.packet.S2CTextureChunkPacket;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Utility class for splitting large textures into chunks for network transmission.
 */
public class TextureChunker {
    
    // Maximum chunk size in bytes
    private static final int MAX_CHUNK_SIZE = 30000;
    
    /**
     * Chunks a texture for C2S upload
     */
    public static List<C2STextureChunkPacket> chunkTextureForUpload(String hash, byte[] data, @Nullable SkinResolution resolution) {
        List<C2STextureChunkPacket> chunks = new ArrayList<>();
        // Rounds up, so 70000 bytes gives 3 chunks of 30000, 30000 and 10000; exactly 30000 gives
        // 1, and an empty array gives 0 and thus an empty list.
        int totalChunks = (int) Math.ceil((double) data.length / MAX_CHUNK_SIZE);
        
        for (int i = 0; i < totalChunks; i++) {
            int start = i * MAX_CHUNK_SIZE;
            // Clamps the last slice to the end of the array so it may be shorter than the rest.
            int end = Math.min(start + MAX_CHUNK_SIZE, data.length);
            // Each chunk gets its own copy, so later changes to data do not alter packets already
            // built.
            byte[] chunkData = new byte[end - start];
            System.arraycopy(data, start, chunkData, 0, end - start);
            
            // Indexes are zero-based, and every chunk carries the same hash, totalChunks and
            // resolution.
            chunks.add(new C2STextureChunkPacket(hash, i, totalChunks, chunkData, resolution));
        }
        
        return chunks;
    }
    
    /**
     * Chunks a texture for S2C download
     */
    public static List<S2CTextureChunkPacket> chunkTextureForDownload(String hash, byte[] data, @Nullable SkinResolution resolution) {
        List<S2CTextureChunkPacket> chunks = new ArrayList<>();
        // Same rounding as the upload path: 70000 bytes becomes 3 download chunks.
        int totalChunks = (int) Math.ceil((double) data.length / MAX_CHUNK_SIZE);
        
        for (int i = 0; i < totalChunks; i++) {
            int start = i * MAX_CHUNK_SIZE;
            int end = Math.min(start + MAX_CHUNK_SIZE, data.length);
            byte[] chunkData = new byte[end - start];
            System.arraycopy(data, start, chunkData, 0, end - start);
            
            chunks.add(new S2CTextureChunkPacket(hash, i, totalChunks, chunkData, resolution));
        }
        
        return chunks;
    }
    
    /**
     * Determines if a texture is large enough to require chunking
     */
    public static boolean shouldUseChunking(byte[] data) {
        // Strictly greater, so a texture of exactly 30000 bytes is sent unchunked, matching the
        // single chunk the methods above would produce.
        return data.length > MAX_CHUNK_SIZE;
    }
}
