/*
 * Keeps a client-side library of skin and cape images found in the upload folders or received over
 * the network, each keyed by a content hash. Discovery hashes every file and copies or converts it
 * into a cache folder as "<hash>.png", with a "<hash>.json" frame list for animated capes, and
 * records the result in an in-memory metadata map. Texture lookups decode the cached PNG, shrink
 * it for the requested quality and register it as a dynamic texture once per hash and quality.
 * Deletion removes the files, the map entries and the registered textures together.
 */
package com.zentaza.mod.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.util.GifUtil;
import com.zentaza.mod.util.HDTextureProcessor;
import com.zentaza.mod.util.SkinResolution;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

@OnlyIn(Dist.CLIENT)
public class LocalSkinManager {

    public static final LocalSkinManager INSTANCE = new LocalSkinManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Full scan record for one asset; path is null for entries created from network data, and
     * fileSize is the source file's byte count.
     */
    public record AssetMetadata(String hash, String friendlyName, String type, Path path, @Nullable SkinResolution resolution, boolean isAnimated, int frameCount, long fileSize) {}
    public record AnimationMetadata(List<GifUtil.FrameData> frames, int frameCount) {}

    /**
     * Caller-facing view of an asset: the same fields as AssetMetadata without fileSize.
     */
    public record LocalAsset(
            String hash,
            String friendlyName,
            String type,
            Path path,
            @Nullable SkinResolution resolution,
            boolean isAnimated,
            int frameCount
    ) {
        public static LocalAsset fromMetadata(AssetMetadata metadata) {
            return new LocalAsset(
                    metadata.hash(),
                    metadata.friendlyName(),
                    metadata.type(),
                    metadata.path(),
                    metadata.resolution(),
                    metadata.isAnimated(),
                    metadata.frameCount()
            );
        }
    }

    public enum RenameResult { SUCCESS, NAME_TAKEN, INVALID_NAME, IO_ERROR, NOT_FOUND }
    public enum DeleteResult { SUCCESS, NOT_FOUND, IO_ERROR }

    /**
     * PREVIEW targets a 256 by 256 box, THUMBNAIL and GECKOLIB_NORMALIZED a 64 by 64 box, and FULL
     * keeps the decoded size; see applyQualityAdjustment.
     */
    public enum TextureQuality {
        FULL,
        PREVIEW,
        THUMBNAIL,
        GECKOLIB_NORMALIZED
    }

    public static final String SKIN_PREFIX = "local_skin:";
    public static final String CAPE_PREFIX = "local_cape:";

    private final Path skinsUploadDir;
    private final Path capesUploadDir;
    private final Path cacheDir;
    private final Path metadataDir;
    /**
     * Two worker threads shared by the startup discovery and the asynchronous image decoding in
     * getTextureLocation.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2);

    /**
     * Keyed by hash; holds entries from disk scans (non-null path) and from the network (null
     * path), which discoverLocalAssets treats differently.
     */
    private final Map<String, AssetMetadata> metadataCache = new ConcurrentHashMap<>();
    /**
     * Each of these four maps is the registered-texture cache for one TextureQuality, chosen by
     * getTargetCache.
     */
    private final Map<String, ResourceLocation> registeredTextures = new ConcurrentHashMap<>();
    private final Map<String, ResourceLocation> previewTextures = new ConcurrentHashMap<>();
    private final Map<String, ResourceLocation> thumbnailTextures = new ConcurrentHashMap<>();
    private final Map<String, ResourceLocation> geckoLibTextures = new ConcurrentHashMap<>();
    private final Map<String, Path> hashToSourcePath = new ConcurrentHashMap<>();
    /**
     * In-flight asynchronous loads keyed by "<hash>_<QUALITY>", so repeated requests for the same
     * texture share one load.
     */
    private final Map<String, CompletableFuture<ResourceLocation>> textureLoadingFutures = new ConcurrentHashMap<>();

