package com.zentaza.mod.server.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.networking.NetworkSecurity;
import com.zentaza.mod.networking.PoolSkinEntry;
import com.zentaza.mod.platform.ZentaZaInfo;
import com.zentaza.mod.server.concurrent.ServerCacheIoExecutor;
import com.zentaza.mod.server.storage.ServerAppearanceStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The skin pool (at most {@value #MAX_POOL} named skins) and the skins operators assigned to
 * players, kept in {@code <world>/zentaza/skin_assignments.json}.
 *
 * <p>Every method is synchronised. Mutations queue a whole-file write on
 * {@link ServerCacheIoExecutor}; {@link #saveNow} writes synchronously. A file that could not be
 * read is never overwritten.</p>
 */
public final class ServerSkinAssignmentStore {
    /** The most skins the pool holds; the state payload carries no more. */
    public static final int MAX_POOL = 64;
    /** The most players with an assigned skin. */
    public static final int MAX_ASSIGNED = 4096;
    static final int MAX_FILE_BYTES = 1024 * 1024;

    private static final String PREFIX = "local_skin:";
    private static final String FILE_NAME = "skin_assignments.json";
    private static final int SCHEMA = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final ServerSkinAssignmentStore INSTANCE = new ServerSkinAssignmentStore();

    /** A skin given to a player: {@code skinId} is {@code "local_skin:" + content id}. */
    public record AssignedSkin(String skinId, String model) {
        /** The texture's content id. */
        public String hash() {
            return skinId.substring(PREFIX.length());
        }
    }

    public enum PoolAddResult {
        ADDED,
        /** Another pool skin has this name (names compare ignoring case). */
        NAME_TAKEN,
        /** The skin is already in the pool under another name. */
        DUPLICATE,
        /** The pool holds {@value #MAX_POOL} skins. */
        FULL,
        /** The name, skin id or model is not valid. */
        INVALID
    }

    private final List<PoolSkinEntry> pool = new ArrayList<>();
    /** Insertion order is assignment order: a new assignment moves the player to the end. */
    private final LinkedHashMap<UUID, AssignedSkin> assigned = new LinkedHashMap<>();
    private Path file;
    private boolean persistable;
    private byte[] pendingSave;

    ServerSkinAssignmentStore() {
    }

    public static ServerSkinAssignmentStore getInstance() {
        return INSTANCE;
    }

    /** Whether {@code skinId} is {@code "local_skin:"} plus a strong content id and the model is classic or slim. */
    public static boolean isValid(String skinId, String model) {
        return skinId != null && skinId.startsWith(PREFIX)
                && NetworkSecurity.isValidStrongContentId(skinId.substring(PREFIX.length()))
                && ("classic".equals(model) || "slim".equals(model));
    }

    public synchronized void init(Path worldPath) {
        clear();
        Path directory = worldPath.resolve("zentaza").toAbsolutePath().normalize();
        try {
            Files.createDirectories(directory);
            this.file = directory.resolve(FILE_NAME);
            Files.deleteIfExists(temporaryFile(this.file));
            this.persistable = true;
        } catch (IOException exception) {
            ZentaZaInfo.LOGGER.error("Unable to initialize skin assignment storage in {}", directory, exception);
            this.file = null;
        }
    }

    /** Reads the file; a missing one is a fresh start, an unreadable one leaves the store empty and unsaved. */
    public synchronized void load() {
        this.pool.clear();
        this.assigned.clear();
        if (this.file == null || !Files.exists(this.file, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Off while reading, so the entries read back queue no save.
        boolean persist = this.persistable;
        this.persistable = false;
        try {
            if (!Files.isRegularFile(this.file, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("not a regular file");
            }
            readDocument(BoundedFileReader.readUtf8(this.file, MAX_FILE_BYTES));
            this.persistable = persist;
        } catch (IOException | RuntimeException exception) {
            this.pool.clear();
            this.assigned.clear();
            ZentaZaInfo.LOGGER.error("Could not read the skin pool and assignments in {}; they start empty"
                    + " and the file is left untouched until it is fixed", this.file, exception);
        }
    }

    public synchronized AssignedSkin assigned(UUID playerId) {
        return playerId != null ? this.assigned.get(playerId) : null;
    }

    /** Every assignment, oldest first. */
    public synchronized Map<UUID, AssignedSkin> assignedSkins() {
        return new LinkedHashMap<>(this.assigned);
    }

    /** Whether the player can be given a skin: they already have one, or the store is not full. */
    public synchronized boolean hasRoomFor(UUID playerId) {
        return this.assigned.containsKey(playerId) || this.assigned.size() < MAX_ASSIGNED;
    }

    public synchronized void assign(UUID playerId, String skinId, String model) {
        if (playerId == null || !isValid(skinId, model)
                || !this.assigned.containsKey(playerId) && this.assigned.size() >= MAX_ASSIGNED) {
            return;
        }
        this.assigned.remove(playerId);
        this.assigned.put(playerId, new AssignedSkin(skinId, model));
        scheduleSave();
    }

    /** @return the skin taken back, or null when the player had none */
    public synchronized AssignedSkin lift(UUID playerId) {
        AssignedSkin lifted = playerId != null ? this.assigned.remove(playerId) : null;
        if (lifted != null) {
            scheduleSave();
        }
        return lifted;
    }

    /** @return every player whose skin was taken back */
    public synchronized List<UUID> liftAll() {
        List<UUID> lifted = new ArrayList<>(this.assigned.keySet());
        this.assigned.clear();
        if (!lifted.isEmpty()) {
            scheduleSave();
        }
        return lifted;
    }

    public synchronized List<PoolSkinEntry> pool() {
        return List.copyOf(this.pool);
    }

    /** The pool skin called {@code name}, ignoring case, or null. */
    public synchronized PoolSkinEntry poolSkin(String name) {
        for (PoolSkinEntry entry : this.pool) {
            if (entry.name().equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    public synchronized PoolAddResult addToPool(String name, String skinId, String model) {
        if (!PoolSkinEntry.isValidName(name) || !isValid(skinId, model)) {
            return PoolAddResult.INVALID;
        }
        if (poolSkin(name) != null) {
            return PoolAddResult.NAME_TAKEN;
        }
        for (PoolSkinEntry entry : this.pool) {
            if (entry.skinId().equals(skinId)) {
                return PoolAddResult.DUPLICATE;
            }
        }
        if (this.pool.size() >= MAX_POOL) {
            return PoolAddResult.FULL;
        }
        this.pool.add(new PoolSkinEntry(name, skinId, model));
        scheduleSave();
        return PoolAddResult.ADDED;
    }

    /** @return the entry taken out, or null when no pool skin has that name */
    public synchronized PoolSkinEntry removeFromPool(String name) {
        PoolSkinEntry entry = poolSkin(name);
        if (entry != null) {
            this.pool.remove(entry);
            scheduleSave();
        }
        return entry;
    }

    /** Writes the file synchronously and drops any queued save. */
    public synchronized void saveNow() {
        this.pendingSave = null;
        if (this.file != null && this.persistable) {
            ServerAppearanceStorage.write(this.file, encode());
        }
    }

    public synchronized void clear() {
        this.pool.clear();
        this.assigned.clear();
        this.file = null;
        this.persistable = false;
        this.pendingSave = null;
    }

    private void scheduleSave() {
        if (this.file == null || !this.persistable) {
            return;
        }
        // As in ServerNicknameStore: while a write is queued, later changes only replace its bytes.
        boolean alreadyScheduled = this.pendingSave != null;
        this.pendingSave = encode();
        if (alreadyScheduled) {
            return;
        }
        Path target = this.file;
        if (!ServerCacheIoExecutor.getInstance().submit(() -> writePendingSave(target))) {
            this.pendingSave = null;
            ZentaZaInfo.LOGGER.debug("Deferred saving the skin pool until the server stops: the save queue is unavailable");
        }
    }

    private synchronized void writePendingSave(Path target) {
        // A task queued for an earlier file leaves the bytes queued for the one now in use.
        if (!target.equals(this.file)) {
            return;
        }
        byte[] encoded = this.pendingSave;
        this.pendingSave = null;
        if (encoded != null && this.persistable) {
            ServerAppearanceStorage.write(target, encoded);
        }
    }

    private byte[] encode() {
        JsonArray poolArray = new JsonArray();
        for (PoolSkinEntry entry : this.pool) {
            JsonObject object = new JsonObject();
            object.addProperty("name", entry.name());
            object.addProperty("skinId", entry.skinId());
            object.addProperty("model", entry.model());
            poolArray.add(object);
        }
        JsonObject players = new JsonObject();
        this.assigned.forEach((playerId, skin) -> {
            JsonObject object = new JsonObject();
            object.addProperty("skinId", skin.skinId());
            object.addProperty("model", skin.model());
            players.add(playerId.toString(), object);
        });
        JsonObject document = new JsonObject();
        document.addProperty("schema", SCHEMA);
        document.add("pool", poolArray);
        document.add("assigned", players);
        return GSON.toJson(document).getBytes(StandardCharsets.UTF_8);
    }

    private void readDocument(String json) throws IOException {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new IOException("not a JSON object");
        }
        JsonObject document = root.getAsJsonObject();
        JsonElement schema = document.get("schema");
        if (schema == null || !schema.isJsonPrimitive() || schema.getAsInt() != SCHEMA) {
            throw new IOException("unknown skin assignment schema " + schema);
        }
        // Entries that do not hold up are skipped; the rest of the file still loads.
        if (document.get("pool") instanceof JsonArray poolArray) {
            for (JsonElement element : poolArray) {
                if (element instanceof JsonObject object) {
                    addToPool(string(object, "name"), string(object, "skinId"), string(object, "model"));
                }
            }
        }
        if (document.get("assigned") instanceof JsonObject players) {
            for (Map.Entry<String, JsonElement> player : players.entrySet()) {
                try {
                    UUID playerId = UUID.fromString(player.getKey());
                    if (playerId.toString().equals(player.getKey()) && player.getValue() instanceof JsonObject object) {
                        assign(playerId, string(object, "skinId"), string(object, "model"));
                    }
                } catch (IllegalArgumentException invalidKey) {
                    // skipped
                }
            }
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static Path temporaryFile(Path file) {
        return file.resolveSibling(file.getFileName() + ".tmp");
    }
}
