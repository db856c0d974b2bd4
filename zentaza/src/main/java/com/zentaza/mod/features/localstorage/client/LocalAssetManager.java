/*
 * Keeps a client-side library of skin and cape images from the player's upload folders and from
 * the network, indexed by content hash. Discovery scans both upload folders, copies each PNG into
 * a hash-named cache file or turns each GIF cape into a PNG atlas with a JSON frame file, and
 * records an AssetMetadata per hash. Texture requests read the cached PNG, fit it to the requested
 * quality and register it as a dynamic texture, with one location map per quality. Deleting an
 * asset or clearing caches removes files or map entries and releases the registered textures.
 */
package com.zentaza.mod.features.localstorage.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.common.util.SkinModelDetector;
import com.zentaza.mod.features.animation.client.AnimatedTextureManager;
import com.zentaza.mod.features.animation.util.GifUtil;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

@OnlyIn(Dist.CLIENT)
public class LocalAssetManager {

    /**
     * Single shared instance, built on first class use; its constructor creates the folders and
     * starts discovery.
     */
    public static final LocalAssetManager INSTANCE = new LocalAssetManager();
    /**
     * Pretty-printed Gson used for every animation JSON this class reads or writes, so cached and
     * network metadata share one format.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Player-facing folders scanned by discovery: PNGs in the skins folder, and PNGs or GIFs in
     * the capes folder.
     */
    private final Path skinsUploadDir;
    private final Path capesUploadDir;
    /**
     * Cached PNGs named "<hash>.png"; every texture load, byte read and source-image read uses
     * only this folder.
     */
    private final Path cacheDir;
    /**
     * Animation frame data as "<hash>.json", written for GIF capes, for tall PNG capes and for
     * metadata received over the network.
     */
    private final Path metadataDir;

    /**
     * Read-only view of one indexed asset handed to callers; path is null for assets that arrived
     * only over the network.
     */
    public record LocalAsset(String hash, String friendlyName, String type, Path path, @Nullable SkinResolution resolution, boolean isAnimated, int frameCount, @Nullable String skinModel) {
        public static LocalAsset fromMetadata(AssetMetadata metadata) {
            return new LocalAsset(metadata.hash(), metadata.friendlyName(), metadata.type(), metadata.path(), metadata.resolution(), metadata.isAnimated(), metadata.frameCount(), metadata.skinModel());
        }
    }
    public enum RenameResult {SUCCESS, NAME_TAKEN, INVALID_NAME, IO_ERROR, NOT_FOUND}
    public enum DeleteResult {SUCCESS, NOT_FOUND, IO_ERROR}

    /**
     * Two worker threads shared by the startup scan and async texture decoding; after shutdown(),
     * texture requests fall back to synchronous loading.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2);

    /**
     * Index of every known asset by hash, filled by discovery, upload saves and network saves, and
     * read by type, animation and resolution lookups.
     */
    private final Map<String, AssetMetadata> metadataCache = new ConcurrentHashMap<>();
    /**
     * These four maps, one per TextureQuality, hold registered locations so each hash is decoded
     * and registered at most once per quality.
     */
    private final Map<String, ResourceLocation> registeredTextures = new ConcurrentHashMap<>();
    private final Map<String, ResourceLocation> previewTextures = new ConcurrentHashMap<>();
    private final Map<String, ResourceLocation> thumbnailTextures = new ConcurrentHashMap<>();
    private final Map<String, ResourceLocation> geckoLibTextures = new ConcurrentHashMap<>();
    /**
     * Hash to upload file, rebuilt on each discovery and dropped on delete; network-only assets
     * never appear here.
     */
    private final Map<String, Path> hashToSourcePath = new ConcurrentHashMap<>();
    /**
     * Pending or finished async loads, keyed by hash, "_" and quality, which keeps concurrent
     * requests from starting duplicate loads.
     */
    private final Map<String, CompletableFuture<ResourceLocation>> textureLoadingFutures = new ConcurrentHashMap<>();

    // ===== Public getters for upload directories =====
    public Path getSkinsUploadDir() {
        return skinsUploadDir;
    }

    public Path getCapesUploadDir() {
        return capesUploadDir;
    }

