package com.zentaza.mod.client.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.common.util.GifDecoder;
import com.zentaza.mod.common.util.HashUtil;
import com.zentaza.mod.common.util.SafeImageReader;
import com.zentaza.mod.common.util.ScaledGifDecoder;
import com.zentaza.mod.common.util.SkinModelDetector;
import com.zentaza.mod.common.util.UserFacingIOException;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.platform.MinecraftCompat;
import com.zentaza.mod.platform.MinecraftTextureUploads;
import com.zentaza.mod.platform.PlatformHelper;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * The local library: skins, CPM models and capes on disk, each keyed by the content id of its
 * file. It indexes the upload folders, reads and registers textures per quality, imports, renames
 * and deletes, and keeps per skin the favourite star, the model preference, the cape and the
 * elytra in {@code zentaza/library.json}. CPM models are shared with CPM's own folder through
 * {@link CpmLibraryMirror}.
 */
@OnlyIn(Dist.CLIENT)
public final class LocalAssetManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The largest file the library reads. */
    static final int MAX_FILE_BYTES = SafeImageReader.MAX_ENCODED_BYTES;
    private static final String MODEL_EXTENSION = ".cpmmodel";
    /** The side a PREVIEW texture is shrunk to fit. */
    private static final int PREVIEW_SIDE = 256;
    private static final int THUMBNAIL_SIDE = 64;

    private static volatile LocalAssetManager instance;

    public enum RenameResult { SUCCESS, NAME_TAKEN, INVALID_NAME, IO_ERROR, NOT_FOUND }

    private final Path skinsDir;
    private final Path capesDir;
    private final Path metadataDir;
    private final Path receivedDir;
    private final Path indexFile;
    /** CPM's model folder, or null without CPM. */
    @Nullable
    private final Path playerModelsDir;

    private final Map<String, AssetMetadata> assets = new HashMap<>();
    private final Map<String, Identifier> textures = new HashMap<>();
    private Index index = new Index();

    /** What the library keeps beside the files, each keyed by an asset's hash. */
    private static final class Index {
        Set<String> favorites = new LinkedHashSet<>();
        Map<String, String> models = new HashMap<>();
        Map<String, String> capes = new HashMap<>();
        Map<String, String> elytras = new HashMap<>();
    }

    LocalAssetManager(Path gameDir, @Nullable Path playerModelsDir) {
        // The upload folders of earlier versions stay the library's folders.
        this.skinsDir = gameDir.resolve("zentaza/uploads/skins");
        this.capesDir = gameDir.resolve("zentaza/uploads/capes");
        this.metadataDir = gameDir.resolve("zentaza_cache/metadata");
        this.receivedDir = gameDir.resolve("zentaza_cache/network");
        this.indexFile = gameDir.resolve("zentaza/library.json");
        this.playerModelsDir = playerModelsDir;
        try {
            Files.createDirectories(skinsDir);
            Files.createDirectories(capesDir);
            Files.createDirectories(metadataDir);
            Files.createDirectories(receivedDir);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.error("Failed to create the local skin folders", e);
        }
        loadIndex();
        scan();
    }

    public static LocalAssetManager getInstance() {
        LocalAssetManager current = instance;
        if (current == null) {
            synchronized (LocalAssetManager.class) {
                current = instance;
                if (current == null) {
                    Path gameDir = FMLPaths.GAMEDIR.get();
                    current = new LocalAssetManager(gameDir,
                            PlatformHelper.isModLoaded("cpm") ? gameDir.resolve("data/player_models") : null);
                    instance = current;
                }
            }
        }
        return current;
    }

    // The index

    /** Skins and CPM models, sorted by name. */
    public synchronized List<AssetMetadata> getAllSkins() {
        return sorted(false);
    }

    /** The library's capes, sorted by name. */
    public synchronized List<AssetMetadata> getAllCapes() {
        return sorted(true);
    }

    private List<AssetMetadata> sorted(boolean capes) {
        List<AssetMetadata> list = new ArrayList<>();
        for (AssetMetadata asset : assets.values()) {
            if (asset.isCape() == capes) list.add(asset);
        }
        list.sort(Comparator.comparing((AssetMetadata asset) -> asset.friendlyName().toLowerCase(Locale.ROOT))
                .thenComparing(AssetMetadata::hash));
        return list;
    }

    @Nullable
    public synchronized AssetMetadata getMetadata(String hash) {
        return assets.get(hash);
    }

    public synchronized boolean isFavorite(String hash) {
        return index.favorites.contains(hash);
    }

    public synchronized void setFavorite(String hash, boolean favorite) {
        if (favorite ? index.favorites.add(hash) : index.favorites.remove(hash)) saveIndex();
    }

    /** "slim", "classic", "auto", or null when none was chosen. */
    @Nullable
    public synchronized String getSkinModelPreference(String hash) {
        return index.models.get(hash);
    }

    public synchronized void setSkinModelPreference(String hash, @Nullable String model) {
        put(index.models, hash, model);
    }

    @Nullable
    public synchronized String getSkinCape(String skinHash) {
        return index.capes.get(skinHash);
    }

    public synchronized void setSkinCape(String skinHash, @Nullable String capeId) {
        put(index.capes, skinHash, capeId);
    }

    /** "" and "minecraft:elytra" are kept as they are. */
    @Nullable
    public synchronized String getSkinElytra(String skinHash) {
        return index.elytras.get(skinHash);
    }

    public synchronized void setSkinElytra(String skinHash, @Nullable String elytraId) {
        put(index.elytras, skinHash, elytraId);
    }

    private void put(Map<String, String> map, String hash, @Nullable String value) {
        String before = value == null ? map.remove(hash) : map.put(hash, value);
        if (before == null ? value != null : !before.equals(value)) saveIndex();
    }

    // Reading

    /**
     * The texture of a library or received asset at this quality, registered on first use; null
     * for CPM models and unknown or unreadable assets.
     */
    @Nullable
    public Identifier getTextureLocation(String hash, TextureQuality quality) {
        String key = hash + "_" + quality.name().toLowerCase(Locale.ROOT);
        synchronized (this) {
            Identifier known = textures.get(key);
            if (known != null) return known;
        }
        BufferedImage image = readImage(hash, quality);
        if (image == null) return null;
        AssetMetadata asset = getMetadata(hash);
        // Only skins lose their transparency; capes keep it.
        boolean opaque = (asset == null || !asset.isCape()) && ClientConfig.getInstance().shouldDisableSkinTransparency();
        NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), true);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                if (opaque) argb |= 0xFF000000;
                // ARGB to the ABGR order of NativeImage: red and blue swap.
                MinecraftCompat.INSTANCE.setPixel(pixels, x, y,
                        (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF));
            }
        }
        Identifier location = Identifier.fromNamespaceAndPath("zentaza", "local/" + key);
        Minecraft.getInstance().getTextureManager()
                .register(location, MinecraftTextureUploads.create(() -> "zentaza_local_" + key, pixels));
        synchronized (this) {
            textures.put(key, location);
        }
        return location;
    }

    /** The PNG bytes of an asset at this quality, or null when there is no such picture. */
    @Nullable
    public byte[] loadTexture(String hash, TextureQuality quality) throws IOException {
        Path file = pictureFile(hash);
        if (file == null) return null;
        byte[] bytes = BoundedFileReader.readBytes(file, MAX_FILE_BYTES);
        if (quality == TextureQuality.FULL) return bytes;
        BufferedImage image = SafeImageReader.readPng(bytes);
        if (image == null) return null;
        BufferedImage scaled = scaled(image, quality);
        return scaled == image ? bytes : encodePng(scaled);
    }

    /**
     * The picture as it is uploaded: decoded and written again as an ARGB PNG, so equal pictures
     * give equal bytes. Null when the asset is not of this type or cannot be read.
     */
    @Nullable
    public byte[] loadCanonicalTexture(String hash, String type) {
        AssetMetadata asset = getMetadata(hash);
        if (asset != null && !asset.type().equals(type)) return null;
        try {
            Path file = pictureFile(hash);
            BufferedImage image = file == null ? null : SafeImageReader.readPng(BoundedFileReader.readBytes(file, MAX_FILE_BYTES));
            return image == null ? null : encodePng(image);
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.warn("Unable to read the texture {}", hash, e);
            return null;
        }
    }

    /** Whether a picture with this hash is here, in the library or received from a server. */
    public boolean hasTexture(String hash) {
        return pictureFile(hash) != null;
    }

    /**
     * The frames of an animated cape: its saved timing, else 50 ms for each frame of a stacked
     * atlas. Null for a single picture.
     */
    @Nullable
    public AnimationMetadata getAnimationMetadata(String hash) {
        Path saved = inside(metadataDir, hash + ".json");
        if (saved != null && Files.isRegularFile(saved)) {
            try (Reader reader = Files.newBufferedReader(saved)) {
                AnimationMetadata timing = GSON.fromJson(reader, AnimationMetadata.class);
                if (timing != null && timing.frames() != null && timing.frameCount() > 1) return timing;
            } catch (IOException | RuntimeException e) {
                ZentaZaInfo.LOGGER.warn("Unable to read the animation of {}", hash, e);
            }
        }
        AssetMetadata asset = getMetadata(hash);
        if (asset == null || !asset.isAnimated()) return null;
        List<AnimationMetadata.FrameData> frames = new ArrayList<>();
        for (int i = 0; i < asset.frameCount(); i++) frames.add(new AnimationMetadata.FrameData(50, i));
        return new AnimationMetadata(frames, asset.frameCount());
    }

    // Changing the library

    /**
     * Copies a skin picture (PNG, or any picture the reader decodes) or a CPM model into the
     * library. Content already there is not copied again: its entry is returned.
     *
     * @throws UserFacingIOException when the file is not a skin
     */
    public AssetMetadata importSkin(Path file) throws IOException {
        String name = stem(file.getFileName().toString());
        byte[] bytes = BoundedFileReader.readBytes(file, MAX_FILE_BYTES);
        if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(MODEL_EXTENSION)) {
            return add(skinsDir, name, MODEL_EXTENSION, bytes, null);
        }
        BufferedImage image = SafeImageReader.readPng(bytes);
        if (image == null) {
            throw new UserFacingIOException("Not a picture: " + file.getFileName(), "zentaza.skin.error.invalid_image");
        }
        if (!SkinResolution.isValidSkinDimension(image.getWidth(), image.getHeight())) {
            throw new UserFacingIOException("Not a skin size: " + image.getWidth() + "x" + image.getHeight(),
                    "zentaza.skin.error.dimensions", image.getWidth() + "×" + image.getHeight());
        }
        return add(skinsDir, name, ".png", encodePng(image), null);
    }

    /**
     * Copies a cape into the library: a PNG of one 2:1 frame or of frames stacked downwards, or a
     * GIF, which becomes such an atlas with its frame timing.
     *
     * @throws UserFacingIOException when the file is not a cape
     */
    public AssetMetadata importCape(Path file) throws IOException {
        String name = stem(file.getFileName().toString());
        byte[] bytes = BoundedFileReader.readBytes(file, MAX_FILE_BYTES);
        if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            GifDecoder.DecodedGif gif = ScaledGifDecoder.INSTANCE.decode(bytes);
            return add(capesDir, name, ".png", encodePng(gif.atlas()), gif.frameCount() > 1 ? gif.metadata() : null);
        }
        BufferedImage image = SafeImageReader.readPng(bytes);
        if (image == null || capeFrames(image.getWidth(), image.getHeight()) < 1) {
            throw new UserFacingIOException("Not a cape picture: " + file.getFileName(), "zentaza.cape.error.invalid_image");
        }
        return add(capesDir, name, ".png", encodePng(image), null);
    }

    private AssetMetadata add(Path dir, String name, String extension, byte[] bytes,
            @Nullable AnimationMetadata timing) throws IOException {
        String hash = HashUtil.computeContentId(bytes);
        AssetMetadata existing = getMetadata(hash);
        if (existing != null) return existing;
        if (timing != null) {
            try (Writer writer = Files.newBufferedWriter(metadataDir.resolve(hash + ".json"), StandardCharsets.UTF_8)) {
                GSON.toJson(timing, writer);
            }
        }
        Path target;
        synchronized (this) {
            target = freeName(dir, safeName(name), extension);
            Files.write(target, bytes);
        }
        AssetMetadata asset = describe(target, dir == capesDir);
        if (asset == null) {
            Files.deleteIfExists(target);
            throw new UserFacingIOException("Unable to read back " + target, "zentaza.skin.error.invalid_image");
        }
        synchronized (this) {
            assets.put(asset.hash(), asset);
        }
        if (asset.isCpmModel()) shareModels();
        return asset;
    }

    /**
     * Writes an edited cape over its file: the new atlas, with its frame timing when it has
     * several frames. The content id follows the pixels, so the favourite star and the skins
     * wearing the cape move to the new id, and its textures are registered anew.
     */
    public AssetMetadata saveEditedCape(String hash, BufferedImage atlas, AnimationMetadata timing) throws IOException {
        AssetMetadata cape = getMetadata(hash);
        if (cape == null || !cape.isCape()) throw new IOException("Not a cape of the library: " + hash);
        byte[] bytes = encodePng(atlas);
        String edited = HashUtil.computeContentId(bytes);
        Path before = inside(metadataDir, hash + ".json");
        if (before != null) Files.deleteIfExists(before);
        if (timing.frameCount() > 1) {
            try (Writer writer = Files.newBufferedWriter(metadataDir.resolve(edited + ".json"), StandardCharsets.UTF_8)) {
                GSON.toJson(timing, writer);
            }
        }
        AssetMetadata asset;
        synchronized (this) {
            Files.write(cape.path(), bytes);
            asset = describe(cape.path(), true);
            if (asset == null) throw new UserFacingIOException("Unable to read back " + cape.path(), "zentaza.cape.error.invalid_image");
            assets.remove(hash);
            assets.put(edited, asset);
            if (index.favorites.remove(hash)) index.favorites.add(edited);
            index.capes.replaceAll((skin, id) -> id.equals("local_cape:" + hash) ? "local_cape:" + edited : id);
            index.elytras.replaceAll((skin, id) -> id.equals("local_cape:" + hash) ? "local_cape:" + edited : id);
            saveIndex();
        }
        releaseTextures(hash + "_");
        AnimatedTextureManager.getInstance().clear();
        return asset;
    }

    /** Gives an asset's file a new name in its folder; the extension stays. */
    public RenameResult rename(String hash, String newName) {
        String name = newName.strip();
        if (name.isEmpty() || name.startsWith(".") || !name.equals(safeName(name))) return RenameResult.INVALID_NAME;
        synchronized (this) {
            AssetMetadata asset = assets.get(hash);
            if (asset == null || asset.path() == null) return RenameResult.NOT_FOUND;
            String fileName = asset.path().getFileName().toString();
            Path target = asset.path().resolveSibling(name + fileName.substring(stem(fileName).length()));
            // A change of case only is the same file on some systems, and is allowed.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    && !target.getFileName().toString().equalsIgnoreCase(fileName)) {
                return RenameResult.NAME_TAKEN;
            }
            try {
                Files.move(asset.path(), target, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                ZentaZaInfo.LOGGER.warn("Unable to rename {}", asset.path(), e);
                return RenameResult.IO_ERROR;
            }
            assets.put(hash, new AssetMetadata(hash, name, asset.type(), target, asset.resolution(),
                    asset.isAnimated(), asset.frameCount(), asset.fileSize(), asset.skinModel()));
        }
        return RenameResult.SUCCESS;
    }

    /**
     * Removes an asset's file, its textures and what the index keeps for it. A CPM model also
     * leaves CPM's folder.
     *
     * @return false when it is not in the library or its file could not be deleted
     */
    public boolean delete(String hash) {
        AssetMetadata asset;
        synchronized (this) {
            asset = assets.get(hash);
            if (asset == null) return false;
            try {
                Files.deleteIfExists(asset.path());
                Path timing = inside(metadataDir, hash + ".json");
                if (timing != null) Files.deleteIfExists(timing);
            } catch (IOException e) {
                ZentaZaInfo.LOGGER.warn("Unable to delete {}", asset.path(), e);
                return false;
            }
            assets.remove(hash);
            index.favorites.remove(hash);
            index.models.remove(hash);
            index.capes.remove(hash);
            index.elytras.remove(hash);
            saveIndex();
        }
        releaseTextures(hash + "_");
        if (asset.isCpmModel()) {
            // Copies of the same model under other names go too, so the mirror drops it.
            CpmLibraryMirror.deleteFromLibrary(skinsDir, hash, MAX_FILE_BYTES);
            shareModels();
        }
        return true;
    }

    /**
     * Keeps a texture a server sent, by its content id, where {@link #getTextureLocation} finds
     * it. A picture already here, or bytes that are not that content, are not kept.
     */
    public void storeReceivedTexture(String contentId, byte[] png) {
        Path target = inside(receivedDir, contentId + ".png");
        if (target == null || hasTexture(contentId) || !contentId.equals(HashUtil.computeContentId(png))) return;
        try {
            Files.write(target, png);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.warn("Unable to keep the received texture {}", contentId, e);
        }
    }

    /** Releases every registered texture, so the next use reads it again with today's settings. */
    public void clearTextures() {
        releaseTextures("");
    }

    private void releaseTextures(String prefix) {
        List<Identifier> released = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Map.Entry<String, Identifier>> it = textures.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Identifier> entry = it.next();
                if (entry.getKey().startsWith(prefix)) {
                    released.add(entry.getValue());
                    it.remove();
                }
            }
        }
        for (Identifier location : released) Minecraft.getInstance().getTextureManager().release(location);
    }

    // Disk

    /** Reads the folders again: PNG skins and CPM models in the skins folder, PNG capes. */
    private void scan() {
        shareModels();
        Map<String, AssetMetadata> found = new HashMap<>();
        for (Path dir : List.of(skinsDir, capesDir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.sorted().toList()) {
                    String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (!lower.endsWith(".png") && !(dir == skinsDir && lower.endsWith(MODEL_EXTENSION))) continue;
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                    AssetMetadata asset = describe(file, dir == capesDir);
                    if (asset != null) found.putIfAbsent(asset.hash(), asset);
                }
            } catch (IOException e) {
                ZentaZaInfo.LOGGER.error("Failed to scan {}", dir, e);
            }
        }
        synchronized (this) {
            assets.clear();
            assets.putAll(found);
        }
    }

    /** The entry for one file, or null when it is not a skin, model or cape. */
    @Nullable
    private AssetMetadata describe(Path file, boolean cape) {
        try {
            byte[] bytes = BoundedFileReader.readBytes(file, MAX_FILE_BYTES);
            String hash = HashUtil.computeContentId(bytes);
            String fileName = file.getFileName().toString();
            if (!cape && fileName.toLowerCase(Locale.ROOT).endsWith(MODEL_EXTENSION)) {
                return new AssetMetadata(hash, stem(fileName), "cpm_model", file, null, false, 1, bytes.length, null);
            }
            BufferedImage image = SafeImageReader.readPng(bytes);
            if (image == null) return null;
            int width = image.getWidth();
            int height = image.getHeight();
            if (cape) {
                int frames = capeFrames(width, height);
                if (frames < 1) return null;
                return new AssetMetadata(hash, stem(fileName), "cape", file,
                        SkinResolution.fromDimensions(width, width / 2), frames > 1, frames, bytes.length, null);
            }
            if (!SkinResolution.isValidSkinDimension(width, height)) return null;
            return new AssetMetadata(hash, stem(fileName), "skin", file, SkinResolution.fromDimensions(width, height),
                    false, 1, bytes.length, SkinModelDetector.detectSkinModel(image));
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.warn("Skipping {}: {}", file.getFileName(), e.getMessage());
            return null;
        }
    }

    /** Frames of a cape atlas: 2:1 frames stacked downwards; 0 when the picture is not one. */
    private static int capeFrames(int width, int height) {
        int frameHeight = width / 2;
        return width < 2 || width % 2 != 0 || height % frameHeight != 0 ? 0 : height / frameHeight;
    }

    /** Merges the CPM models with CPM's own folder, when CPM is there. */
    private void shareModels() {
        if (playerModelsDir != null) CpmLibraryMirror.sync(skinsDir, playerModelsDir, MAX_FILE_BYTES);
    }

    @Nullable
    private BufferedImage readImage(String hash, TextureQuality quality) {
        try {
            byte[] png = loadTexture(hash, TextureQuality.FULL);
            BufferedImage image = png == null ? null : SafeImageReader.readPng(png);
            return image == null ? null : scaled(image, quality);
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.warn("Unable to read the texture {}", hash, e);
            return null;
        }
    }

    /** The file holding an asset's picture; null for CPM models and unknown hashes. */
    @Nullable
    private Path pictureFile(String hash) {
        AssetMetadata asset = getMetadata(hash);
        if (asset != null) return asset.isCpmModel() ? null : asset.path();
        Path received = inside(receivedDir, hash + ".png");
        return received != null && Files.isRegularFile(received) ? received : null;
    }

    /** FULL keeps the picture; PREVIEW and THUMBNAIL shrink it to fit, keeping its proportions. */
    private static BufferedImage scaled(BufferedImage image, TextureQuality quality) {
        int side = switch (quality) {
            case FULL -> Integer.MAX_VALUE;
            case PREVIEW -> PREVIEW_SIDE;
            case THUMBNAIL, GECKOLIB_NORMALIZED -> THUMBNAIL_SIDE;
        };
        int divisor = 1;
        while (Math.max(image.getWidth(), image.getHeight()) / divisor > side) divisor *= 2;
        if (divisor == 1) return image;
        int width = Math.max(1, image.getWidth() / divisor);
        int height = Math.max(1, image.getHeight() / divisor);
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) small.setRGB(x, y, image.getRGB(x * divisor, y * divisor));
        }
        return small;
    }

    private static byte[] encodePng(BufferedImage image) throws IOException {
        BufferedImage argb = image;
        if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
            argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.setRGB(0, 0, image.getWidth(), image.getHeight(),
                    image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()), 0, image.getWidth());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(argb, "png", out);
        return out.toByteArray();
    }

    /** "name.png", else "name (2).png" and so on. */
    private static Path freeName(Path dir, String name, String extension) {
        Path target = dir.resolve(name + extension);
        for (int number = 2; Files.exists(target, LinkOption.NOFOLLOW_LINKS); number++) {
            target = dir.resolve(name + " (" + number + ")" + extension);
        }
        return target;
    }

    /** The name with the characters file systems refuse replaced by "_"; never empty. */
    private static String safeName(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        return safe.isEmpty() || safe.startsWith(".") ? "_" + safe : safe;
    }

    private static String stem(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The file of that name inside the folder, or null when the name would leave it. */
    @Nullable
    private static Path inside(Path dir, String fileName) {
        Path base = dir.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        return resolved.startsWith(base) && !resolved.equals(base) ? resolved : null;
    }

    private void loadIndex() {
        if (!Files.isRegularFile(indexFile)) return;
        try (Reader reader = Files.newBufferedReader(indexFile, StandardCharsets.UTF_8)) {
            Index loaded = GSON.fromJson(reader, Index.class);
            if (loaded == null) return;
            if (loaded.favorites == null) loaded.favorites = new LinkedHashSet<>();
            if (loaded.models == null) loaded.models = new HashMap<>();
            if (loaded.capes == null) loaded.capes = new HashMap<>();
            if (loaded.elytras == null) loaded.elytras = new HashMap<>();
            index = loaded;
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.warn("Unable to read {}; starting with an empty library index", indexFile, e);
        }
    }

    private void saveIndex() {
        try {
            Files.createDirectories(indexFile.getParent());
            Path temp = indexFile.resolveSibling(indexFile.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(index), StandardCharsets.UTF_8);
            Files.move(temp, indexFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.warn("Unable to save {}", indexFile, e);
        }
    }
}
