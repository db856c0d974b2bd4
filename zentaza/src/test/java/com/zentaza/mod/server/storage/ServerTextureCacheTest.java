/*
 * Tests a server texture cache using generated noise PNGs. Each texture is hashed to a SHA-256
 * content id, prepared, and stored. The tests then check eviction under a byte budget, pins that
 * hold textures in place, and chunked uploads that are reassembled whatever order the chunks
 * arrive in. Each test builds its own cache.
 */
package com.zentaza.mod.server.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.common.data.ContentId;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ServerTextureCacheTest {
    private static final UUID OWNER = UUID.randomUUID();

    /** A 64x64 (or other size) PNG of noise, so each one is about as large as the raw pixels. */
    static byte[] png(int width, int height, long seed) throws IOException {
        // Random ints fill all four ARGB channels, so PNG compression has little to remove.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The seed makes each image repeatable, and distinct seeds give distinct bytes and so
        // distinct content ids.
        Random random = new Random(seed);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Hashes the bytes to get the id the cache expects, then asserts that preparing and storing
     * both succeed.
     */
    private static String store(ServerTextureCache cache, byte[] data) {
        String id = ContentId.Algorithm.SHA256.of(data);
        assertTrue(cache.storePreparedTexture(cache.prepareTexture(id, OWNER, "skin", data)));
        return id;
    }

    @Test
    void pinsKeepTexturesWithinTheBudgetAndUnpinnedOnesGiveWay() throws IOException {
        byte[][] skins = {png(64, 64, 1), png(64, 64, 2), png(64, 64, 3), png(64, 64, 4)};
        // This is the largest of the four PNG sizes, so every skin fits within it and three skins
        // fit the total budget.
        int limit = Arrays.stream(skins).mapToInt(skin -> skin.length).max().orElseThrow();
        // Room for three textures; pins may take two of them.
        ServerTextureCache cache = new ServerTextureCache(3L * limit, limit);
        String a = store(cache, skins[0]);
        String b = store(cache, skins[1]);
        String c = store(cache, skins[2]);
        UUID pool = UUID.randomUUID();
        UUID player = UUID.randomUUID();

        assertTrue(cache.tryReplaceSkinPins(pool, List.of(a, b)));
        // The pool's pins on a and b already use the pin allowance, so the player's pin on c is
        // refused.
        assertFalse(cache.tryReplaceSkinPins(player, List.of(c)));
        assertFalse(cache.isPinned(c));

        // A fourth texture drops the least recently used one nobody pins.
        String d = store(cache, skins[3]);
        // c was the only unpinned texture, so storing d evicts it.
        assertFalse(cache.isSkin(c));
        assertTrue(cache.isSkin(a) && cache.isSkin(b) && cache.isSkin(d));
        // The same bytes hashed with SHA-1 are expected to map to the stored SHA-256 id.
        assertEquals(ContentId.Algorithm.SHA256.of(skins[3]), cache.contentIdFor(ContentId.Algorithm.SHA1.of(skins[3]),
                ContentId.Algorithm.SHA256));

        cache.releaseAppearancePins(pool);
        // Releasing the pool's pins frees the allowance, so the player can pin d and a is no
        // longer held.
        assertTrue(cache.tryReplaceSkinPins(player, List.of(d)));
        assertFalse(cache.isPinned(a));
    }

    @Test
    void takesOnlyMatchingSkinPngsAndAssemblesChunksInAnyOrder() throws IOException {
        ServerTextureCache cache = new ServerTextureCache(1 << 20, 1 << 16);
        byte[] skin = png(64, 64, 7);
        String id = ContentId.Algorithm.SHA256.of(skin);
        // An id of zeros does not match the data's hash, so preparation returns null.
        assertNull(cache.prepareTexture("0".repeat(64), OWNER, "skin", skin));
        byte[] legacy = png(64, 32, 8);
        // A 64x32 PNG is refused even though its id is correct.
        assertNull(cache.prepareTexture(ContentId.Algorithm.SHA256.of(legacy), OWNER, "skin", legacy));
        byte[] text = "not a png".getBytes();
        assertNull(cache.prepareTexture(ContentId.Algorithm.SHA256.of(text), OWNER, "skin", text));

        int half = skin.length / 2;
        byte[] first = Arrays.copyOfRange(skin, 0, half);
        byte[] second = Arrays.copyOfRange(skin, half, skin.length);
        assertEquals(ServerTextureCache.UploadResult.PENDING, cache.acceptChunk(OWNER, id, "skin", 1, 2, second));
        // Sending chunk 1 a second time is rejected, and nothing is stored.
        assertEquals(ServerTextureCache.UploadResult.REJECTED, cache.acceptChunk(OWNER, id, "skin", 1, 2, second));
        assertFalse(cache.isSkin(id));
        // After the rejection, the same chunk is accepted afresh. Chunk 0 then completes the
        // upload, and the stored bytes equal the halves joined in index order.
        assertEquals(ServerTextureCache.UploadResult.PENDING, cache.acceptChunk(OWNER, id, "skin", 1, 2, second));
        assertEquals(ServerTextureCache.UploadResult.STORED, cache.acceptChunk(OWNER, id, "skin", 0, 2, first));
        assertArrayEquals(skin, cache.getTexture(id));
    }
}