    private LocalAssetManager() {
        Path gameDir = Minecraft.m_91087_().f_91069_.toPath();
        // Uploads go under the game folder, while cache and metadata go under a separate
        // zentaza_cache tree, so removing the cache leaves the player's files alone.
        Path uploadsDir = gameDir.resolve("zentaza/uploads");
        this.skinsUploadDir = uploadsDir.resolve("skins");
        this.capesUploadDir = uploadsDir.resolve("capes");
        this.cacheDir = gameDir.resolve("zentaza_cache/local");
        this.metadataDir = gameDir.resolve("zentaza_cache/metadata");
        // A failure here is only logged; later writes into a missing folder then fail one by one
        // and are logged at their own call sites.
        try {
            Files.createDirectories(skinsUploadDir);
            Files.createDirectories(capesUploadDir);
            Files.createDirectories(cacheDir);
            Files.createDirectories(metadataDir);
        } catch (IOException e) {
            ZentaZa.LOGGER.error("Failed to create local skin directories", e);
        }

        // Discovery is handed to the worker pool so construction doesn't wait on hashing and image
        // decoding; metadata lookups return nothing until it finishes.
        if (!executorService.isShutdown()) {
            CompletableFuture.runAsync(this::discoverLocalAssets, executorService);
        } else {
            discoverLocalAssets();
        }
    }

    /**
     * Rebuilds the in-memory index from disk. Entries added only in memory, such as network
     * assets, have no path and are kept. Between the clear and the refill, lookups miss.
     */
    public List<LocalAsset> discoverLocalAssets() {
        // Both folders are scanned before the index is touched, keeping the window in which
        // lookups miss as short as possible.
        List<AssetMetadata> metadata = new ArrayList<>();
        metadata.addAll(scanDirectoryFast(skinsUploadDir, "skin"));
        metadata.addAll(scanDirectoryFast(capesUploadDir, "cape"));

        metadataCache.values().removeIf(m -> m.path() != null);
        hashToSourcePath.clear();

        for (AssetMetadata meta : metadata) {
            metadataCache.put(meta.hash(), meta);
            if (meta.path() != null) {
                hashToSourcePath.put(meta.hash(), meta.path());
            }
        }

        // Only assets found on disk are returned, even though path-less entries stay in the index.
        return metadata.stream().map(LocalAsset::fromMetadata).toList();
    }

    private List<AssetMetadata> scanDirectoryFast(Path dir, String type) {
        // A missing folder yields an empty list instead of an exception, so one absent folder
        // doesn't stop the other from being scanned.
        if (!Files.isDirectory(dir)) return Collections.emptyList();
        List<AssetMetadata> found = new ArrayList<>();
        // Depth 1 visits only the folder's direct entries, so files in subfolders are never
        // indexed.
        try (Stream<Path> stream = Files.walk(dir, 1)) {
            // GIFs count only in the capes folder; a GIF in the skins folder is ignored. The
            // extension test ignores case, so "Cape.GIF" matches.
            stream.filter(p -> !Files.isDirectory(p) &&
                    (p.toString().toLowerCase().endsWith(".png") ||
                            (p.toString().toLowerCase().endsWith(".gif") && "cape".equals(type))))
                    .forEach(path -> {
                        // Each file is handled on its own, so one unreadable or broken image is
                        // logged and skipped while the rest of the folder is still indexed.
                        try {
                            String hash = computeFileHash(path);
                            boolean isOriginalGif = path.toString().toLowerCase().endsWith(".gif");

                            // Only the last extension is stripped, so "my.cool.cape.png" becomes
                            // the name "my.cool.cape".
                            String friendlyName = path.getFileName().toString().replaceFirst("[.][^.]+$", "");
                            long fileSize = Files.size(path);

                            if (isOriginalGif) {
                                processGifAsset(path, hash, friendlyName, type, fileSize, found);
                            } else {
                                processPngAsset(path, hash, friendlyName, type, fileSize, found);
                            }
                        } catch (Exception e) {
                            ZentaZa.LOGGER.warn("Failed to process asset {}: {}", path.getFileName(), e.getMessage());
                        }
                    });
        } catch (IOException e) {
            ZentaZa.LOGGER.error("Failed to scan directory: {}", dir, e);
        }
        return found;
    }

