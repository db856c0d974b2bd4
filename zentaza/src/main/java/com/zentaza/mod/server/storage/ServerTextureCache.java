package com.zentaza.mod.server.storage;

import com.zentaza.mod.common.data.ContentAliases;
import com.zentaza.mod.common.data.ContentId;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.common.util.SafeImageReader;
import com.zentaza.mod.networking.NetworkSecurity;
import com.zentaza.mod.platform.ZentaZaInfo;
import com.zentaza.mod.server.concurrent.ServerCacheIoExecutor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The textures this world's server holds, keyed by their SHA-256 content id, in memory and in
 * {@code <world>/zentaza/textures/<type>/<id>.png}.
 *
 * <p>Everything held fits a byte budget; storing past it drops the least recently used textures
 * that nobody pins. Pins are held per holder (a player's assigned skin, the skin pool): a pinned
 * texture is never dropped, and pins may take the budget except the room of one upload, so an
 * upload always finds space. The state methods are synchronised; {@link #prepareTexture} only
 * reads its arguments and may run on any thread.</p>
 */
public final class ServerTextureCache {
    /** What the server holds at most: 256 MiB. */
    static final long BUDGET_BYTES = 256L * 1024 * 1024;
    /** The largest texture taken: 16 MiB, the 547 chunks of 30720 bytes a client may send. */
    static final int UPLOAD_LIMIT_BYTES = 16 * 1024 * 1024;
    /** Chunks of unfinished uploads held at most, over all players. */
    static final long MAX_PENDING_BYTES = 64L * 1024 * 1024;
    private static final int MAX_CHUNKS = 547;
    private static final Set<String> TYPES = Set.of("skin", "cape", "elytra");
    private static final ServerTextureCache INSTANCE = new ServerTextureCache(BUDGET_BYTES, UPLOAD_LIMIT_BYTES);

    /** A checked texture, not yet stored. Closing it lets go of its bytes. */
    public static final class PreparedTexture implements AutoCloseable {
        private final String hash;
        private final String type;
        private final ContentAliases aliases;
        private byte[] data;

        private PreparedTexture(String hash, String type, ContentAliases aliases, byte[] data) {
            this.hash = hash;
            this.type = type;
            this.aliases = aliases;
            this.data = data;
        }

        public String hash() {
            return hash;
        }

        @Override
        public synchronized void close() {
            data = null;
        }

        private synchronized byte[] data() {
            return data;
        }
    }

    /** What one received chunk led to. */
    public enum UploadResult {
        /** Taken; more chunks are to come. */
        PENDING,
        /** The last chunk: the texture is now held. */
        STORED,
        /** Refused; whatever had arrived of this upload is dropped. */
        REJECTED
    }

    private record Texture(String type, byte[] data, ContentAliases aliases) {
    }

    private final long budgetBytes;
    private final int uploadLimitBytes;
    /** Access order: the first entry is the least recently used. */
    private final LinkedHashMap<String, Texture> textures = new LinkedHashMap<>(16, 0.75f, true);
    /** Any other content id of a held texture, to its SHA-256 id. */
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<UUID, Set<String>> pins = new HashMap<>();
    private final Map<String, ChunkAssembly> uploads = new HashMap<>();
    private long storedBytes;
    /** Null while no world is open: textures are held in memory only. */
    private Path directory;

    ServerTextureCache(long budgetBytes, int uploadLimitBytes) {
        this.budgetBytes = budgetBytes;
        this.uploadLimitBytes = uploadLimitBytes;
    }

    public static ServerTextureCache getInstance() {
        return INSTANCE;
    }

    /** Opens this world's texture folder and takes back what it holds, newest last, within the budget. */
    public void init(Path worldPath) {
        clear();
        Path folder = worldPath.resolve("zentaza").resolve("textures").toAbsolutePath().normalize();
        List<Path> files = new ArrayList<>();
        try {
            for (String type : TYPES) {
                Path typeFolder = folder.resolve(type);
                Files.createDirectories(typeFolder);
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(typeFolder, "*.png")) {
                    for (Path file : entries) {
                        if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                            files.add(file);
                        }
                    }
                }
            }
            files.sort(Comparator.comparingLong(ServerTextureCache::modified));
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.error("Unable to open the server's texture folder {}; textures are kept in memory only",
                    folder, e);
            return;
        }
        synchronized (this) {
            this.directory = folder;
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            String type = file.getParent().getFileName().toString();
            try (PreparedTexture prepared = prepareTexture(name.substring(0, name.length() - ".png".length()),
                    null, type, BoundedFileReader.readBytes(file, uploadLimitBytes))) {
                if (prepared == null || !store(prepared, false)) {
                    ZentaZaInfo.LOGGER.warn("Left out the stored texture {}: it is not valid or over the budget", file);
                }
            } catch (IOException | RuntimeException e) {
                ZentaZaInfo.LOGGER.warn("Could not read the stored texture {}", file, e);
            }
        }
    }

    /** Forgets everything held in memory; the files stay. */
    public synchronized void clear() {
        textures.clear();
        aliases.clear();
        pins.clear();
        uploads.clear();
        storedBytes = 0;
        directory = null;
    }

    public int uploadLimitBytes() {
        return uploadLimitBytes;
    }

    public synchronized boolean isSkin(String hash) {
        Texture texture = hash != null ? textures.get(hash) : null;
        return texture != null && texture.type().equals("skin");
    }

    public synchronized boolean isPinned(String hash) {
        for (Set<String> held : pins.values()) {
            if (held.contains(hash)) {
                return true;
            }
        }
        return false;
    }

    /** The texture's size in bytes, or -1 when it is not held. */
    public synchronized int getTextureSize(String hash) {
        Texture texture = hash != null ? textures.get(hash) : null;
        return texture != null ? texture.data().length : -1;
    }

    /** The texture's bytes (not to be changed), or null when it is not held. */
    public synchronized byte[] getTexture(String hash) {
        Texture texture = hash != null ? textures.get(hash) : null;
        return texture != null ? texture.data() : null;
    }

    /** The id under {@code algorithm} of the held texture that {@code hash} names by any of its ids, or null. */
    public synchronized String contentIdFor(String hash, ContentId.Algorithm algorithm) {
        if (hash == null) {
            return null;
        }
        String strong = textures.containsKey(hash) ? hash : aliases.get(hash);
        Texture texture = strong != null ? textures.get(strong) : null;
        return texture != null ? texture.aliases().id(algorithm) : null;
    }

    /**
     * Makes {@code hashes} the holder's pins, in place of the ones it had. Every texture must be a
     * held skin, and all pins together must leave the room of one upload in the budget; otherwise
     * nothing changes and false is answered. An empty list releases the holder's pins.
     */
    public synchronized boolean tryReplaceSkinPins(UUID holder, List<String> hashes) {
        Set<String> wanted = new LinkedHashSet<>(hashes);
        Set<String> all = new HashSet<>(wanted);
        for (Map.Entry<UUID, Set<String>> other : pins.entrySet()) {
            if (!other.getKey().equals(holder)) {
                all.addAll(other.getValue());
            }
        }
        long pinned = 0;
        for (String hash : all) {
            Texture texture = textures.get(hash);
            if (texture == null || wanted.contains(hash) && !texture.type().equals("skin")) {
                return false;
            }
            pinned += texture.data().length;
        }
        if (pinned > budgetBytes - uploadLimitBytes) {
            return false;
        }
        if (wanted.isEmpty()) {
            pins.remove(holder);
        } else {
            pins.put(holder, wanted);
        }
        return true;
    }

    public synchronized void releaseAppearancePins(UUID holder) {
        pins.remove(holder);
    }

    /**
     * Checks a texture before it is stored: its SHA-256 must be {@code sha256}, it must be a PNG
     * within the upload limit, and a skin must have a skin's size (64x64 or square HD). The owner
     * (who sent it) does not change the checks.
     *
     * @return the checked texture, or null when this server does not take it
     */
    public PreparedTexture prepareTexture(String sha256, UUID owner, String type, byte[] data) {
        if (!NetworkSecurity.isValidStrongContentId(sha256) || !TYPES.contains(type)
                || data == null || data.length > uploadLimitBytes || !isPng(data)) {
            return null;
        }
        ContentAliases ids = ContentAliases.forBytes(data);
        if (!sha256.equals(ids.sha256())) {
            return null;
        }
        try {
            BufferedImage image = SafeImageReader.readPng(data);
            if (image == null) {
                return null;
            }
            SkinResolution resolution = SkinResolution.fromDimensions(image.getWidth(), image.getHeight());
            if (type.equals("skin") && (resolution == null || resolution == SkinResolution.LEGACY)) {
                return null;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return new PreparedTexture(sha256, type, ids, data);
    }

    /** Holds a prepared texture, dropping unpinned ones as the budget needs; false when it does not fit. */
    public boolean storePreparedTexture(PreparedTexture prepared) {
        return prepared != null && store(prepared, true);
    }

    /**
     * Takes one chunk of an upload. When the last one arrives the texture is assembled, checked
     * and stored. A chunk that does not fit the upload (index, count, size, type) drops it.
     */
    public synchronized UploadResult acceptChunk(UUID owner, String sha256, String type, int index, int total,
            byte[] chunk) {
        String key = owner + "/" + sha256;
        ChunkAssembly assembly = uploads.get(key);
        if (assembly == null) {
            if (total < 1 || total > MAX_CHUNKS) {
                return UploadResult.REJECTED;
            }
            assembly = new ChunkAssembly(type, total);
            uploads.put(key, assembly);
        }
        if (chunk == null || !assembly.type.equals(type) || assembly.total != total
                || assembly.receivedBytes + chunk.length > uploadLimitBytes
                || pendingBytes() + chunk.length > MAX_PENDING_BYTES
                || !assembly.add(index, chunk)) {
            uploads.remove(key);
            return UploadResult.REJECTED;
        }
        if (!assembly.complete()) {
            return UploadResult.PENDING;
        }
        uploads.remove(key);
        try (PreparedTexture prepared = prepareTexture(sha256, owner, type, assembly.assemble())) {
            return prepared != null && store(prepared, true) ? UploadResult.STORED : UploadResult.REJECTED;
        }
    }

    /** Drops the owner's unfinished uploads, when they leave. */
    public synchronized void cancelUploads(UUID owner) {
        uploads.keySet().removeIf(key -> key.startsWith(owner + "/"));
    }

    private synchronized boolean store(PreparedTexture prepared, boolean write) {
        byte[] data = prepared.data();
        if (data == null) {
            return false;
        }
        if (textures.get(prepared.hash()) != null) {
            return true;
        }
        // Drops the least recently used unpinned textures until the new one fits.
        Iterator<Map.Entry<String, Texture>> oldest = textures.entrySet().iterator();
        List<String> dropped = new ArrayList<>();
        long room = budgetBytes - storedBytes;
        while (room < data.length && oldest.hasNext()) {
            Map.Entry<String, Texture> candidate = oldest.next();
            if (!isPinned(candidate.getKey())) {
                dropped.add(candidate.getKey());
                room += candidate.getValue().data().length;
            }
        }
        if (room < data.length) {
            return false;
        }
        for (String hash : dropped) {
            Texture gone = textures.remove(hash);
            storedBytes -= gone.data().length;
            aliases.values().removeIf(hash::equals);
            Path file = file(gone.type(), hash);
            if (file != null) {
                ServerCacheIoExecutor.getInstance().submit(() -> delete(file));
            }
        }
        textures.put(prepared.hash(), new Texture(prepared.type, data, prepared.aliases));
        storedBytes += data.length;
        for (String alias : prepared.aliases.all()) {
            if (!alias.equals(prepared.hash())) {
                aliases.put(alias, prepared.hash());
            }
        }
        Path file = file(prepared.type, prepared.hash());
        if (write && file != null && !ServerCacheIoExecutor.getInstance().submit(() -> ServerAppearanceStorage.write(file, data))) {
            ZentaZaInfo.LOGGER.warn("The texture {} is held for this run only: the save queue is unavailable",
                    prepared.hash());
        }
        return true;
    }

    private long pendingBytes() {
        long pending = 0;
        for (ChunkAssembly assembly : uploads.values()) {
            pending += assembly.receivedBytes;
        }
        return pending;
    }

    private Path file(String type, String hash) {
        return directory != null ? directory.resolve(type).resolve(hash + ".png") : null;
    }

    private static boolean isPng(byte[] data) {
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (data.length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (data[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.debug("Unable to remove {}", file, e);
        }
    }

    /** The chunks of one upload as they arrive, in any order, each index once. */
    private static final class ChunkAssembly {
        private final String type;
        private final int total;
        private final Map<Integer, byte[]> chunks = new HashMap<>();
        private long receivedBytes;

        ChunkAssembly(String type, int total) {
            this.type = type;
            this.total = total;
        }

        boolean add(int index, byte[] data) {
            if (index < 0 || index >= total || chunks.containsKey(index)) {
                return false;
            }
            chunks.put(index, data);
            receivedBytes += data.length;
            return true;
        }

        boolean complete() {
            return chunks.size() == total;
        }

        byte[] assemble() {
            byte[] result = new byte[(int) receivedBytes];
            int offset = 0;
            for (int i = 0; i < total; i++) {
                byte[] chunk = chunks.get(i);
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            return result;
        }
    }
}
