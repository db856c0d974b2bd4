package com.zentaza.mod.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;

/**
 * A robust, on-demand skin API designed to fetch profiles from Mojang.
 * On the client, this API implements a two-tiered caching system: a short-lived memory cache
 * and a configurable long-lived disk cache to reduce API calls.
 */
public class SkinAPI {

    /**
     * Expiry is measured on the wall clock from construction. Expired entries stay in the map
     * until a new fetch overwrites them or a clear removes them.
     */
    private static class CachedProfile {
        final GameProfile profile;
        final long timestamp;
        CachedProfile(GameProfile p) { this.profile=p; this.timestamp=System.currentTimeMillis(); }
        boolean isExpired() { return System.currentTimeMillis() - timestamp > CACHE_DURATION_MS; }
    }

    /**
     * Keys are trimmed, lower-cased usernames, so "Steve " and "steve" share one entry. Only
     * successful fetches and disk loads are stored; failures are never cached.
     */
    private static final Map<String, CachedProfile> profileCache = new ConcurrentHashMap<>();
    private static final long CACHE_DURATION_MS = java.util.concurrent.TimeUnit.MINUTES.toMillis(5);

    // Rate limiting per username
    private static final Map<String, Long> requestTimestamps = new ConcurrentHashMap<>();
    private static final long MIN_REQUEST_INTERVAL_MS = 1000; // 1 second between requests per username

    /**
     * Asynchronously fetches a GameProfile for the given username.
     * IMPORTANT: This method has different behavior on Client vs. Server.
     * @param username The Minecraft username to look up.
     * @return A CompletableFuture that will contain the GameProfile, or null if not found or an error occurs.
     */
    public static CompletableFuture<GameProfile> fetchProfile(String username) {
        if (username == null || username.trim().isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        String normalizedUsername = username.trim().toLowerCase();

        // Check memory cache first
        CachedProfile cachedProfile = profileCache.get(normalizedUsername);
        if (cachedProfile != null && !cachedProfile.isExpired()) {
            ZentaZa.LOGGER.debug("Returning cached profile for '{}'", username);
            return CompletableFuture.completedFuture(cachedProfile.profile);
        }

        // Check rate limiting
        // The timestamp is claimed atomically here, so only one caller per interval proceeds.
        final long now = System.currentTimeMillis();
        final Long[] previous = new Long[1];
        requestTimestamps.compute(normalizedUsername, (k, v) -> {
            previous[0] = v;
            return (v == null || now - v >= MIN_REQUEST_INTERVAL_MS) ? now : v;
        });
        Long lastRequest = previous[0];
        if (lastRequest != null) {
            long timeSinceLastRequest = now - lastRequest;
            if (timeSinceLastRequest < MIN_REQUEST_INTERVAL_MS) {
                long waitTime = MIN_REQUEST_INTERVAL_MS - timeSinceLastRequest;
                ZentaZa.LOGGER.debug("Rate limiting: waiting {}ms before fetching profile for '{}'", waitTime, username);

                // Waits off the caller's thread, then reruns the whole lookup, so a profile cached
                // during the wait is returned without a network call. For example, a request 300
                // ms after the last one waits 700 ms. If the sleep is interrupted, the retry
                // happens at once with the interrupt flag restored.
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return null;
                }).thenCompose(v -> fetchProfile(username));
            }
        }