    // ===== Handle capes vs skins, with skin model detection for skins =====
    private void processPngAsset(Path path, String hash, String friendlyName, String type, long fileSize, List<AssetMetadata> found) throws IOException {
        // The cache copy is keyed by content hash, so two uploads with identical bytes share one
        // cached PNG and it is written only once.
        Path cachePath = cacheDir.resolve(hash + ".png");
        if (Files.notExists(cachePath)) {
            Files.copy(path, cachePath);
        }

        boolean isAnimated = false;
        int frameCount = 1;
        SkinResolution resolution = null;
        String skinModel = null;

        // The source file is decoded again to learn its size; if decoding fails, the asset is
        // still indexed with no resolution, one frame and no skin model.
        try (InputStream is = Files.newInputStream(path)) {
            BufferedImage img = ImageIO.read(is);
            if (img != null) {
                int w = img.getWidth();
                int h = img.getHeight();

                if ("cape".equals(type)) {
                    // Cape frames are taken as half as tall as the image is wide. For example,
                    // 64x128 gives frames 32 high, 128 % 32 == 0, so 4 frames, animated, with
                    // resolution from 64x32.
                    int frameHeight = w / 2;
                    if (frameHeight > 0 && h % frameHeight == 0) {
                        frameCount = h / frameHeight;
                        isAnimated = frameCount > 1;
                        resolution = detectCapeResolution(w, frameHeight);
                    } else {
                        isAnimated = false;
                        frameCount = 1;
                        resolution = detectCapeResolution(w, h);
                    }
                    // ===== CAPES: Don't scan for skin model =====
                } else {
                    // ===== SKINS: Detect resolution AND skin model =====
                    isAnimated = false;
                    frameCount = 1;
                    resolution = SkinResolution.fromDimensions(w, h);
                    skinModel = SkinModelDetector.detectSkinModel(img);
                }
            }
        } catch (Exception e) {
            ZentaZa.LOGGER.warn("Could not read image dimensions for {}: {}", path.getFileName(), e.getMessage());
        }

        // Tall PNG capes get frame data so they can play like GIF capes: each frame gets delay 50
        // and its own index in order. An existing JSON, for example one from the network, is never
        // overwritten.
        if (isAnimated && "cape".equals(type)) {
            Path metaPath = metadataDir.resolve(hash + ".json");
            if (Files.notExists(metaPath)) {
                List<AnimationMetadata.FrameData> frames = new ArrayList<>();
                int defaultDelay = 50;
                for (int i = 0; i < frameCount; i++) {
                    frames.add(new AnimationMetadata.FrameData(defaultDelay, i));
                }
                AnimationMetadata animMeta = new AnimationMetadata(frames, frameCount);
                try (Writer writer = Files.newBufferedWriter(metaPath)) {
                    GSON.toJson(animMeta, writer);
                }
            }
        }

        AssetMetadata metadata = new AssetMetadata(hash, friendlyName, type, path, resolution, isAnimated, frameCount, fileSize, skinModel);
        found.add(metadata);
    }

    private void processGifAsset(Path gifPath, String hash, String friendlyName, String type, long fileSize, List<AssetMetadata> found) throws IOException {
        // The GIF's atlas shares the "<hash>.png" cache name used for PNG assets, so every texture
        // load treats it like any other cached image.
        Path pngAtlasPath = cacheDir.resolve(hash + ".png");
        Path metaPath = metadataDir.resolve(hash + ".json");

        AnimationMetadata animMeta = null;
        // Cached frame data is read first so an already converted GIF isn't decoded again on each
        // discovery.
        if (Files.exists(metaPath)) {
            try (Reader reader = Files.newBufferedReader(metaPath)) {
                animMeta = GSON.fromJson(reader, AnimationMetadata.class);
            }
        }

        // Conversion runs when either the atlas or the frame data is missing, so both are always
        // rewritten together from the same decode.
        if (Files.notExists(pngAtlasPath) || animMeta == null) {
            ZentaZa.LOGGER.debug("Converting GIF to PNG atlas: {}", gifPath.getFileName());
            try (InputStream is = Files.newInputStream(gifPath)) {
                GifUtil.GifData gifData = GifUtil.processGif(is);
                // When GifUtil returns null, animMeta may still be null and the GIF is then left
                // out of the index entirely.
                if (gifData != null) {
                    saveImageWithAlpha(gifData.atlas(), pngAtlasPath);
                    animMeta = new AnimationMetadata(gifData.frames(), gifData.frameCount());

                    try (Writer writer = Files.newBufferedWriter(metaPath)) {
                        GSON.toJson(animMeta, writer);
                    }
                }
            }
        }

        if (animMeta != null) {
            // The resolution comes from the atlas, not the GIF, and the animated flag makes
            // detectResolutionFast divide its height by the frame count.
            SkinResolution resolution = detectResolutionFast(pngAtlasPath, type, true);

            // GIF assets are always marked animated, and the frame count comes from the frame data
            // rather than from the image size.
            AssetMetadata metadata = new AssetMetadata(hash, friendlyName, type, gifPath, resolution, true, animMeta.frameCount(), fileSize, null);
            found.add(metadata);
        }
    }

    /**
     * Files of up to 64 KiB are hashed in full with SHA-1. Larger ones hash one read of up to 64
     * KiB plus the decimal file size, so a 200000-byte file hashes its first block followed by the
     * text "200000".
     */
    private String computeFileHash(Path path) throws IOException {
        long fileSize = Files.size(path);

        if (fileSize > 65536) {
            try (InputStream is = Files.newInputStream(path)) {
                MessageDigest digest = DigestUtils.getSha1Digest();
                byte[] buffer = new byte[65536];

                int bytesRead = is.read(buffer);
                digest.update(buffer, 0, bytesRead);
                digest.update(Long.toString(fileSize).getBytes());

                return Hex.encodeHexString(digest.digest());
            }
        } else {
            return DigestUtils.sha1Hex(Files.readAllBytes(path));
        }
    }

