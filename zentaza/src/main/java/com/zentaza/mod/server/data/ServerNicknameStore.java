package com.zentaza.mod.server.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaza.mod.common.data.Nickname;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.platform.ZentaZaInfo;
import com.zentaza.mod.server.concurrent.ServerCacheIoExecutor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Character nicknames.
 *
 * <p>Two strings per character, kept apart:</p>
 *
 * <dl>
 * <dt>nickname</dt>
 * <dd>what the player chose for themselves. Normalised to its canonical form so a name is
 *     compared identically everywhere, and refused when it reads as another player.</dd>
 * <dt>assigned</dt>
 * <dd>a name set over the top of the nickname. It is checked against the whole reading set:
 *     assigning a name that reads as anyone else is refused.</dd>
 * </dl>
 *
 * <p>Every read, every mutation and the file I/O are synchronised, so the getters are safe to
 * call from any thread. Mutations queue a whole-file write on {@link ServerCacheIoExecutor};
 * {@link #saveNow} writes synchronously.</p>
 */
public final class ServerNicknameStore {
    /**
     * Bounds both the stored records and the rename-throttle map.
     */
    public static final int MAX_ENTRIES = 4096;
    /** Per-character throttle on self-service renames. */
    public static final long CHANGE_COOLDOWN_MILLIS = 10_000;
    /**
     * 1024 * 1024 = 1,048,576 bytes; a larger file fails the load like any unreadable one.
     */
    static final int MAX_FILE_BYTES = 1024 * 1024;

    public enum Status {
        /** Stored; {@link Result#nickname()} is now the canonical value ("" when cleared). */
        ACCEPTED,
        /** The request matched the current state, so nothing changed and no cooldown was consumed. */
        UNCHANGED,
        /** The name has no canonical form, is empty where a name is required, or is the account name. */
        INVALID,
        /** Reads like another player. */
        TAKEN,
        /** The character renamed too recently; {@link Result#retryAfterMillis()} says when. */
        COOLDOWN,
        /** Self-service renames are not allowed. */
        DISABLED,
        /** The character's name is locked against self-service renames. */
        LOCKED,
        /** An assigned name blocks self-service renames until it is lifted. */
        ASSIGNED
    }

    /** @param nickname the name in effect after the call ("" when there is none) */
    public record Result(Status status, String nickname, String previous, long retryAfterMillis) {
        /**
         * Only ACCEPTED counts; UNCHANGED can still have saved a secret-flag change in assign.
         */
        public boolean changed() {
            return this.status == Status.ACCEPTED;
        }
    }

    /**
     * One stored record per player. The account name is remembered too, and the readings of all
     * three names are computed once for the collision checks.
     *
     * <p>{@code locked} is independent of both names.</p>
     *
     * <p>{@code secret} can only be set while an assigned name exists.</p>
     */
    private record Entry(String nickname, String assigned, String name, long lastSeen, boolean locked,
            boolean secret,
            String nicknameReading, String assignedReading, String nameReading) {
        Entry(String nickname, String assigned, String name, long lastSeen, boolean locked) {
            this(nickname, assigned, name, lastSeen, locked, false);
        }

        Entry(String nickname, String assigned, String name, long lastSeen, boolean locked, boolean secret) {
            // secret is forced false whenever no assigned name exists, so every constructor path,
            // including loading, keeps that rule.
            this(nickname, assigned, name, lastSeen, locked,
                    secret && !assigned.isEmpty(),
                    Nickname.reading(nickname), Nickname.reading(assigned), Nickname.reading(name));
        }

        Entry withNickname(String value) {
            return new Entry(value, this.assigned, this.name, this.lastSeen, this.locked, this.secret);
        }

        Entry withAssigned(String value) {
            // Always resets secret, even for a non-empty value; assign builds the entry with the
            // full constructor so it can set the flag.
            return new Entry(this.nickname, value, this.name, this.lastSeen, this.locked, false);
        }

        Entry withLocked(boolean value) {
            return new Entry(this.nickname, this.assigned, this.name, this.lastSeen, value, this.secret);
        }

        String shown() {
            return this.assigned.isEmpty() ? this.nickname : this.assigned;
        }

        boolean readsAs(String reading) {
            return reading.equals(this.nicknameReading)
                    || reading.equals(this.assignedReading)
                    || reading.equals(this.nameReading);
        }
    }

    private static final int SCHEMA = 1;
    /** Plausibility cap on a stored account name. */
    private static final int MAX_NAME_LENGTH = 64;
    private static final String FILE_NAME = "nicknames.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final ServerNicknameStore INSTANCE = new ServerNicknameStore();

    private final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();
    /** The last <em>successful</em> self-service rename, per player, for the cooldown. */
    private final LinkedHashMap<UUID, Long> lastChanges = new LinkedHashMap<>();
    private Path file;
    /** False when the storage could not be prepared or the file could not be read, so nothing
     *  overwrites existing data. */
    private boolean persistable;
    /**
     * Non-null exactly while a write task is queued; holds the bytes that task will write.
     */
    private byte[] pendingSave;

    ServerNicknameStore() {
    }

    public static ServerNicknameStore getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Path worldPath) {
        // Clearing first means a failed init leaves file null and persistable false, so nothing is
        // ever saved.
        clear();
        Path directory = worldPath.resolve("zentaza").toAbsolutePath().normalize();
        try {
            Files.createDirectories(directory);
            this.file = directory.resolve(FILE_NAME);
            // Removes a temp file left behind by an interrupted write.
            Files.deleteIfExists(temporaryFile(this.file));
            this.persistable = true;
        } catch (IOException exception) {
            ZentaZaInfo.LOGGER.error("Unable to initialize nickname storage in {}", directory, exception);
            this.file = null;
        }
    }

    /** @return how many players have a name to show */
    public synchronized int load() {
        this.entries.clear();
        // A missing file is a fresh start: persistable stays as init set it, so the first mutation
        // creates the file.
        if (this.file == null || !Files.exists(this.file, LinkOption.NOFOLLOW_LINKS)) {
            return 0;
        }
        try {
            // NOFOLLOW_LINKS makes a symbolic link count as unreadable instead of being followed.
            if (!Files.isRegularFile(this.file, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("not a regular file");
            }
            readDocument(BoundedFileReader.readUtf8(this.file, MAX_FILE_BYTES));
            // Counts records whose shown name, assigned or else nickname, is non-empty.
            return (int) this.entries.values().stream().filter(entry -> !entry.shown().isEmpty()).count();
        } catch (IOException | RuntimeException exception) {
            this.entries.clear();
            this.persistable = false;
            ZentaZaInfo.LOGGER.error(
                    "Could not read the nicknames in {}; nicknames start empty and the file is left untouched until it is fixed",
                    this.file, exception);
            return 0;
        }
    }

    /** @return the player's own nickname, or "" */
    public synchronized String nickname(UUID playerId) {
        Entry entry = playerId != null ? this.entries.get(playerId) : null;
        return entry != null ? entry.nickname() : "";
    }

    /** @return whether the player's assigned name is marked secret */
    public synchronized boolean isSecret(UUID playerId) {
        Entry entry = playerId != null ? this.entries.get(playerId) : null;
        return entry != null && entry.secret();
    }

    /** @return the assigned name laid over the nickname, or "" */
    public synchronized String assignedNickname(UUID playerId) {
        Entry entry = playerId != null ? this.entries.get(playerId) : null;
        return entry != null ? entry.assigned() : "";
    }

    /** @return whether the character's self-service renames have been switched off */
    public synchronized boolean isLocked(UUID playerId) {
        Entry entry = playerId != null ? this.entries.get(playerId) : null;
        return entry != null && entry.locked();
    }

    /** @return every player that has a non-empty nickname, with that nickname */
    public synchronized Map<UUID, String> nicknames() {
        // Holds nicknames only; assigned names are not included.
        Map<UUID, String> snapshot = new LinkedHashMap<>();
        this.entries.forEach((playerId, entry) -> {
            if (!entry.nickname().isEmpty()) {
                snapshot.put(playerId, entry.nickname());
            }
        });
        return snapshot;
    }

    /** A stored name that was removed because a joining player's account name reads the same. */
    public record Released(UUID playerId, String name, String nickname, boolean assigned) {
    }

    /**
     * Records the joining player's account name and last-seen time, and clears every other
     * player's nickname or assigned name that reads as this account name.
     *
     * @return the names that were cleared
     */
    public synchronized List<Released> playerJoined(UUID playerId, String name, long now) {
        List<Released> released = new ArrayList<>();
        if (playerId == null) {
            return released;
        }
        String accountName = validName(name, "");
        // Removing before putting moves the player to the end of the insertion-ordered map, which
        // keeps the map in recency order; evictEldest then drops the least recently seen player,
        // never the one just put.
        Entry entry = this.entries.remove(playerId);

        this.entries.put(playerId, entry == null
                ? new Entry("", "", accountName, now, false)
                : new Entry(entry.nickname(), entry.assigned(),
                accountName.isEmpty() ? entry.name() : accountName, now, entry.locked(), entry.secret()));
        evictEldest();

        String accountReading = Nickname.reading(accountName);
        // With no readable account name nothing is released, so a missing or rejected account name
        // clears nobody's name.
        if (!accountReading.isEmpty()) {
            for (Map.Entry<UUID, Entry> other : this.entries.entrySet()) {
                if (other.getKey().equals(playerId)) {
                    continue;
                }
                Entry otherEntry = other.getValue();
                // The assigned name is released before the nickname, and both can go in one pass,
                // each reported as its own Released. withAssigned also clears the secret flag.
                if (otherEntry.assignedReading().equals(accountReading)) {
                    released.add(new Released(other.getKey(), otherEntry.name(),
                            otherEntry.assigned(), true));
                    otherEntry = otherEntry.withAssigned("");
                }
                if (otherEntry.nicknameReading().equals(accountReading)) {
                    released.add(new Released(other.getKey(), otherEntry.name(),
                            otherEntry.nickname(), false));
                    otherEntry = otherEntry.withNickname("");
                }
                // setValue on an entry during iteration is not a structural change, so the loop
                // can rewrite records without a ConcurrentModificationException; put or remove
                // here would throw.
                other.setValue(otherEntry);
            }
        }
        scheduleSave();
        return released;
    }

    /**
     * Sets or clears a nickname. A name without a canonical form is rejected outright; asking for
     * the account name itself clears the nickname.
     *
     * @param rawNickname the typed name before normalisation
     */
    public synchronized Result request(UUID playerId, String name, String rawNickname,
            boolean selfService, Collection<String> knownAccountNames, long now) {
        Entry before = playerId != null ? this.entries.get(playerId) : null;
        String previous = nickname(playerId);
        String shownBefore = before != null ? before.shown() : "";

        String canonical = Nickname.normalize(rawNickname);
        if (canonical == null || playerId == null) {
            return new Result(Status.INVALID, shownBefore, shownBefore, 0);
        }
        // Asking for the account name clears the nickname.
        if (canonical.equals(name)) {
            canonical = "";
        }
        // Compares against the nickname, not the shown name, so a player with an assigned name can
        // still get UNCHANGED by typing their own nickname.
        if (canonical.equals(previous)) {
            // Checked ahead of every gate, so re-typing the current name never reports a cooldown
            // or a lock.
            return new Result(Status.UNCHANGED, shownBefore, shownBefore, 0);
        }
        if (!selfService) {
            return new Result(Status.DISABLED, shownBefore, shownBefore, 0);
        }
        if (before != null && before.locked()) {
            return new Result(Status.LOCKED, shownBefore, shownBefore, 0);
        }
        if (before != null && !before.assigned().isEmpty()) {
            // An assigned name blocks self-service renames until it is lifted.
            return new Result(Status.ASSIGNED, shownBefore, shownBefore, 0);
        }

        // lastChanges is never written to the file, so the cooldown starts afresh after a restart
        // or clear().
        Long lastChange = this.lastChanges.get(playerId);
        // `now >= lastChange` lets a clock that stepped backwards skip the cooldown instead of
        // reporting a wait longer than the cooldown itself.
        if (lastChange != null && now - lastChange < CHANGE_COOLDOWN_MILLIS && now >= lastChange) {
            return new Result(Status.COOLDOWN, previous, previous,
                    CHANGE_COOLDOWN_MILLIS - (now - lastChange));
        }
        // Clearing is never taken; any other name must not read as another player's account
        // name or stored name.
        if (!canonical.isEmpty() && readsAsAnotherPlayer(playerId, name, canonical, knownAccountNames)) {
            return new Result(Status.TAKEN, previous, previous, 0);
        }

        Entry previousEntry = this.entries.remove(playerId);
        this.entries.put(playerId, previousEntry == null
                ? new Entry(canonical, "", validName(name, ""), now, false)
                : new Entry(canonical, previousEntry.assigned(),
                previousEntry.name().isEmpty() ? validName(name, "") : previousEntry.name(),
                Math.max(previousEntry.lastSeen(), now), previousEntry.locked(), previousEntry.secret()));
        evictEldest();
        // Re-insert to keep the map in recency order, then bound it: the map is the throttle and
        // has to be able to forget a player.
        this.lastChanges.remove(playerId);
        this.lastChanges.put(playerId, now);
        // Once more than MAX_ENTRIES players have renamed, the earliest is forgotten and can
        // rename again without waiting.
        while (this.lastChanges.size() > MAX_ENTRIES) {
            Iterator<UUID> eldest = this.lastChanges.keySet().iterator();
            eldest.next();
            eldest.remove();
        }
        scheduleSave();
        return new Result(Status.ACCEPTED, canonical, previous, 0);
    }

    /**
     * Assigns a name that is shown instead of the player's nickname. Refused when it reads as
     * another player's account name, online or stored, or as another player's stored name.
     *
     * @param rawAssigned the typed name before normalisation
     *
     * @return a status, never {@code null}
     */
    public synchronized Result assign(UUID playerId, String name, String rawAssigned,
            Collection<String> knownAccountNames, long now) {
        return assign(playerId, name, rawAssigned, knownAccountNames, now, false);
    }

    public synchronized Result assign(UUID playerId, String name, String rawAssigned,
            Collection<String> knownAccountNames, long now, boolean secret) {
        Entry before = playerId != null ? this.entries.get(playerId) : null;
        String previous = before != null ? before.shown() : "";

        String canonical = Nickname.normalize(rawAssigned);
        // An empty name is INVALID here; removing an assigned name goes through lift. Unlike
        // request, the account name itself is refused rather than treated as a clear.
        if (canonical == null || canonical.isEmpty() || playerId == null || canonical.equals(name)) {
            return new Result(Status.INVALID, previous, previous, 0);
        }
        // put on an existing key keeps its place in the insertion-ordered map, so a secret-flag
        // change does not count as recent use. The result is UNCHANGED, and changed() false, even
        // when the flag was saved.
        if (before != null && canonical.equals(before.assigned())) {
            // The same name again: only the secret flag may change.
            if (before.secret() != secret) {
                this.entries.put(playerId, new Entry(before.nickname(), before.assigned(), before.name(),
                        before.lastSeen(), before.locked(), secret));
                scheduleSave();
            }
            return new Result(Status.UNCHANGED, previous, previous, 0);
        }
        if (!isAvailable(playerId, name, canonical, knownAccountNames)) {
            return new Result(Status.TAKEN, previous, previous, 0);
        }

        this.entries.remove(playerId);
        this.entries.put(playerId, before == null
                ? new Entry("", canonical, validName(name, ""), now, false, secret)
                : new Entry(before.nickname(), canonical,
                before.name().isEmpty() ? validName(name, "") : before.name(),
                Math.max(before.lastSeen(), now), before.locked(), secret));
        evictEldest();
        scheduleSave();
        return new Result(Status.ACCEPTED, canonical, previous, 0);
    }

    /** @return whether the name is canonical, not the account name, and reads as no other player */
    public synchronized boolean isAvailable(UUID playerId, String name, String canonical,
            Collection<String> knownAccountNames) {
        return Nickname.isCanonical(canonical) && !canonical.equals(name)
                && !readsAsAnotherPlayer(playerId, name, canonical, knownAccountNames);
    }

    /** @return the name removed, or "" when nothing was assigned */
    public synchronized String lift(UUID playerId) {
        Entry before = playerId != null ? this.entries.get(playerId) : null;
        if (before == null || before.assigned().isEmpty()) {
            return "";
        }
        // put on an existing key keeps its position, so lifting does not change eviction order.
        this.entries.put(playerId, before.withAssigned(""));
        scheduleSave();
        return before.assigned();
    }

    /** @return every player whose assigned name was removed */
    public synchronized List<UUID> liftAll() {
        List<UUID> affected = new ArrayList<>();
        for (Map.Entry<UUID, Entry> candidate : this.entries.entrySet()) {
            if (!candidate.getValue().assigned().isEmpty()) {
                affected.add(candidate.getKey());
                candidate.setValue(candidate.getValue().withAssigned(""));
            }
        }
        if (!affected.isEmpty()) {
            scheduleSave();
        }
        return affected;
    }

    /** Clears BOTH names; returns whether there was a name to clear. */
    public synchronized boolean clearNicknames(UUID playerId) {
        Entry before = playerId != null ? this.entries.get(playerId) : null;
        if (before == null || before.shown().isEmpty()) {
            return false;
        }
        this.entries.put(playerId, before.withNickname("").withAssigned(""));
        scheduleSave();
        return true;
    }

    /** Locks or unlocks a character's name against self-service renames. */
    public synchronized boolean setLocked(UUID playerId, String name, boolean locked, long now) {
        if (playerId == null) {
            return false;
        }
        Entry before = this.entries.get(playerId);
        // Returns false without saving when nothing would change.
        if (before != null && before.locked() == locked) {
            return false;
        }
        if (before == null && !locked) {
            // Unlocking an unknown player creates no record.
            return false;
        }
        if (before == null) {
            // A record created only to hold a lock has empty names; if the account name is also
            // rejected, readEntry drops it on reload, lock included.
            this.entries.put(playerId, new Entry("", "", validName(name, ""), now, true));
            evictEldest();
        } else {
            this.entries.put(playerId, before.withLocked(locked));
        }
        scheduleSave();
        return true;
    }

    /**
     * @return true if the name reads as a known account name other than the player's own, or as
     * any name stored for another player
     */
    private boolean readsAsAnotherPlayer(UUID playerId, String name, String canonical,
            Collection<String> knownAccountNames) {
        String wanted = Nickname.reading(canonical);
        if (knownAccountNames != null) {
            for (String accountName : knownAccountNames) {
                // The player's own account name is skipped case-insensitively; with a null name
                // nothing is skipped.
                if (accountName == null || accountName.equalsIgnoreCase(name)) {
                    continue;
                }
                if (wanted.equals(Nickname.reading(accountName))) {
                    return true;
                }
            }
        }
        // The player's own record is skipped, so a name that reads like their own account name or
        // assigned name is not TAKEN.
        for (Map.Entry<UUID, Entry> other : this.entries.entrySet()) {
            if (!other.getKey().equals(playerId) && other.getValue().readsAs(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the file synchronously and drops any queued save. */
    public synchronized void saveNow() {
        // Dropping the pending bytes makes an already queued task find nothing and return, so it
        // cannot write after this synchronous save.
        this.pendingSave = null;
        if (this.file == null || !this.persistable) {
            return;
        }
        write(this.file, encode());
    }

    public synchronized void clear() {
        this.entries.clear();
        this.lastChanges.clear();
        this.file = null;
        this.persistable = false;
        this.pendingSave = null;
    }

    /** Drops the eldest records while the store is over the bound. Must hold the lock. */
    private void evictEldest() {
        while (this.entries.size() > MAX_ENTRIES) {
            Iterator<UUID> eldest = this.entries.keySet().iterator();
            eldest.next();
            eldest.remove();
        }
    }

    private void scheduleSave() {
        if (this.file == null || !this.persistable) {
            return;
        }
        // Saves coalesce: while a task is queued, later mutations only replace the bytes it will
        // write, so a burst of changes costs one queued write. Encoding here, under the lock,
        // captures a consistent snapshot.
        boolean alreadyScheduled = this.pendingSave != null;
        this.pendingSave = encode();
        if (alreadyScheduled) {
            return;
        }
        Path target = this.file;
        if (!ServerCacheIoExecutor.getInstance()
                .submit(() -> writePendingSave(target))) {
            // Clearing the pending bytes lets the next mutation try to queue again; until then
            // only saveNow writes the data.
            this.pendingSave = null;
            ZentaZaInfo.LOGGER.debug("Deferred saving nicknames until the server stops: the save queue is unavailable");
        }
    }

    /**
     * Runs on the I/O executor and takes the store lock, so it writes whatever the latest mutation
     * encoded rather than the bytes current when the task was queued.
     */
    private synchronized void writePendingSave(Path target) {
        // The target check keeps a task queued for an earlier file from writing into the one now
        // in use, or from taking the bytes queued for it; after a failed load persistable stays
        // false, so the unreadable file is never overwritten.
        if (!target.equals(this.file)) {
            return;
        }
        byte[] encoded = this.pendingSave;
        this.pendingSave = null;
        if (encoded == null || !this.persistable) {
            return;
        }
        write(target, encoded);
    }

    private byte[] encode() {
        JsonObject players = new JsonObject();
        this.entries.forEach((playerId, entry) -> {
            JsonObject object = new JsonObject();
            object.addProperty("nickname", entry.nickname());
            if (!entry.assigned().isEmpty()) {
                object.addProperty("assigned", entry.assigned());
            }
            object.addProperty("name", entry.name());
            object.addProperty("lastSeen", entry.lastSeen());
            if (entry.locked()) {
                object.addProperty("locked", true);
            }
            if (entry.secret()) {
                object.addProperty("secret", true);
            }
            players.add(playerId.toString(), object);
        });
        JsonObject document = new JsonObject();
        document.addProperty("schema", SCHEMA);
        document.add("players", players);
        return GSON.toJson(document).getBytes(StandardCharsets.UTF_8);
    }

    private void readDocument(String json) throws IOException {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new IOException("not a JSON object");
        }
        JsonObject document = root.getAsJsonObject();
        JsonElement schema = document.get("schema");
        // Gson's getAsInt can throw on a non-numeric primitive; load's RuntimeException catch
        // treats that like any other unreadable file.
        if (schema == null || !schema.isJsonPrimitive() || schema.getAsInt() != SCHEMA) {
            throw new IOException("unknown nickname schema " + schema);
        }
        JsonElement players = document.get("players");
        if (players == null || !players.isJsonObject()) {
            throw new IOException("no players object");
        }
        List<Map.Entry<UUID, Entry>> loaded = new ArrayList<>();
        for (Map.Entry<String, JsonElement> player : players.getAsJsonObject().entrySet()) {
            Map.Entry<UUID, Entry> entry = readEntry(player.getKey(), player.getValue());
            if (entry != null) {
                loaded.add(entry);
            }
        }
        // Reinsert oldest first so the map's order is recency again and the eldest is what is
        // dropped if the file ever held more than the store allows.
        loaded.sort(Comparator.comparingLong(item -> item.getValue().lastSeen()));
        for (Map.Entry<UUID, Entry> entry : loaded) {
            this.entries.put(entry.getKey(), entry.getValue());
        }
        evictEldest();
    }

    private static Map.Entry<UUID, Entry> readEntry(String key, JsonElement value) {
        try {
            UUID playerId = UUID.fromString(key);
            // UUID.fromString accepts spellings other than the lowercase canonical one; requiring
            // the round trip drops those keys so two spellings cannot load as one player.
            if (!playerId.toString().equals(key) || !value.isJsonObject()) {
                return null;
            }
            JsonObject object = value.getAsJsonObject();
            String nickname = storedNickname(object, "nickname");
            String assigned = storedNickname(object, "assigned");
            // A stored name that is neither canonical nor safe to show drops the whole record.
            if (nickname == null || assigned == null) {
                return null;
            }
            String name = validName(string(object, "name"), "");
            if (nickname.isEmpty() && assigned.isEmpty() && name.isEmpty()) {
                return null;
            }
            long lastSeen = 0;
            JsonElement seen = object.get("lastSeen");
            if (seen != null && seen.isJsonPrimitive() && seen.getAsJsonPrimitive().isNumber()) {
                lastSeen = seen.getAsLong();
            }
            boolean locked = false;
            JsonElement lock = object.get("locked");
            if (lock != null && lock.isJsonPrimitive() && lock.getAsJsonPrimitive().isBoolean()) {
                locked = lock.getAsBoolean();
            }
            boolean secret = false;
            JsonElement hidden = object.get("secret");
            if (hidden != null && hidden.isJsonPrimitive() && hidden.getAsJsonPrimitive().isBoolean()) {
                secret = hidden.getAsBoolean();
            }
            return Map.entry(playerId, new Entry(nickname, assigned, name, lastSeen, locked, secret));
        } catch (RuntimeException invalidEntry) {
            return null;
        }
    }

    /**
     * @return {@code ""} when the field is absent or not a string, the stored value when it is
     * empty, canonical or safe to show, otherwise {@code null} - which the caller treats as a
     * record to drop
     */
    private static String storedNickname(JsonObject object, String key) {
        String value = string(object, key);
        if (value == null) {
            // An absent or non-string field counts as an empty name rather than dropping the
            // record.
            return "";
        }
        // A stored name that is not canonical but passes isSafeToShow is loaded as it stands.
        return value.isEmpty() || Nickname.isCanonical(value) || Nickname.isSafeToShow(value) ? value : null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    /**
     * Rejects null, empty, longer than 64 characters, or containing an ISO control character; for
     * example, a 65-character name yields the fallback.
     */
    private static String validName(String candidate, String fallback) {
        return candidate != null && !candidate.isEmpty() && candidate.length() <= MAX_NAME_LENGTH
                && candidate.chars().noneMatch(Character::isISOControl) ? candidate : fallback;
    }

    private static void write(Path file, byte[] encoded) {
        Path temp = temporaryFile(file);
        try {
            Files.write(temp, encoded);
            try {
                // ATOMIC_MOVE replaces the file in one step, so a reader never sees a half-written
                // document; without filesystem support it falls back to a plain replacing move.
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            ZentaZaInfo.LOGGER.error("Unable to save nicknames {}", file, exception);
        } finally {
            try {
                // After a successful move the temp file is already gone; after a failure this
                // removes the partial write.
                Files.deleteIfExists(temp);
            } catch (IOException exception) {
                ZentaZaInfo.LOGGER.debug("Unable to remove nickname temp file {}", temp, exception);
            }
        }
    }

    private static Path temporaryFile(Path file) {
        // For example, nicknames.json becomes nicknames.json.tmp beside it.
        return file.resolveSibling(file.getFileName() + ".tmp");
    }
}
