/*
 * Resolves a player name to a GameProfile carrying skin properties. It checks a five-minute
 * in-memory cache first, then a per-name rate limit, then (on the client only) a JSON disk cache,
 * and finally makes two HTTP lookups: name to UUID, then UUID to signed profile. Every map and
 * cache file is keyed by the trimmed, lower-cased name, so "Steve " and "steve" share entries.
 * fetchProfile is the entry point; network results fill profileCache and, on the client, the disk
 * cache, and failures complete the future with null instead of throwing. The clear methods empty
 * both maps, and DistExecutor limits disk deletion to the client.
 */
package com.zentaza.mod.features.appearance.common;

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
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;

/**
 * Utility class for fetching Minecraft player profiles from Mojang's API.
 * Includes in-memory and on-disk (client-only) caching to avoid repeated requests and rate limiting.
 */
public class SkinAPI {

	/**
	 * Keyed by normalized name. It only ever holds non-null profiles, because each put follows a
	 * successful network fetch or disk read.
	 */
	private static final Map<String, CachedProfile> profileCache = new ConcurrentHashMap<>();
	private static final long CACHE_DURATION_MS = TimeUnit.MINUTES.toMillis(5);
	/**
	 * Last fetch start per normalized name. fetchProfile claims it atomically, and the network
	 * task overwrites it when it actually starts.
	 */
	private static final Map<String, Long> requestTimestamps = new ConcurrentHashMap<>();
	private static final long MIN_REQUEST_INTERVAL_MS = 1000;

	/**
	 * Each entry stamps its creation time. isExpired uses a strict comparison, so an entry exactly
	 * 300000 ms old is still served.
	 */
	private static class CachedProfile {
		final GameProfile profile;
		final long timestamp;

		CachedProfile(GameProfile profile) {
			this.profile = profile;
			this.timestamp = System.currentTimeMillis();
		}

		boolean isExpired() {
			return (System.currentTimeMillis() - timestamp) > CACHE_DURATION_MS;
		}
	}

	/**
	 * Public entry point to fetch a player profile. Handles rate limiting and caching.
	 * Disk caching is only performed on the client.
	 */
	public static CompletableFuture<GameProfile> fetchProfile(String username) {
		// Null or blank input completes with null at once, so callers must treat a null profile
		// like a failed lookup.
		if (username == null || username.trim().isEmpty()) {
			return CompletableFuture.completedFuture(null);
		}

		String normalizedUsername = username.trim().toLowerCase();
		CachedProfile cached = profileCache.get(normalizedUsername);
		if (cached != null && !cached.isExpired()) {
			return CompletableFuture.completedFuture(cached.profile);
		}

        // Only a cache miss reaches this check. For example, a request for the same name 300 ms
        // after the last one waits 700 ms and then runs fetchProfile again, which checks the cache
        // first.
        // The timestamp is claimed atomically here, so only one caller per interval proceeds.
        final long now = System.currentTimeMillis();
        // A one-slot array lets the compute lambda hand out the previous timestamp, since lambdas
        // may only capture effectively final locals.
        final Long[] previous = new Long[1];
        requestTimestamps.compute(normalizedUsername, (k, v) -> {
            previous[0] = v;
            // Inside the interval the old timestamp is kept rather than refreshed, so waits are
            // measured from the first claim. For example, claims at 0 ms and 300 ms leave the
            // stored value at 0.
            return (v == null || now - v >= MIN_REQUEST_INTERVAL_MS) ? now : v;
        });
        Long lastRequest = previous[0];
        if (lastRequest != null) {
            long timeSinceLastRequest = now - lastRequest;
            if (timeSinceLastRequest < MIN_REQUEST_INTERVAL_MS) {
                long waitTime = MIN_REQUEST_INTERVAL_MS - timeSinceLastRequest;
                ZentaZa.LOGGER.debug("Rate limiting: waiting {}ms before fetching profile for '{}'", waitTime, username);
				// The sleep runs on the common async pool, not on the caller's thread. On
				// interrupt it restores the flag and retries immediately.
				return CompletableFuture.supplyAsync(() -> {
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return null;
				}).thenCompose(v -> fetchProfile(username));			}
        }
		
		
        // The client path tries the disk cache before the network, while the server path always
        // goes to the network. Both return futures that complete with null on any failure.
        return DistExecutor.unsafeRunForDist(
        		// This runs on the client
                () -> () -> ClientOnly.fetchProfileClient(username, normalizedUsername),
                // This runs on the server
                () -> () -> fetchProfileInternal(username)
            );
        }