    private LocalSkinManager() {
        // Every folder used here sits under the directory taken from f_91069_: uploads go in
        // zentaza/uploads, converted PNGs go in zentaza_cache/local and frame lists go in
        // zentaza_cache/metadata.
        Path gameDir = Minecraft.m_91087_().f_91069_.toPath();
        Path uploadsDir = gameDir.resolve("zentaza/uploads");
        this.skinsUploadDir = uploadsDir.resolve("skins");
        this.capesUploadDir = uploadsDir.resolve("capes");

        this.cacheDir = gameDir.resolve("zentaza_cache/local");
        this.metadataDir = gameDir.resolve("zentaza_cache/metadata");

        // A failure here is only logged; later reads and writes in the missing folders then fail
        // one by one and are logged at their own sites.
        try {
            Files.createDirectories(skinsUploadDir);
            Files.createDirectories(capesUploadDir);
            Files.createDirectories(cacheDir);
            Files.createDirectories(metadataDir);
        } catch (IOException e) {
            ZentaZa.LOGGER.error("Failed to create local skin directories", e);
        }

        if (!executorService.isShutdown()) {
            // The first scan runs on a worker thread, so metadata lookups made right after
            // construction can miss assets until it finishes.
            CompletableFuture.runAsync(this::discoverLocalAssets, executorService);
        } else {
            discoverLocalAssets();
        }
    }

    public Path getSkinsUploadDir() { return skinsUploadDir; }
    public Path getCapesUploadDir() { return capesUploadDir; }

    /**
     * Returns the assets found in this scan, while the cache also keeps network entries, so the
     * two can differ in size.
     */
    public List<LocalAsset> discoverLocalAssets() {
        List<AssetMetadata> metadata = new ArrayList<>();
        // Skins are scanned before capes, so if a skin and a cape have the same hash, the cape's
        // entry is the one left in the cache. The returned list still holds both.
        metadata.addAll(scanDirectoryFast(skinsUploadDir, "skin"));
        metadata.addAll(scanDirectoryFast(capesUploadDir, "cape"));

        // Only entries that came from disk are dropped; network entries (null path) survive a
        // rescan. Files removed from the upload folders disappear from the cache this way.
        this.metadataCache.values().removeIf(m -> m.path() != null);
        this.hashToSourcePath.clear();

        for (AssetMetadata meta : metadata) {
            this.metadataCache.put(meta.hash(), meta);
            this.hashToSourcePath.put(meta.hash(), meta.path());
        }

        ZentaZa.LOGGER.info("Fast discovery found {} local assets", metadata.size());
        return metadata.stream().map(LocalAsset::fromMetadata).toList();
    }

