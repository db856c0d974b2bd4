package com.zentaza.mod.server.data;

import com.zentaza.mod.common.data.ContentAliases;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.common.util.SkinModelDetector;
import com.zentaza.mod.networking.PoolSkinEntry;
import com.zentaza.mod.platform.ZentaZaInfo;
import com.zentaza.mod.server.storage.ServerTextureCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Reads the directory full of PNG skins that feeds the skin pool.
 *
 * <p>
 * {@link #prepare} lists the directory, reads every file and runs it through
 * {@link ServerTextureCache#prepareTexture}. {@link #commit} then stores what was
 * prepared in the cache and adds it to the pool store.
 * </p>
 *
 * <p>
 * The skins are owned by {@link #OWNER} rather than by any player, so they are
 * kept apart from what players uploaded.
 * </p>
 */
public final class SkinPoolFolder {
    /** The directory, relative to the world directory. */
    public static final String DIRECTORY_NAME = "zentaza-skins";

    /** Owns every skin this directory contributes. A fixed name-based UUID. */
    public static final UUID OWNER = UUID.nameUUIDFromBytes("zentaza:skin-folder".getBytes(StandardCharsets.UTF_8));

    /** The most files read from the directory. */
    private static final int MAX_FILES = 64;

    /**
     * A read and accepted skin waiting to be committed. {@link #commit} closes its
     * texture.
     */
    public record Found(String name, String model, ServerTextureCache.PreparedTexture texture) {
    }

    private SkinPoolFolder() {
    }

    /** Creates the directory when it does not exist yet; a failure is reported, not thrown. */
    public static void createIfMissing(Path directory) {
        try {
            // With NOFOLLOW_LINKS, a symbolic link at this path counts as present, even a broken
            // one, so no directory is created through it.
            if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(directory);
            }
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.warn("Unable to create the skin pool folder {}", directory, e);
        }
    }

    /**
     * Reads and validates everything in {@code directory}. Returns an empty list
     * when the directory does not exist, cannot be read, or holds nothing usable.
     * A file that fails becomes a log line and is skipped.
     */
    public static List<Found> prepare(Path directory) {
        List<Found> found = new ArrayList<>();
        // A symbolic link to a directory is not followed here, so a linked folder contributes
        // nothing.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return found;
        }
        List<Path> files = new ArrayList<>();
        // The glob matches only an all-lowercase or all-uppercase extension, so a file ending in
        // ".Png" is never listed. Every listed name ends in a four-character extension, which the
        // base-name cut below relies on.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory, "*.{png,PNG}")) {
            for (Path file : entries) {
                // The cap is applied while listing, before the sort. With more than 64 files,
                // which ones are read depends on the directory's listing order.
                if (files.size() >= MAX_FILES) {
                    break;
                }
                // Directories and links named like a PNG are skipped and do not count toward the
                // cap.
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    files.add(file);
                }
            }
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.warn("Unable to list the skin pool folder {}", directory, e);
            return found;
        }
        // Null sorts by the natural Path order, so files are read, and pool entries added, in a
        // stable order.
        files.sort(null);

        ServerTextureCache cache = ServerTextureCache.getInstance();
        for (Path file : files) {
            String fileName = file.getFileName().toString();
            // Drops the extension: "steve_slim.png" gives "steve_slim", whose suffix then selects
            // the slim model.
            String base = fileName.substring(0, fileName.length() - ".png".length());
            // ROOT keeps the suffix check independent of the default locale; "_SLIM" matches too.
            String lower = base.toLowerCase(Locale.ROOT);
            // A _slim or _classic suffix picks the model; otherwise it is detected
            // from the pixels.
            String model = lower.endsWith("_slim") ? "slim" : lower.endsWith("_classic") ? "classic" : null;
            String name = PoolSkinEntry.nameFrom(base, "skin");
            try {
                // The read is capped at the cache's upload limit.
                byte[] data = BoundedFileReader.readBytes(file, cache.uploadLimitBytes());
                // Checked before preparing, so a 64x32 or unknown size gets its own log line.
                if (!isSkinLayout(data)) {
                    ZentaZaInfo.LOGGER.warn("Skipped {}: a skin is 64x64 or an HD size such as 128x128", file);
                    continue;
                }
                ServerTextureCache.PreparedTexture prepared = cache.prepareTexture(
                        ContentAliases.forBytes(data).sha256(), OWNER, "skin", data);
                if (prepared == null) {
                    ZentaZaInfo.LOGGER.warn("Skipped {}: it is not a skin this server accepts", file);
                    continue;
                }
                found.add(new Found(name,
                        model != null ? model : SkinModelDetector.detectSkinModel(data), prepared));
            } catch (IOException | RuntimeException e) {
                ZentaZaInfo.LOGGER.warn("Skipped {}: it could not be read", file, e);
            }
        }
        return found;
    }

    /**
     * Whether the PNG header of {@code png} declares a known skin size other than
     * the legacy 64x32 layout.
     */
    static boolean isSkinLayout(byte[] png) {
        // A PNG opens with an 8-byte signature and the IHDR chunk's 4-byte length. That puts the
        // chunk type at bytes 12 to 15 and the big-endian width and height at 16 and 20, so 24
        // bytes are needed to read both. The signature itself is not checked here.
        if (png.length < 24 || png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
            return false;
        }
        SkinResolution resolution = SkinResolution.fromDimensions(readInt(png, 16), readInt(png, 20));
        return resolution != null && resolution != SkinResolution.LEGACY;
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian. Masking with 0xff stops sign extension, so 00 00 00 80 gives 128, not a
        // negative number.
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }

    /**
     * Stores the prepared skins in the cache and adds them to the pool: an entry
     * whose stored skin and model already match is left alone, an entry of the same
     * name that differs is removed and added again. Closes each prepared texture.
     * Returns the pool names that now hold skins from the folder.
     */
    public static List<String> commit(List<Found> found, ServerSkinAssignmentStore store) {
        List<String> added = new ArrayList<>();
        ServerTextureCache cache = ServerTextureCache.getInstance();
        for (Found skin : found) {
            // The resource closes the prepared texture on every path, including the skips below.
            try (ServerTextureCache.PreparedTexture prepared = skin.texture()) {
                // A texture the cache did not store adds nothing, and its name is not returned.
                if (!cache.storePreparedTexture(prepared)) {
                    continue;
                }
                String skinId = "local_skin:" + prepared.hash();
                PoolSkinEntry existing = store.poolSkin(skin.name());
                // An unchanged entry is kept as it is and still counts as holding a folder skin.
                if (existing != null && existing.skinId().equals(skinId) && existing.model().equals(skin.model())) {
                    added.add(existing.name());
                    continue;
                }
                if (existing != null) {
                    // The differing entry goes first so the name is free for the new one.
                    store.removeFromPool(existing.name());
                }
                ServerSkinAssignmentStore.PoolAddResult result = store.addToPool(skin.name(), skinId, skin.model());
                if (result == ServerSkinAssignmentStore.PoolAddResult.ADDED) {
                    added.add(skin.name());
                } else {
                    ZentaZaInfo.LOGGER.warn("The skin pool did not take {} ({})", skin.name(), result);
                }
            }
        }
        return added;
    }
}