	private static CompletableFuture<GameProfile> fetchProfileInternal(String username) {
		return CompletableFuture.supplyAsync(() -> {
			String normalizedUsername = username.trim().toLowerCase();
			// Because the timestamp is refreshed when the request really begins, the next
			// rate-limit interval counts from this fetch rather than from the earlier claim.
			requestTimestamps.put(normalizedUsername, System.currentTimeMillis());
			HttpURLConnection uuidConnection = null;
			HttpURLConnection profileConnection = null;

			try {
				// The username is appended without encoding. The JSON reply supplies the undashed
				// id and the canonical name, and that name, not the typed one, becomes the
				// profile's name.
				URL uuidUrl = new URL("https://api.mojang.com/users/profiles/minecraft/" + username);
				uuidConnection = (HttpURLConnection) uuidUrl.openConnection();
				uuidConnection.setRequestMethod("GET");
				uuidConnection.setConnectTimeout(5000);
				uuidConnection.setReadTimeout(5000);
				uuidConnection.setRequestProperty("User-Agent", "ZentaZa-Mod/1.0");

				int responseCode = uuidConnection.getResponseCode();
				// A 404 means no such player and is only a warning; any other non-200 code is
				// logged as an error. Both cases return null.
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					ZentaZa.LOGGER.warn("Player '{}' not found", username);
					return null;
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					ZentaZa.LOGGER.error("Failed to find player UUID for '{}'. Response code: {}", username, responseCode);
					return null;
				}

				String uuid;
				String name;
				try (BufferedReader in = new BufferedReader(new InputStreamReader(uuidConnection.getInputStream()))) {
					JsonObject jsonObject = JsonParser.parseReader(in).getAsJsonObject();
					uuid = jsonObject.get("id").getAsString();
					name = jsonObject.get("name").getAsString();
				}

				// unsigned=false requests signatures on the properties, which are copied into each
				// Property whenever the JSON has them.
				URL profileUrl = new URL("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid + "?unsigned=false");
				profileConnection = (HttpURLConnection) profileUrl.openConnection();
				profileConnection.setRequestMethod("GET");
				profileConnection.setConnectTimeout(5000);
				profileConnection.setReadTimeout(5000);
				profileConnection.setRequestProperty("User-Agent", "ZentaZa-Mod/1.0");

				responseCode = profileConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					ZentaZa.LOGGER.error("Failed to get player profile for UUID '{}'. Response code: {}", uuid, responseCode);
					return null;
				}

				JsonObject profileJson;
				try (BufferedReader profileIn = new BufferedReader(new InputStreamReader(profileConnection.getInputStream()))) {
					profileJson = JsonParser.parseReader(profileIn).getAsJsonObject();
				}
				
				String formattedUuid = formatUuid(uuid);
				GameProfile newProfile = new GameProfile(UUID.fromString(formattedUuid), name);

				if (profileJson.has("properties")) {
					profileJson.getAsJsonArray("properties").forEach(element -> {
						JsonObject property = element.getAsJsonObject();
						String propName = property.get("name").getAsString();
						String value = property.get("value").getAsString();
						String signature = property.has("signature") ? property.get("signature").getAsString() : null;
						newProfile.getProperties().put(propName, new Property(propName, value, signature));
					});
				}

				profileCache.put(normalizedUsername, new CachedProfile(newProfile));
				return newProfile;
			} catch (IOException e) {
				ZentaZa.LOGGER.error("Network error while fetching profile for '{}': {}", username, e.getMessage());
				return null;
			} catch (Exception e) {
				ZentaZa.LOGGER.error("Unexpected error while fetching profile for '{}'", username, e);
				return null;
			} finally {
				if (uuidConnection != null) uuidConnection.disconnect();
				if (profileConnection != null) profileConnection.disconnect();
			}
		});
	}

	/**
	 * Inserts dashes into a 32-digit hex id so UUID.fromString accepts it. For example,
	 * 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef, and an id
	 * that already has dashes is returned unchanged.
	 */
	private static String formatUuid(String uuid) {
		if (uuid.contains("-")) {
			return uuid;
		}
		return uuid.replaceFirst(
				"(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
				"$1-$2-$3-$4-$5"
		);
	}

	/**
	 * Clears the cached profile for a specific username.
	 */
	public static void clearCache(String username) {
		if (username != null) {
			String normalizedUsername = username.trim().toLowerCase();
			profileCache.remove(normalizedUsername);
			requestTimestamps.remove(normalizedUsername);
			
			// Disk deletion goes through DistExecutor so that ClientOnly is only touched when
			// running on the client.
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.clearDiskCacheFor(normalizedUsername));
		}
	}

	/**
	 * Clears all cached profiles from memory and disk (client-only).
	 */
	public static void clearAllCache() {
		profileCache.clear();
		requestTimestamps.clear();
		// Only clear disk cache on client
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.clearAllDiskCache());
	}
	
	/**
	 * A nested class that safely contains all client-only logic. Code inside this class
	 * will not be loaded on a dedicated server, preventing NoClassDefFoundError.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class ClientOnly {

		private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
		/**
		 * Resolved lazily under the game directory on first use. getCacheDir recreates the
		 * directory whenever it is missing, and returns the path even if creation failed.
		 */
		private static Path CACHE_DIR = null;

		private static Path getCacheDir() {
			if (CACHE_DIR == null) {
				CACHE_DIR = Minecraft.m_91087_().f_91069_.toPath()
						.resolve("zentaza_cache").resolve("profiles");
			}
			try {
				if (Files.notExists(CACHE_DIR)) {
					Files.createDirectories(CACHE_DIR);
				}
			} catch (IOException e) {
				ZentaZa.LOGGER.error("Failed to create skin cache directory", e);
			}
			return CACHE_DIR;
		}

		/**
		 * A disk hit skips the network.
		 */
		private static CompletableFuture<GameProfile> fetchProfileClient(String originalUsername, String normalizedUsername) {
			// A disk hit is returned synchronously and also seeds profileCache. On a miss the
			// network result, if non-null, is written back to disk before the future completes.
			GameProfile profileFromDisk = readProfileFromDisk(normalizedUsername);
			if (profileFromDisk != null) {
				return CompletableFuture.completedFuture(profileFromDisk);
			}

			return fetchProfileInternal(originalUsername).thenApply(networkProfile -> {
				if (networkProfile != null) {
					writeProfileToDisk(normalizedUsername, networkProfile);
				}
				return networkProfile;
			});
		}

		private static GameProfile readProfileFromDisk(String normalizedUsername) {
			// Names containing characters that file names do not allow skip the disk cache
			// entirely and always go to the network.
			if (normalizedUsername.matches(".*[<>:\"/\\\\|?*].*")) {
				ZentaZa.LOGGER.debug("Username '{}' contains invalid path characters, skipping disk cache lookup.", normalizedUsername);
				return null;
			}

			// A value of 0 disables disk caching. A negative value keeps files forever, because
			// the age test only runs for positive values; a value of 24, for instance, gives a
			// maxAge of 86400000 ms.
			int durationHours = Config.DISK_CACHE_DURATION_HOURS.get();
			if (durationHours == 0) return null;

			Path cacheFile = getCacheDir().resolve(normalizedUsername + ".json");
			if (Files.notExists(cacheFile)) return null;

			try (BufferedReader reader = Files.newBufferedReader(cacheFile)) {
				JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
				long cacheTime = root.get("timestamp").getAsLong();
				long maxAge = TimeUnit.HOURS.toMillis(durationHours);

				if (durationHours > 0 && (System.currentTimeMillis() - cacheTime) > maxAge) {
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
				
				// Refilling the memory cache here gives disk hits the same five-minute fast path
				// that network results get.
				profileCache.put(normalizedUsername, new CachedProfile(profile));
				return profile;
			} catch (Exception e) {
				ZentaZa.LOGGER.error("Failed to read profile from disk cache for '{}'", normalizedUsername, e);
				try { Files.deleteIfExists(cacheFile); } catch (IOException ignored) {}
				return null;
			}
		}

		private static void writeProfileToDisk(String normalizedUsername, GameProfile profile) {
			if (Config.DISK_CACHE_DURATION_HOURS.get() == 0) return;

			Path cacheFile = getCacheDir().resolve(normalizedUsername + ".json");
			JsonObject root = new JsonObject();
			root.addProperty("uuid", profile.getId().toString());
			root.addProperty("name", profile.getName());
			// This write time is the origin that readProfileFromDisk measures the file's age
			// against.
			root.addProperty("timestamp", System.currentTimeMillis());

			JsonArray propertiesArray = new JsonArray();
			// Only the "textures" properties are stored, with signatures when present; any other
			// properties are dropped. The file is then overwritten in place with pretty-printed
			// JSON.
			profile.getProperties().get("textures").forEach(p -> {
				JsonObject propJson = new JsonObject();
				propJson.addProperty("name", p.getName());
				propJson.addProperty("value", p.getValue());
				if (p.hasSignature()) propJson.addProperty("signature", p.getSignature());
				propertiesArray.add(propJson);
			});
			root.add("properties", propertiesArray);

			try (BufferedWriter writer = Files.newBufferedWriter(cacheFile,
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
				GSON.toJson(root, writer);
			} catch (IOException e) {
				ZentaZa.LOGGER.error("Failed to write profile to disk cache for '{}'", normalizedUsername, e);
			}
		}

		private static void clearDiskCacheFor(String normalizedUsername) {
			Path cacheFile = getCacheDir().resolve(normalizedUsername + ".json");
			try {
				Files.deleteIfExists(cacheFile);
			} catch (IOException e) {
				ZentaZa.LOGGER.error("Failed to delete disk cache file for '{}'", normalizedUsername, e);
			}
		}

		/**
		 * Deletes each file on its own, logging failures and carrying on, and leaves the directory
		 * itself in place.
		 */
		private static void clearAllDiskCache() {
			Path cacheDir = getCacheDir();
			if (Files.exists(cacheDir)) {
				try (Stream<Path> files = Files.list(cacheDir)) {
					files.forEach(path -> {
						try {
							Files.delete(path);
						} catch (IOException e) {
							ZentaZa.LOGGER.error("Failed to delete cached file: {}", path, e);
						}
					});
				} catch (IOException e) {
					ZentaZa.LOGGER.error("Failed to clear disk cache directory", e);
				}
			}
		}
	}
}