    /**
     * For animated capes, the frame height is the atlas height divided by the frame count in the
     * animation JSON named like the atlas file. Without that JSON, the full height is used.
     */
    @Nullable
    private SkinResolution detectResolutionFast(Path path, String type, boolean isAnimated) {
        try (InputStream is = Files.newInputStream(path)) {
            BufferedImage img = ImageIO.read(is);
            if (img != null) {
                if ("cape".equals(type)) {
                    int singleFrameHeight = img.getHeight();
                    if (isAnimated) {
                        // The atlas file name without ".png" is the hash, so this finds the
                        // "<hash>.json" written beside the atlas.
                        AnimationMetadata meta = getAnimationMetadata(path.getFileName().toString().replaceFirst("[.][^.]+$", ""));
                        if (meta != null && meta.frameCount() > 0) {
                            singleFrameHeight = img.getHeight() / meta.frameCount();
                        }
                    }
                    // A cape frame must be exactly twice as wide as tall or no resolution is
                    // returned; skins go straight to SkinResolution.
                    return detectCapeResolution(img.getWidth(), singleFrameHeight);
                }
                return SkinResolution.fromDimensions(img.getWidth(), img.getHeight());
            }
        } catch (Exception e) {
            ZentaZa.LOGGER.debug("Could not detect resolution for {}: {}", path.getFileName(), e.getMessage());
        }

        return null;
    }

    /**
     * Synchronous form: a cached location is returned at once, otherwise the texture is decoded
     * and registered on the calling thread.
     */
    public ResourceLocation getTextureLocation(String hash, TextureQuality quality) {
        Map<String, ResourceLocation> targetCache = getTargetCache(quality);
        ResourceLocation cached = targetCache.get(hash);
        if (cached != null) return cached;
        return loadTextureSync(hash, quality);
    }

    public ResourceLocation getTextureLocation(String hash, TextureQuality quality, boolean allowAsync) {
        Map<String, ResourceLocation> targetCache = getTargetCache(quality);

        ResourceLocation cached = targetCache.get(hash);
        if (cached != null) {
            return cached;
        }

        // computeIfAbsent starts at most one load per hash and quality. The fallback skin is
        // returned at once, and the real location only appears in targetCache once registration
        // finishes, so callers must ask again. Futures stay in the map until their textures are
        // cleared or the asset is deleted, so a finished or failed load is never started again
        // before then.
        if (allowAsync && !executorService.isShutdown()) {
            // The key format matches the removal checks in deleteLocalAsset and
            // clearPlayerSkinTextures, which search for hash + "_" and "_" + FULL.
            String futureKey = hash + "_" + quality;
            textureLoadingFutures.computeIfAbsent(futureKey, k ->
                    CompletableFuture.supplyAsync(() -> {
                        try {
                            return loadImageDataForRegistration(hash, quality);
                        } catch (Exception e) {
                            ZentaZa.LOGGER.error("Async texture data loading failed for {}: {}", hash, e.getMessage());
                            return null;
                        }
                    }, executorService)
                            .thenApplyAsync(nativeImage -> {
                                if (nativeImage == null) {
                                    return DefaultPlayerSkin.m_118626_();
                                }
                                return registerDynamicTexture(hash, quality, nativeImage, targetCache);
                            }, Minecraft.m_91087_())
                            .exceptionally(throwable -> {
                                ZentaZa.LOGGER.error("Async texture registration failed for {}: {}", hash, throwable.getMessage());
                                return DefaultPlayerSkin.m_118626_();
                            })
            );
            return DefaultPlayerSkin.m_118626_();
        } else {
            return loadTextureSync(hash, quality);
        }
    }

    /**
     * The cache is checked again because an async load may have registered the texture after the
     * caller's own check.
     */
    private ResourceLocation loadTextureSync(String hash, TextureQuality quality) {
        try {
            Map<String, ResourceLocation> targetCache = getTargetCache(quality);
            ResourceLocation cached = targetCache.get(hash);
            if (cached != null) return cached;

            NativeImage imageToRegister = loadImageDataForRegistration(hash, quality);
            if (imageToRegister != null) {
                return registerDynamicTexture(hash, quality, imageToRegister, targetCache);
            }
            return DefaultPlayerSkin.m_118626_();
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to sync load texture {}: {}", hash, e.getMessage());
            return DefaultPlayerSkin.m_118626_();
        }
    }