    /**
     * Scans only the direct children of the folder, because the walk depth is 1. A file that fails
     * to hash or convert is logged and skipped, and the rest of the scan goes on.
     */
    private List<AssetMetadata> scanDirectoryFast(Path dir, String type) {
        if (!Files.isDirectory(dir)) return Collections.emptyList();
        List<AssetMetadata> found = new ArrayList<>();

        try (Stream<Path> stream = Files.walk(dir, 1)) {
            // Because && binds tighter than ||, PNG files are accepted in either folder, but GIF
            // files only when scanning capes. Extension matching ignores case.
            stream.filter(p -> !Files.isDirectory(p) && (p.toString().toLowerCase().endsWith(".png") || p.toString().toLowerCase().endsWith(".gif") && "cape".equals(type)))
                    .forEach(path -> {
                        try {
                            String hash = computeFileHash(path);
                            boolean isOriginalGif = path.toString().toLowerCase().endsWith(".gif");
                            // Only the last extension is stripped, so "my.cape.gif" becomes
                            // "my.cape".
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

    private void processPngAsset(Path path, String hash, String friendlyName, String type, long fileSize, List<AssetMetadata> found) throws IOException {
        // The cache copy is named by content hash, so identical files in different places share
        // one cached PNG, and an existing copy is never overwritten.
        Path cachePath = cacheDir.resolve(hash + ".png");
        if (Files.notExists(cachePath)) {
            Files.copy(path, cachePath);
        }

        boolean isAnimated = false;
        int frameCount = 1;
        SkinResolution resolution = null;

        // Dimensions are read from the source file, not the cache copy. If decoding fails or
        // returns null, the asset is still listed with one frame and no resolution.
        try (InputStream is = Files.newInputStream(path)) {
            BufferedImage img = ImageIO.read(is);
            if (img != null) {
                int w = img.getWidth();
                int h = img.getHeight();

                if ("cape".equals(type)) {
                    // Cape frames are stacked vertically and each is half as tall as it is wide. A
                    // 64x96 image gives frame height 32, three frames, animated, and a resolution
                    // from 64x32. A 64x32 image gives one frame, not animated.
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
                } else {
                    isAnimated = false;
                    frameCount = 1;
                    resolution = SkinResolution.fromDimensions(w, h);
                }
            }
        } catch (Exception e) {
            ZentaZa.LOGGER.warn("Could not read image dimensions for {}: {}", path.getFileName(), e.getMessage());
        }

        // An animated PNG cape with no stored frame list gets one written with an equal delay of
        // 50 for every frame. An existing list is left alone so that network-supplied timing is
        // kept.
        if (isAnimated && "cape".equals(type)) {
            Path metaPath = metadataDir.resolve(hash + ".json");
            if (Files.notExists(metaPath)) {
                List<GifUtil.FrameData> frames = new ArrayList<>();
                int defaultDelay = 50;
                for (int i = 0; i < frameCount; i++) {
                    frames.add(new GifUtil.FrameData(defaultDelay));
                }
                AnimationMetadata animMeta = new AnimationMetadata(frames, frameCount);
                try (Writer writer = Files.newBufferedWriter(metaPath)) {
                    GSON.toJson(animMeta, writer);
                }
            }
        }

        AssetMetadata metadata = new AssetMetadata(hash, friendlyName, type, path, resolution, isAnimated, frameCount, fileSize);
        found.add(metadata);
    }

    /**
     * Reuses the cached atlas and frame list when both exist. Otherwise the GIF is converted
     * again, and both files are rewritten from GifUtil.processGif's result.
     */
    private void processGifAsset(Path gifPath, String hash, String friendlyName, String type, long fileSize, List<AssetMetadata> found) throws IOException {
        Path pngAtlasPath = cacheDir.resolve(hash + ".png");
        Path metaPath = metadataDir.resolve(hash + ".json");
        AnimationMetadata animMeta = null;

        if (Files.exists(metaPath)) {
            try (Reader reader = Files.newBufferedReader(metaPath)) {
                animMeta = GSON.fromJson(reader, AnimationMetadata.class);
            }
        }

        if (Files.notExists(pngAtlasPath) || animMeta == null) {
            ZentaZa.LOGGER.debug("Converting GIF to PNG atlas: {}", gifPath.getFileName());
            try (InputStream is = Files.newInputStream(gifPath)) {
                GifUtil.GifData gifData = GifUtil.processGif(is);
                // If conversion yields null and no frame list was on disk, animMeta stays null and
                // the GIF is left out of the scan results.
                if (gifData != null) {
                    ImageIO.write(gifData.atlas(), "png", pngAtlasPath.toFile());
                    animMeta = new AnimationMetadata(gifData.frames(), gifData.frameCount());
                    try (Writer writer = Files.newBufferedWriter(metaPath)) {
                        GSON.toJson(animMeta, writer);
                    }
                }
            }
        }

        if (animMeta != null) {
            // Resolution is measured on the atlas, not the GIF. Each atlas frame's height is the
            // atlas height divided by the stored frame count.
            SkinResolution resolution = detectResolutionFast(pngAtlasPath, type, true);
            AssetMetadata metadata = new AssetMetadata(hash, friendlyName, type, gifPath, resolution, true, animMeta.frameCount(), fileSize);
            found.add(metadata);
        }
    }

    // Files above 64 KiB are hashed from their first chunk plus the file size.
    private String computeFileHash(Path path) throws IOException {
        // Files of exactly 65536 bytes or less are hashed whole with SHA-1. Either branch returns
        // a 40-character lowercase hex string.
        long fileSize = Files.size(path);
        if (fileSize > 64 * 1024) {
            try (InputStream is = Files.newInputStream(path)) {
                MessageDigest digest = DigestUtils.getSha1Digest();
                byte[] buffer = new byte[64 * 1024];
                // Only one read is made, so the digest covers however many bytes this single call
                // returns, followed by the decimal file size.
                int bytesRead = is.read(buffer);
                digest.update(buffer, 0, bytesRead);
                digest.update(Long.toString(fileSize).getBytes());
                return Hex.encodeHexString(digest.digest());
            }
        } else {
            return DigestUtils.sha1Hex(Files.readAllBytes(path));
        }
    }

    @Nullable
    private SkinResolution detectResolutionFast(Path path, String type, boolean isAnimated) {
        try (InputStream is = Files.newInputStream(path)) {
            BufferedImage img = ImageIO.read(is);
            if (img != null) {
                if ("cape".equals(type)) {
                    int singleFrameHeight = img.getHeight();
                    if (isAnimated) {
                        // The atlas is named "<hash>.png", so stripping its extension yields the
                        // hash for the frame-list lookup. An atlas of 64x96 with three stored
                        // frames gives frame height 32.
                        AnimationMetadata anim = getAnimationMetadata(path.getFileName().toString().replaceFirst("[.][^.]+$", ""));
                        if(anim != null && anim.frameCount() > 0) {
                            singleFrameHeight = img.getHeight() / anim.frameCount();
                        }
                    }
                    return detectCapeResolution(img.getWidth(), singleFrameHeight);
                } else {
                    return SkinResolution.fromDimensions(img.getWidth(), img.getHeight());
                }
            }
        } catch (Exception e) {
            ZentaZa.LOGGER.debug("Could not detect resolution for {}: {}", path.getFileName(), e.getMessage());
        }
        return null;
    }

    /**
     * Blocking lookup: it returns the cached location or decodes and registers the texture on the
     * calling thread. Failures return the default player skin.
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
        if (cached != null) return cached;

        // On the async path the caller gets the default player skin right away. A later call with
        // the same hash and quality finds the registered texture in the target cache.
        if (allowAsync && !executorService.isShutdown()) {
            String futureKey = hash + "_" + quality;
            CompletableFuture<ResourceLocation> future = textureLoadingFutures.computeIfAbsent(futureKey, k ->
                    CompletableFuture.supplyAsync(() -> {
                        try {
                            return loadImageDataForRegistration(hash, quality);
                        } catch (Exception e) {
                            ZentaZa.LOGGER.error("Async texture data loading failed for {}: {}", hash, e.getMessage());
                            return null;
                        }
                    }, executorService)
                            .thenApplyAsync(nativeImage -> {
                                if (nativeImage == null) return DefaultPlayerSkin.m_118626_();
                                return registerDynamicTexture(hash, quality, nativeImage, targetCache);
                            }, Minecraft.m_91087_())
                            .exceptionally(throwable -> {
                                ZentaZa.LOGGER.error("Async texture registration failed for {}: {}", hash, throwable.getMessage());
                                return DefaultPlayerSkin.m_118626_();
                            })
            );
            // The two-argument remove only deletes this exact future, so a newer load started
            // under the same key is not removed by mistake.
            future.whenComplete((rl, t) -> textureLoadingFutures.remove(futureKey, future));
            return DefaultPlayerSkin.m_118626_();
        } else {
            return loadTextureSync(hash, quality);
        }
    }

    private ResourceLocation loadTextureSync(String hash, TextureQuality quality) {
        try {
            Map<String, ResourceLocation> targetCache = getTargetCache(quality);
            ResourceLocation cached = targetCache.get(hash);
            // The cache is checked again here because a load elsewhere may have registered the
            // texture since the caller's check.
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
        // A hash with no metadata entry, such as a cached file whose scan has not run yet, is
        // decoded as a skin.
        String assetType = (metadata != null) ? metadata.type() : "skin";

        try (InputStream inputStream = Files.newInputStream(texturePath)) {
            NativeImage imageToProcess;
            if ("skin".equals(assetType)) {
                imageToProcess = HDTextureProcessor.processHDSkin(inputStream, true);
            } else {
                BufferedImage bufferedImage = ImageIO.read(inputStream);
                if (bufferedImage == null) return null;
                imageToProcess = convertToNativeImage(bufferedImage);
            }
            if (imageToProcess != null) {
                // The decoded image is handed over, and applyQualityAdjustment either returns it
                // or closes it and returns a smaller copy.
                return applyQualityAdjustment(imageToProcess, quality);
            }
            return null;
        }
    }

    @Nullable
    public AnimationMetadata getAnimationMetadata(String hash) {
        // Hashes that would resolve outside the metadata folder give null, so no file is read for
        // them.
        Path metaPath = resolveWithin(metadataDir, hash + ".json");
        if (metaPath != null && Files.exists(metaPath)) {
            try (Reader reader = Files.newBufferedReader(metaPath)) {
                return GSON.fromJson(reader, AnimationMetadata.class);
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to read animation metadata for {}", hash, e);
            }
        }
        return null;
    }

    @Nullable
    public GifUtil.GifData getGifData(String hash) {
        // Requires an animated metadata entry, a stored frame list and a readable cached atlas. If
        // any of these is missing, the result is null.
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
        Path pngPath = resolveWithin(cacheDir, hash + ".png");
        if (pngPath != null && Files.exists(pngPath)) return pngPath;
        return null;
    }

    /**
     * Returns null when the name climbs out of the base or resolves to the base itself. For
     * example, "../x.png" gives null, and "ab12.png" gives base/ab12.png.
     */
    @Nullable
    private static Path resolveWithin(Path base, String fileName) {
        Path normalizedBase = base.normalize();
        Path resolved = normalizedBase.resolve(fileName).normalize();
        if (!resolved.startsWith(normalizedBase) || resolved.equals(normalizedBase)) return null;
        return resolved;
    }

    private SkinResolution detectCapeResolution(int width, int height) {
        // A cape frame must be exactly twice as wide as it is tall, so 64x32 and 128x64 qualify
        // and 64x64 gives null.
        if (height > 0 && width == height * 2) {
            return SkinResolution.fromDimensions(width, height);
        }
        return null;
    }

    private ResourceLocation registerDynamicTexture(String hash, TextureQuality quality, NativeImage imageToRegister, Map<String, ResourceLocation> targetCache) {
        try {
            DynamicTexture dynamicTexture = new DynamicTexture(imageToRegister);
            // Each quality gets its own id, for example "zentaza/local/ab12_preview", so sizes of
            // the same asset do not replace one another.
            String textureId = "zentaza/local/" + hash + "_" + quality.name().toLowerCase();
            ResourceLocation rl = Minecraft.m_91087_().m_91097_().m_118490_(textureId, dynamicTexture);
            targetCache.put(hash, rl);
            return rl;
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to register dynamic texture for {}", hash, e);
            // On failure the image is closed here, because it is not referenced anywhere else
            // after this point.
            imageToRegister.close();
            return DefaultPlayerSkin.m_118626_();
        }
    }

    /**
     * Takes ownership of sourceImage: it is either returned as is or closed after its contents go
     * to a new image of the target size.
     */
    private NativeImage applyQualityAdjustment(NativeImage sourceImage, TextureQuality quality) {
        int targetWidth, targetHeight;
        switch (quality) {
            case FULL: return sourceImage;
            case PREVIEW: targetWidth = 256; targetHeight = 256; break;
            case THUMBNAIL, GECKOLIB_NORMALIZED: targetWidth = 64; targetHeight = 64; break;
            default: return sourceImage;
        }

        // If m_84982_() and m_85084_() of the source both fit within the target box, the source is
        // returned unchanged, so small images are never enlarged.
        if (sourceImage.m_84982_() <= targetWidth && sourceImage.m_85084_() <= targetHeight) return sourceImage;

        NativeImage downsampled = new NativeImage(targetWidth, targetHeight, true);
        // The full source extent is passed to m_85034_ along with the target-sized image, so the
        // result always has exactly the target dimensions whatever the source's aspect ratio.
        sourceImage.m_85034_(0, 0, sourceImage.m_84982_(), sourceImage.m_85084_(), downsampled);
        sourceImage.close();
        return downsampled;
    }

    public List<LocalAsset> scanAndCacheUploads() { return discoverLocalAssets(); }
    public boolean hasTexture(String hash) { return getCachePathForHash(hash) != null; }

    public void saveTexture(String hash, byte[] data) {
        // An existing cached file is kept as is, and the new bytes are discarded.
        if (hasTexture(hash)) return;
        try {
            // Network-supplied hashes go through resolveWithin, so a hash containing path parts
            // that leave the cache folder is refused.
            Path path = resolveWithin(cacheDir, hash + ".png");
            if (path == null) {
                ZentaZa.LOGGER.warn("Rejected texture from network with invalid hash: {}", hash);
                return;
            }
            Files.write(path, data);
            ZentaZa.LOGGER.info("Saved texture from network with hash: {}", hash);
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

    public ResourceLocation getTextureLocation(String hash) {
        return getTextureLocation(hash, TextureQuality.FULL);
    }

    @Nullable
    public SkinResolution getResolution(String hash) {
        AssetMetadata metadata = metadataCache.get(hash);
        return metadata != null ? metadata.resolution() : null;
    }

    public RenameResult renameLocalAsset(String hash, String newFriendlyName) {
        // No-op; always reports success.
        return RenameResult.SUCCESS;
    }

    public DeleteResult deleteLocalAsset(String hash) {
        AssetMetadata metadata = metadataCache.get(hash);
        if (metadata == null) return DeleteResult.NOT_FOUND;
        try {
            // Network assets have no source path.
            if (metadata.path() != null) {
                Files.deleteIfExists(metadata.path());
            }
            Path cachedPath = resolveWithin(cacheDir, hash + ".png");
            if (cachedPath != null) {
                Files.deleteIfExists(cachedPath);
            }
            Path metaPath = resolveWithin(metadataDir, hash + ".json");
            if (metaPath != null) {
                Files.deleteIfExists(metaPath);
            }

            ZentaZa.LOGGER.debug("Deleted source and cached assets for hash: {}", hash);

            metadataCache.remove(hash);
            hashToSourcePath.remove(hash);
            // Each quality's texture is removed from its map at once, and its release is queued on
            // the client executor by releaseTexture.
            releaseTexture(registeredTextures.remove(hash));
            releaseTexture(previewTextures.remove(hash));
            releaseTexture(thumbnailTextures.remove(hash));
            releaseTexture(geckoLibTextures.remove(hash));

            // Animations are tracked under "cape_" plus the hash, whether the asset is a skin or a
            // cape.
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

    private void releaseTexture(@Nullable ResourceLocation rl) {
        if (rl != null) {
            // The release is posted through execute rather than run here, because this method can
            // be called from any thread.
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91097_().m_118513_(rl));
        }
    }

    public void shutdown() { executorService.shutdown(); }
    @Nullable
    public BufferedImage getSourceImage(String hash) {
        Path path = getCachePathForHash(hash);
        if (path != null) {
            try (InputStream is = Files.newInputStream(path)) {
                return ImageIO.read(is);
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to read source image for hash {}: {}", hash, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a new image pixel by pixel from getRGB, which returns ARGB values. Returns null for
     * null input.
     */
    public static NativeImage convertToNativeImage(BufferedImage bufferedImage) {
        if (bufferedImage == null) return null;
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        NativeImage nativeImage = new NativeImage(width, height, true);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = bufferedImage.getRGB(x, y);
                // Swap red and blue channels (ARGB -> ABGR)
                int abgr = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb & 0xFF0000) >> 16);
                nativeImage.m_84988_(x, y, abgr);
            }
        }
        return nativeImage;
    }

    /**
     * Saves a texture from the network and creates an initial partial metadata entry.
     *
     * @param hash       The hash of the texture.
     * @param data       The raw bytes of the texture.
     * @param type       The asset type: "skin" or "cape".
     * @param resolution The optional resolution of the texture.
     */
    public void saveTextureAndCreateMetadata(String hash, byte[] data, String type, @Nullable SkinResolution resolution) {
        // Save the texture file to the disk cache
        saveTexture(hash, data);

        // An entry from a disk scan or an earlier network save is left untouched. The file size
        // recorded is the length of the received data, even if saveTexture kept an older cached
        // file.
        if (!metadataCache.containsKey(hash)) {
            // A network cape counts as animated only if its frame list is already on disk.
            // Otherwise saveAnimationMetadata can correct the entry later.
            boolean isAnimated = "cape".equals(type) && getAnimationMetadata(hash) != null;
            int frameCount = isAnimated ? getAnimationMetadata(hash).frameCount() : 1;

            AssetMetadata partialMeta = new AssetMetadata(
                    hash,
                    "Network Asset", // Friendly name placeholder
                    type,
                    null,            // Path is null as the original source is unknown
                    resolution,
                    isAnimated,
                    frameCount,
                    data.length
            );

            metadataCache.put(hash, partialMeta);
            ZentaZa.LOGGER.info("Created partial metadata for networked {} texture: {}", type, hash);
        }
    }

    /**
     * Saves animation metadata received from the network to the local cache.
     * Also corrects the in-memory metadata entry if its animation status differs.
     *
     * @param hash     The hash of the animated texture.
     * @param metadata The animation metadata record received from the network.
     */
    public void saveAnimationMetadata(String hash, AnimationMetadata metadata) {
        // The hash goes through resolveWithin, so a name leaving the metadata folder skips the
        // disk write, but the in-memory correction below still runs.
        Path metaPath = resolveWithin(metadataDir, hash + ".json");
        // Only write to disk if it doesn't exist yet.
        if (metaPath != null && Files.notExists(metaPath)) {
            try (Writer writer = Files.newBufferedWriter(metaPath)) {
                GSON.toJson(metadata, writer);
                ZentaZa.LOGGER.info("Saved animation metadata from network for hash: {}", hash);
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to save animation metadata from network for hash {}: {}", hash, e);
            }
        }

        AssetMetadata oldMeta = metadataCache.get(hash);
        if (oldMeta != null) {
            // If the animation status differs from the cached record, update the cache record.
            boolean isAnimated = metadata.frameCount() > 1;
            if (oldMeta.isAnimated() != isAnimated) {
                AssetMetadata newMeta = new AssetMetadata(
                        oldMeta.hash(),
                        oldMeta.friendlyName(),
                        oldMeta.type(),
                        oldMeta.path(),
                        oldMeta.resolution(),
                        isAnimated, // Correct animation status
                        metadata.frameCount(), // Correct frame count
                        oldMeta.fileSize()
                );
                metadataCache.put(hash, newMeta);
                ZentaZa.LOGGER.info("Corrected in-memory animation status for hash {}: isAnimated={}", hash, isAnimated);
            }
        }
    }
}