        // The nested supplier form keeps ClientOnly and its Minecraft references from loading on a
        // dedicated server. The server therefore has only the memory cache.
        return DistExecutor.unsafeRunForDist(
            () -> () -> ClientOnly.fetchProfileClient(username, normalizedUsername),
            () -> () -> fetchProfileInternal(username)
        );
    }

    /**
     * The core network logic for fetching a profile. On the client it is only reached
     * when both memory and disk caches miss.
     */
    private static CompletableFuture<GameProfile> fetchProfileInternal(String username) {
        // Every failure path completes the future with null rather than exceptionally, so callers
        // need only a null check.
        return CompletableFuture.supplyAsync(() -> {
            // The timestamp is recorded under the same normalized key fetchProfile checks, and
            // before any request, so 404s and failures also throttle repeated lookups.
            String normalizedUsername = username.trim().toLowerCase();

            // Record the request time for rate limiting
            requestTimestamps.put(normalizedUsername, System.currentTimeMillis());

            HttpURLConnection uuidConnection = null;
            HttpURLConnection profileConnection = null;

            try {
                // Step 1: Get the UUID from the username
                URL uuidUrl = new URL("https://api.mojang.com/users/profiles/minecraft/" + username);
                uuidConnection = (HttpURLConnection) uuidUrl.openConnection();
                uuidConnection.setRequestMethod("GET");
                uuidConnection.setConnectTimeout(5000);
                uuidConnection.setReadTimeout(5000);
                uuidConnection.setRequestProperty("User-Agent", "ZentaZa-Mod/1.0");

                // A 404 means no such account. Nothing is cached, so a later call asks again once
                // the rate interval has passed.
                int responseCode = uuidConnection.getResponseCode();

                // Handle different response codes
                if (responseCode == 404) {
                    ZentaZa.LOGGER.warn("Player '{}' not found", username);
                    return null;
                } else if (responseCode != 200) {
                    ZentaZa.LOGGER.error("Failed to find player UUID for '{}'. Response code: {}", username, responseCode);
                    return null;
                }

                String uuid;
                String name;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(uuidConnection.getInputStream()))) {
                    JsonObject jsonObject = JsonParser.parseReader(in).getAsJsonObject();
                    // The name from the response, not the typed username, becomes the profile
                    // name.
                    uuid = jsonObject.get("id").getAsString();
                    name = jsonObject.get("name").getAsString();
                }

                // Step 2: Use the UUID to get the full profile with properties
                URL profileUrl = new URL("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid + "?unsigned=false");
                // unsigned=false asks for property signatures, which are kept in each Property
                // when present.
                profileConnection = (HttpURLConnection) profileUrl.openConnection();
                profileConnection.setRequestMethod("GET");
                profileConnection.setConnectTimeout(5000);
                profileConnection.setReadTimeout(5000);
                profileConnection.setRequestProperty("User-Agent", "ZentaZa-Mod/1.0");

                responseCode = profileConnection.getResponseCode();
                if (responseCode != 200) {
                    ZentaZa.LOGGER.error("Failed to get player profile for UUID '{}'. Response code: {}", uuid, responseCode);
                    return null;
                }

                JsonObject profileJson;
                try (BufferedReader profileIn = new BufferedReader(new InputStreamReader(profileConnection.getInputStream()))) {
                    profileJson = JsonParser.parseReader(profileIn).getAsJsonObject();
                }

                String formattedUuid = formatUuid(uuid);
                GameProfile newProfile = new GameProfile(UUID.fromString(formattedUuid), name);

                // Properties go into a multimap, so each entry is added rather than replacing one
                // of the same name.
                if (profileJson.has("properties")) {
                    profileJson.getAsJsonArray("properties").forEach(element -> {
                        JsonObject property = element.getAsJsonObject();
                        String propName = property.get("name").getAsString();
                        String value = property.get("value").getAsString();
                        String signature = property.has("signature") ? property.get("signature").getAsString() : null;
                        newProfile.getProperties().put(propName, new Property(propName, value, signature));
                    });
                }

                // Cache the new profile
                profileCache.put(normalizedUsername, new CachedProfile(newProfile));
                ZentaZa.LOGGER.info("Successfully fetched and cached profile for '{}'", username);

                return newProfile;

            } catch (IOException e) {
                ZentaZa.LOGGER.error("Network error while fetching profile for '{}': {}", username, e.getMessage());
                return null;
            } catch (Exception e) {
                // Also reached for malformed JSON, missing fields, or a UUID that formatUuid could
                // not shape.
                ZentaZa.LOGGER.error("Unexpected error while fetching profile for '{}'", username, e);
                return null;
            } finally {
                // Both connections are released whichever step ended the lookup. profileConnection
                // is still null when step 1 returned early.
                if (uuidConnection != null) {
                    uuidConnection.disconnect();
                }
                if (profileConnection != null) {
                    profileConnection.disconnect();
                }
            }
        });
    }

    /**
     * Helper method to format a UUID string properly.
     * Mojang returns UUIDs without dashes, but UUID.fromString() needs them.
     */
    private static String formatUuid(String uuid) {
        if (uuid.contains("-")) {
            return uuid; // Already formatted
        }

        // Splits 32 hex digits as 8-4-4-4-rest, e.g. "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef". Input that does not match comes back unchanged,
        // and UUID.fromString then throws, which the caller turns into null.
        return uuid.replaceFirst(
            "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
            "$1-$2-$3-$4-$5"
        );
    }

    /**
     * Clears the cache for a specific username (both memory and disk).
     */
    public static void clearCache(String username) {
        if (username != null) {
            String normalizedUsername = username.trim().toLowerCase();
            profileCache.remove(normalizedUsername);
            // Dropping the timestamp lets the next fetch for this name go to the network without
            // waiting.
            requestTimestamps.remove(normalizedUsername);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.clearDiskCacheFor(normalizedUsername));
        }
    }

    /**
     * Clears all cached profiles (both memory and disk).
     */
    public static void clearAllCache() {
        profileCache.clear();
        requestTimestamps.clear();
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.clearAllDiskCache());
        ZentaZa.LOGGER.info("Cleared all cached profiles");
    }

    /**
     * CLIENT-ONLY logic for handling the disk cache.
     * This inner class will only be loaded by the JVM on the client.
     */
    @OnlyIn(Dist.CLIENT)
    private static class ClientOnly {
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        private static Path CACHE_DIR = null;

        /**
         * The path is resolved once, but existence is checked on every call so a deleted folder is
         * recreated. If creation fails, the path is still returned and callers' file operations
         * fail into their own catch blocks.
         */
        private static Path getCacheDir() {
            if (CACHE_DIR == null) {
                CACHE_DIR = Minecraft.m_91087_().f_91069_.toPath().resolve("zentaza_cache").resolve("profiles");
            }
            try {
                if (Files.notExists(CACHE_DIR)) {
                    Files.createDirectories(CACHE_DIR);
                }
            } catch (IOException e) {
                // This is a severe error, but we shouldn't crash the game. Log it.
                ZentaZa.LOGGER.error("Failed to create skin cache directory", e);
            }
            return CACHE_DIR;
        }

        /**
         * The main client-side entry point. Checks disk caches before falling back to the network.
         */
        private static CompletableFuture<GameProfile> fetchProfileClient(String originalUsername, String normalizedUsername) {
            // A disk hit skips the network entirely.
            GameProfile profileFromDisk = readProfileFromDisk(normalizedUsername);
            if (profileFromDisk != null) {
                ZentaZa.LOGGER.debug("Returning disk-cached profile for '{}'", originalUsername);
                return CompletableFuture.completedFuture(profileFromDisk);
            }
            // Only non-null network results are written to disk.
            return fetchProfileInternal(originalUsername).thenApply(networkProfile -> {
                if (networkProfile != null) {
                    writeProfileToDisk(normalizedUsername, networkProfile);
                }
                return networkProfile;
            });
        }

        /**
         * Reads a GameProfile from a cached JSON file on disk.
         * @return The GameProfile if the cache exists and is valid, otherwise null.
         */
        private static GameProfile readProfileFromDisk(String normalizedUsername) {
            // Guard against invalid filesystem characters
            if (normalizedUsername.matches(".*[<>:\"/\\\\|?*].*")) {
                ZentaZa.LOGGER.debug("Username '{}' contains invalid path characters, skipping disk cache lookup.", normalizedUsername);
                return null;
            }

            // 0 disables the disk cache, a negative value never expires it, and a positive value
            // is an age in hours, e.g. 24 gives 86,400,000 ms.
            int durationHours = Config.DISK_CACHE_DURATION_HOURS.get();
            if (durationHours == 0) return null; // Disk cache is disabled

            Path cacheFile = getCacheDir().resolve(normalizedUsername + ".json");
            if (Files.notExists(cacheFile)) return null;

            // Any unreadable or incomplete file, including one missing "properties", lands in the
            // catch below, which deletes it so the next call fetches from the network again.
            try (BufferedReader reader = Files.newBufferedReader(cacheFile)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                long cacheTime = root.get("timestamp").getAsLong();
                long maxAge = java.util.concurrent.TimeUnit.HOURS.toMillis(durationHours);

                // Only positive durations expire; negative ones keep the cache forever
                if (durationHours > 0 && System.currentTimeMillis() - cacheTime > maxAge) {
                    ZentaZa.LOGGER.debug("Disk cache for '{}' expired. Deleting.", normalizedUsername);
                    // The expired file is removed so it is not parsed again on the next lookup.
                    Files.delete(cacheFile);
                    return null;
                }

                UUID uuid = UUID.fromString(root.get("uuid").getAsString());
                String name = root.get("name").getAsString();
                GameProfile profile = new GameProfile(uuid, name);

                root.getAsJsonArray("properties").forEach(element -> {
                    JsonObject propJson = element.getAsJsonObject();
                    String propName = propJson.get("name").getAsString();
                    String value = propJson.get("value").getAsString();
                    String signature = propJson.has("signature") ? propJson.get("signature").getAsString() : null;
                    profile.getProperties().put(propName, new Property(propName, value, signature));
                });

                // Also update the in-memory cache with this loaded profile
                profileCache.put(normalizedUsername, new CachedProfile(profile));

                // The memory entry gets a fresh five-minute life from the time of this load, not
                // from the original network fetch.
                return profile;
            } catch (Exception e) {
                ZentaZa.LOGGER.error("Failed to read profile from disk cache for '{}'", normalizedUsername, e);
                try { Files.deleteIfExists(cacheFile); } catch (IOException ignored) {}
                return null;
            }
        }

        /**
         * Writes a GameProfile to a JSON file on disk.
         */
        private static void writeProfileToDisk(String normalizedUsername, GameProfile profile) {
            // Both negative and positive durations write; only 0 disables writing.
            if (Config.DISK_CACHE_DURATION_HOURS.get() == 0) return; // Disk cache disabled

            Path cacheFile = getCacheDir().resolve(normalizedUsername + ".json");
            JsonObject root = new JsonObject();
            root.addProperty("uuid", profile.getId().toString());
            root.addProperty("name", profile.getName());
            // Readers measure the disk cache age from this write time.
            root.addProperty("timestamp", System.currentTimeMillis());

            JsonArray propertiesArray = new JsonArray();
            // Only the "textures" property is persisted, so other properties are absent from
            // profiles reloaded from disk. A profile without textures is written with an empty
            // array.
            profile.getProperties().get("textures").forEach(p -> {
                JsonObject propJson = new JsonObject();
                propJson.addProperty("name", p.getName());
                propJson.addProperty("value", p.getValue());
                if (p.hasSignature()) propJson.addProperty("signature", p.getSignature());
                propertiesArray.add(propJson);
            });
            root.add("properties", propertiesArray);

            // Any existing file for this name is overwritten.
            try (BufferedWriter writer = Files.newBufferedWriter(cacheFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                GSON.toJson(root, writer);
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to write profile to disk cache for '{}'", normalizedUsername, e);
            }
        }

        /**
         * Deletes a specific user's disk cache file.
         */
        private static void clearDiskCacheFor(String normalizedUsername) {
            Path cacheFile = getCacheDir().resolve(normalizedUsername + ".json");
            try {
                Files.deleteIfExists(cacheFile);
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to delete disk cache file for '{}'", normalizedUsername, e);
            }
        }

        /**
         * Deletes all files in the disk cache directory.
         */
        private static void clearAllDiskCache() {
            Path cacheDir = getCacheDir();
            if (Files.exists(cacheDir)) {
                // Create a stream, and if it succeeds, it's closed automatically at the end of the try block.
                try (Stream<Path> files = Files.list(cacheDir)) {
                    files.forEach(path -> {
                        try {
                            // Only direct entries are removed. A non-empty subdirectory fails to
                            // delete, is logged, and the loop continues.
                            Files.delete(path);
                        } catch (IOException e) {
                            // Log error for individual file deletion, but continue.
                            ZentaZa.LOGGER.error("Failed to delete cached file: {}", path, e);
                        }
                    });
                } catch (IOException e) {
                    // This will catch errors from Files.list()
                    ZentaZa.LOGGER.error("Failed to clear disk cache directory", e);
                }
            }
        }
    }
}