    @Nullable
    private NativeImage loadImageDataForRegistration(String hash, TextureQuality quality) throws IOException {
        Path texturePath = getCachePathForHash(hash);
        if (texturePath == null) return null;

        AssetMetadata metadata = metadataCache.get(hash);
        // A hash with no metadata, such as one saved only through saveTexture, is decoded as a
        // skin.
        String assetType = metadata != null ? metadata.type() : "skin";

        try (InputStream inputStream = Files.newInputStream(texturePath)) {
            NativeImage imageToProcess;

            // Skins go through HDTextureProcessor, while capes and other types are read with
            // ImageIO and copied pixel by pixel in convertToNativeImage.
            if ("skin".equals(assetType)) {
                imageToProcess = HDTextureProcessor.processHDSkin(inputStream, true);
            } else {
                BufferedImage bufferedImage = ImageIO.read(inputStream);
                if (bufferedImage == null) return null;
                imageToProcess = convertToNativeImage(bufferedImage);
            }

            if (imageToProcess != null) {
                return applyQualityAdjustment(imageToProcess, quality);
            }
            return null;
        }
    }

    @Nullable
    public AnimationMetadata getAnimationMetadata(String hash) {
        // The hash comes from outside as a file name part, so resolveInside rejects names that
        // would leave the metadata folder, for example "../x".
        Path metaPath = resolveInside(metadataDir, hash + ".json");
        if (metaPath != null && Files.exists(metaPath)) {
            try (Reader reader = Files.newBufferedReader(metaPath)) {
                return GSON.fromJson(reader, AnimationMetadata.class);
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to read animation metadata for {}", hash, e);
            }
        }
        return null;
    }

    /**
     * Rebuilds GIF data from the cached atlas and frame JSON, reading both from disk on each call;
     * returns null unless the index marks the hash animated and both files load.
     */
    @Nullable
    public GifUtil.GifData getGifData(String hash) {
        if (!isAnimated(hash)) return null;

        AnimationMetadata meta = getAnimationMetadata(hash);
        if (meta == null) return null;

        BufferedImage atlas = getSourceImage(hash);
        if (atlas == null) return null;

        return new GifUtil.GifData(atlas, meta.frames(), meta.frameCount());
    }

    public boolean isAnimated(String hash) {
        AssetMetadata metadata = metadataCache.get(hash);
        return metadata != null && metadata.isAnimated();
    }

    /**
     * Unknown hashes count as a single frame.
     */
    public int getFrameCountEstimate(String hash) {
        AssetMetadata metadata = metadataCache.get(hash);
        return metadata != null ? metadata.frameCount() : 1;
    }

    /**
     * The switch covers each quality with no default branch, so a newly added TextureQuality
     * constant won't compile here until it gets its own map.
     */
    public Map<String, ResourceLocation> getTargetCache(TextureQuality quality) {
        return switch (quality) {
            case FULL -> registeredTextures;
            case PREVIEW -> previewTextures;
            case THUMBNAIL -> thumbnailTextures;
            case GECKOLIB_NORMALIZED -> geckoLibTextures;
        };
    }

    @Nullable
    private Path getCachePathForHash(String hash) {
        Path pngPath = resolveInside(cacheDir, hash + ".png");
        if (pngPath != null && Files.exists(pngPath)) {
            return pngPath;
        }
        return null;
    }

    @Nullable
    private static Path resolveInside(Path baseDir, String fileName) {
        // Both paths are made absolute and normalized before the prefix test, so "a/../.." forms
        // can't slip past startsWith; a name that resolves to the folder itself is refused too.
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            return null;
        }
        return resolved;
    }

    /**
     * Returns null unless width is exactly twice height, e.g. 64x32 passes and 64x64 does not.
     */
    private SkinResolution detectCapeResolution(int width, int height) {
        if (height > 0 && width == height * 2) {
            return SkinResolution.fromDimensions(width, height);
        }
        return null;
    }

    private ResourceLocation registerDynamicTexture(String hash, TextureQuality quality, NativeImage imageToRegister, Map<String, ResourceLocation> targetCache) {
        try {
            DynamicTexture dynamicTexture = new DynamicTexture(imageToRegister);
            // The lowercased quality in the id keeps each quality a separate texture, for example
            // "zentaza/local/<hash>_preview".
            String textureId = "zentaza/local/" + hash + "_" + quality.name().toLowerCase();
            // The new location goes into the map for the requested quality only, so other
            // qualities of the same hash stay unregistered until asked for.
            ResourceLocation rl = Minecraft.m_91087_().m_91097_()
                    .m_118490_(textureId, dynamicTexture);
            targetCache.put(hash, rl);
            return rl;
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to register dynamic texture for {}", hash, e);
            // On failure the image is closed before the fallback is returned.
            imageToRegister.close();
            return DefaultPlayerSkin.m_118626_();
        }
    }

    private NativeImage applyQualityAdjustment(NativeImage sourceImage, TextureQuality quality) {
        int targetWidth, targetHeight;

        // FULL keeps the decoded size; PREVIEW targets 256x256, THUMBNAIL and GECKOLIB_NORMALIZED
        // target 64x64.
        switch (quality) {
            case FULL:
                return sourceImage;
            case PREVIEW:
                targetWidth = 256;
                targetHeight = 256;
                break;
            case THUMBNAIL:
            case GECKOLIB_NORMALIZED:
                targetWidth = 64;
                targetHeight = 64;
                break;
            default:
                return sourceImage;
        }

        // When this size check passes the source image is returned as it is, with no copy.
        if (sourceImage.m_84982_() <= targetWidth && sourceImage.m_85084_() <= targetHeight) {
            return sourceImage;
        }

        // Otherwise the source is copied into a new target-size image and closed, so the caller
        // owns only the returned image.
        NativeImage downsampled = new NativeImage(targetWidth, targetHeight, true);
        sourceImage.m_85034_(0, 0, sourceImage.m_84982_(), sourceImage.m_85084_(), downsampled);
        sourceImage.close();
        return downsampled;
    }

    public List<LocalAsset> scanAndCacheUploads() { return discoverLocalAssets(); }
    public boolean hasTexture(String hash) { return getCachePathForHash(hash) != null; }

    /**
     * Network textures are stored under their hash name only when none is cached yet, so a later
     * copy of an existing hash never replaces the stored file.
     */
    public void saveTexture(String hash, byte[] data) {
        if(hasTexture(hash)) return;
        try {
            // Hashes that resolve outside the cache folder are logged and dropped without writing
            // anything.
            Path path = resolveInside(cacheDir, hash + ".png");
            if (path == null) {
                ZentaZa.LOGGER.warn("Rejected texture from network with invalid hash: {}", hash);
                return;
            }
            Files.write(path, data);
        } catch (IOException e) {
            ZentaZa.LOGGER.error("Failed to save texture from network: {}", hash, e);
        }
    }

    @Nullable
    public byte[] getTextureBytes(String hash) {
        Path path = getCachePathForHash(hash);
        if (path == null) return null;
        try {
            return Files.readAllBytes(path);
        } catch (IOException e) {
            ZentaZa.LOGGER.error("Failed to read texture from cache: {}", hash, e);
            return null;
        }
    }

    /**
     * Shorthand that always requests FULL quality, loading synchronously on a miss.
     */
    public ResourceLocation getTextureLocation(String hash) {
        return getTextureLocation(hash, TextureQuality.FULL);
    }

    @Nullable
    public SkinResolution getResolution(String hash) {
        AssetMetadata metadata = metadataCache.get(hash);
        return metadata != null ? metadata.resolution() : null;
    }

    public RenameResult renameLocalAsset(String hash, String newFriendlyName) {
        return RenameResult.SUCCESS;
    }

    /**
     * Only assets in the index can be deleted; a hash that exists only as a cached file returns
     * NOT_FOUND.
     */
    public DeleteResult deleteLocalAsset(String hash) {
        AssetMetadata metadata = metadataCache.get(hash);
        if (metadata == null) return DeleteResult.NOT_FOUND;

        try {
            // Network assets have no source file
            if (metadata.path() != null) {
                // Files are removed first: the upload source, then the cached PNG, then the frame
                // JSON. If any delete throws, IO_ERROR is returned and the in-memory entries and
                // textures are kept.
                Files.deleteIfExists(metadata.path());
            }
            Path cachedPng = resolveInside(cacheDir, hash + ".png");
            if (cachedPng != null) {
                Files.deleteIfExists(cachedPng);
            }
            Path cachedMeta = resolveInside(metadataDir, hash + ".json");
            if (cachedMeta != null) {
                Files.deleteIfExists(cachedMeta);
            }

            ZentaZa.LOGGER.debug("Deleted source and cached assets for hash: {}", hash);

            metadataCache.remove(hash);
            hashToSourcePath.remove(hash);
            // Dropping the futures lets a later upload with the same hash load afresh instead of
            // reusing a finished result.
            textureLoadingFutures.keySet().removeIf(k -> k.startsWith(hash + "_"));
            releaseTexture(registeredTextures, hash);
            releaseTexture(previewTextures, hash);
            releaseTexture(thumbnailTextures, hash);
            releaseTexture(geckoLibTextures, hash);

            // Cape animations are tracked under "cape_" plus the hash, so the same id is cleared
            // here.
            String animationId = "cape_" + hash;
            if (AnimatedTextureManager.hasAnimation(animationId)) {
                AnimatedTextureManager.removeAnimation(animationId);
            }

            ZentaZa.LOGGER.info("Deleted and cleaned up local asset with hash: {}", hash);
            return DeleteResult.SUCCESS;
        } catch (IOException e) {
            ZentaZa.LOGGER.error("Failed to delete asset with hash {}: {}", hash, e);
            return DeleteResult.IO_ERROR;
        }
    }

    /**
     * Removes the location from one quality map and, if one was there, hands it to the texture
     * manager.
     */
    private void releaseTexture(Map<String, ResourceLocation> cache, String hash) {
        ResourceLocation rl = cache.remove(hash);
        if (rl != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(rl);
        }
    }

    /**
     * Stops the worker pool; from then on, texture requests with allowAsync load synchronously.
     */
    public void shutdown() {
        executorService.shutdown();
    }

    @Nullable
    public BufferedImage getSourceImage(String hash) {
        Path path = getCachePathForHash(hash);
        if (path != null) {
            try (InputStream is = Files.newInputStream(path)) {
                return ImageIO.read(is);
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to read source image for hash {}: {}", hash, e);
            }
        }
        return null;
    }

    public static NativeImage convertToNativeImage(BufferedImage bufferedImage) {
        if (bufferedImage == null) return null;

        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();

        NativeImage nativeImage = new NativeImage(width, height, true);

        // The transparency setting is read once per conversion, so changing it affects only images
        // converted afterwards, e.g. after clearTextureCaches.
        boolean disableTransparency = ClientSkinManager.getInstance().shouldDisableSkinTransparency();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = bufferedImage.getRGB(x, y);

                if (disableTransparency) {
                    // Forcing full alpha: 0x80112233 becomes 0xFF112233.
                    argb = (argb & 0x00FFFFFF) | 0xFF000000;
                }

                // The red and blue bytes swap places while alpha and green stay, e.g. ARGB
                // 0x80112233 becomes ABGR 0x80332211.
                int abgr = (argb & 0xFF00FF00) |
                        ((argb & 0x000000FF) << 16) |
                        ((argb & 0x00FF0000) >> 16);

                nativeImage.m_84988_(x, y, abgr);
            }
        }

        return nativeImage;
    }

    // ===== Handle capes vs skins =====
    public void saveTextureToUpload(String hash, byte[] data, String type, @Nullable SkinResolution resolution, String friendlyName) {
        try {
            Path targetDir = "cape".equals(type) ? capesUploadDir : skinsUploadDir;
            // Any character outside letters, digits, dot, underscore and hyphen becomes "_", so
            // "my cape!" is saved as "my_cape_.png".
            String safeFilename = friendlyName.replaceAll("[^a-zA-Z0-9._\\-]", "_") + ".png";
            Path targetPath = targetDir.resolve(safeFilename);

            int counter = 1;
            // On a clash a counter is appended and raised until the name is free:
            // "my_cape__1.png", then "my_cape__2.png".
            while (Files.exists(targetPath)) {
                String nameWithoutExt = friendlyName.replaceAll("[^a-zA-Z0-9._\\-]", "_");
                safeFilename = nameWithoutExt + "_" + counter + ".png";
                targetPath = targetDir.resolve(safeFilename);
                counter++;
            }

            Files.write(targetPath, data);
            ZentaZa.LOGGER.info("Saved to upload directory: {} -> {}", friendlyName, targetPath.getFileName());

            // Capes count as animated only when frame JSON for the hash already exists; skins are
            // always one frame.
            boolean isAnimated = "cape".equals(type) && (getAnimationMetadata(hash) != null);
            int frameCount = isAnimated ? getAnimationMetadata(hash).frameCount() : 1;

            // ===== Skin model is not detected here =====
            AssetMetadata metadata = new AssetMetadata(
                    hash,
                    friendlyName,
                    type,
                    targetPath,
                    resolution,
                    isAnimated,
                    frameCount,
                    data.length,
                    null
            );

            // Only the index is updated here; hashToSourcePath is filled in at the next discovery,
            // which also rehashes the written file.
            metadataCache.put(hash, metadata);

            ZentaZa.LOGGER.info("Created metadata for {} texture: {} (hash: {})",
                    type, friendlyName, hash);

        } catch (IOException e) {
            ZentaZa.LOGGER.error("Failed to save to upload directory: {}", friendlyName, e);
        }
    }

    public void saveTextureAndCreateMetadata(String hash, byte[] data, String type, @Nullable SkinResolution resolution) {
        saveTexture(hash, data);

        // Existing metadata, for example from a local upload with a real name and path, is never
        // replaced by this network entry.
        if (!metadataCache.containsKey(hash)) {
            boolean isAnimated = "cape".equals(type) && (getAnimationMetadata(hash) != null);
            int frameCount = isAnimated ? getAnimationMetadata(hash).frameCount() : 1;

            // The null path makes discovery keep this entry when it rebuilds the index, and delete
            // skip the missing source file.
            AssetMetadata partialMeta = new AssetMetadata(
                    hash,
                    "Network Asset",
                    type,
                    null,
                    resolution,
                    isAnimated,
                    frameCount,
                    data.length,
                    null  // Network assets don't have skin model
            );
            metadataCache.put(hash, partialMeta);
            ZentaZa.LOGGER.info("Created partial metadata for networked {} texture: {}", type, hash);
        }
    }

    public void saveAnimationMetadata(String hash, AnimationMetadata metadata) {
        // The hash comes from the network, so it is checked to stay inside the metadata folder
        // before any write.
        Path metaPath = resolveInside(metadataDir, hash + ".json");
        if (metaPath == null) {
            ZentaZa.LOGGER.warn("Rejected animation metadata from network with invalid hash: {}", hash);
            return;
        }
        // Existing frame data is never overwritten, though the index may still be corrected below.
        if (Files.notExists(metaPath)) {
            try (Writer writer = Files.newBufferedWriter(metaPath)) {
                GSON.toJson(metadata, writer);
                ZentaZa.LOGGER.info("Saved animation metadata from network for hash: {}", hash);
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to save animation metadata from network for hash {}: {}", hash, e);
            }
        }

        AssetMetadata oldMeta = metadataCache.get(hash);
        if (oldMeta != null) {
            // More than one frame means animated. The entry is rebuilt only when that flag
            // changes, e.g. an entry marked still receiving 4 frames becomes animated with
            // frameCount 4; a new frame count with the same flag leaves the entry as is.
            boolean isAnimated = metadata.frameCount() > 1;
            if (oldMeta.isAnimated() != isAnimated) {
                AssetMetadata newMeta = new AssetMetadata(
                        oldMeta.hash(),
                        oldMeta.friendlyName(),
                        oldMeta.type(),
                        oldMeta.path(),
                        oldMeta.resolution(),
                        isAnimated,
                        metadata.frameCount(),
                        oldMeta.fileSize(),
                        oldMeta.skinModel()
                );
                metadataCache.put(hash, newMeta);
                ZentaZa.LOGGER.info("Corrected in-memory animation status for hash {}: isAnimated={}", hash, isAnimated);
            }
        }
    }

    private static void saveImageWithAlpha(BufferedImage image, Path outputPath) throws IOException {
        BufferedImage argbImage;

        // Non-ARGB images, such as indexed GIF atlases, are redrawn into an ARGB copy; the Src
        // composite copies alpha values instead of blending them over a blank background.
        if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
            argbImage = new BufferedImage(
                    image.getWidth(),
                    image.getHeight(),
                    BufferedImage.TYPE_INT_ARGB
            );

            Graphics2D g = argbImage.createGraphics();
            g.setComposite(AlphaComposite.Src);
            g.drawImage(image, 0, 0, null);
            g.dispose();
        } else {
            argbImage = image;
        }

        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
        if (!writers.hasNext()) {
            ZentaZa.LOGGER.warn("No PNG writer found, using fallback");
            ImageIO.write(argbImage, "png", outputPath.toFile());
            return;
        }

        // The first PNG writer is driven with default metadata for an ARGB image type so the saved
        // file keeps its alpha channel; the writer is disposed even when writing fails.
        ImageWriter writer = writers.next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();

        try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputPath.toFile())) {
            writer.setOutput(ios);

            ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(
                    BufferedImage.TYPE_INT_ARGB
            );

            IIOMetadata metadata =
                    writer.getDefaultImageMetadata(typeSpecifier, writeParam);

            writer.write(metadata, new IIOImage(argbImage, null, metadata), writeParam);
        } finally {
            writer.dispose();
        }
    }

    /**
     * Releases every registered texture at every quality and forgets all futures, so the next
     * request for any hash decodes the cached file again under the current settings.
     */
    public void clearTextureCaches() {
        ZentaZa.LOGGER.info("Clearing all texture caches to reload with new settings");

        TextureManager textureManager = Minecraft.m_91087_().m_91097_();

        registeredTextures.values().forEach(textureManager::m_118513_);
        previewTextures.values().forEach(textureManager::m_118513_);
        thumbnailTextures.values().forEach(textureManager::m_118513_);
        geckoLibTextures.values().forEach(textureManager::m_118513_);

        registeredTextures.clear();
        previewTextures.clear();
        thumbnailTextures.clear();
        geckoLibTextures.clear();
        textureLoadingFutures.clear();
    }

    /**
     * Only FULL-quality textures are released. PREVIEW, THUMBNAIL and GECKOLIB_NORMALIZED ones
     * stay registered, and only FULL-quality futures are cleared.
     */
    public void clearPlayerSkinTextures() {
        ZentaZa.LOGGER.info("Clearing player skin textures (keeping GUI textures)");

        TextureManager textureManager = Minecraft.m_91087_().m_91097_();

        registeredTextures.values().forEach(textureManager::m_118513_);

        registeredTextures.clear();
        // Matches the FULL futures by the same hash + "_" + quality key built in
        // getTextureLocation.
        textureLoadingFutures.keySet().removeIf(k -> k.endsWith("_" + TextureQuality.FULL));

        // Preview, thumbnail and GeckoLib caches are kept
    }
}
