package com.zentaza.mod.server.vanilla;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the text the notice should carry for the language a player has chosen.
 *
 * <p>Each language is read from {@code assets/zentaza/lang/<code>.json}, from
 * the entry under {@value #KEY}. A missing or invalid translation is not an
 * error: the English text stands in, and if even that cannot be read a
 * built-in sentence is used.</p>
 */
public final class MissingModNoticeText {
    /** The translation key the text lives under in every language file. */
    public static final String KEY = "zentaza.server.missing_mod_notice";

    /** The fallback language, also used when no or an invalid language code is given. */
    static final String DEFAULT_LANGUAGE = "en_us";

    /** What is sent when not even the English file can be read. */
    static final String BUILT_IN_ENGLISH =
            "This server uses Quick Skin for custom skins and capes. " +
                    "Install the mod to see them and to wear your own.";

    /** Larger language files are not read. */
    private static final int MAX_LANGUAGE_FILE_BYTES = 512 * 1024;

    /** Longer texts are not used. */
    private static final int MAX_TEXT_LENGTH = 512;

    /** Stops the cache from growing without bound when many language codes are asked for. */
    private static final int MAX_CACHED_LANGUAGES = 64;

    /**
     * A lowercase language with an optional region, such as "en_us". Only letters, digits and one
     * underscore can reach the path built in read.
     */
    private static final Pattern LANGUAGE_CODE = Pattern.compile("[a-z]{2,3}(_[a-z0-9]{2,4})?");

    /** Opens a resource by path; null when it does not exist. */
    private final Function<String, InputStream> resources;
    /**
     * Guarded by this. Fallback results are cached too, so a missing file is not looked up again.
     */
    private final Map<String, String> texts = new HashMap<>();

    MissingModNoticeText(Function<String, InputStream> resources) {
        this.resources = resources;
    }

    public static MissingModNoticeText bundled() {
        // The leading slash makes the lookup start at the classpath root, not at this class's
        // package.
        return new MissingModNoticeText(path -> MissingModNoticeText.class.getResourceAsStream("/" + path));
    }

    /** The notice text for {@code languageCode}, reading each language's file at most once. */
    public synchronized String text(@Nullable String languageCode) {
        // Lowercased with ROOT, so "EN_US" finds en_us.json.
        String code = languageCode == null ? DEFAULT_LANGUAGE : languageCode.toLowerCase(Locale.ROOT);
        if (!LANGUAGE_CODE.matcher(code).matches()) {
            code = DEFAULT_LANGUAGE;
        }
        String cached = texts.get(code);
        if (cached != null) {
            return cached;
        }
        String text = read(code);
        if (text == null && !code.equals(DEFAULT_LANGUAGE)) {
            // The recursive call never returns null and caches the English text as well. The
            // built-in sentence is therefore only reached for en_us itself.
            text = text(DEFAULT_LANGUAGE);
        }
        if (text == null) {
            text = BUILT_IN_ENGLISH;
        }
        // Past 64 codes new texts are not cached, so each further code is read again on every
        // call.
        if (texts.size() < MAX_CACHED_LANGUAGES) {
            texts.put(code, text);
        }
        return text;
    }

    /** Null rather than a fallback, so {@link #text} can fall back itself. */
    private @Nullable String read(String language) {
        String path = "assets/zentaza/lang/" + language + ".json";
        try (InputStream input = resources.apply(path)) {
            if (input == null) {
                return null;
            }
            // One byte over the limit is read to tell a file of exactly 524288 bytes, which is
            // accepted, from a larger one, which is rejected.
            byte[] bytes = input.readNBytes(MAX_LANGUAGE_FILE_BYTES + 1);
            if (bytes.length > MAX_LANGUAGE_FILE_BYTES) {
                return null;
            }
            JsonElement value = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!value.isJsonObject()) {
                return null;
            }
            JsonObject object = value.getAsJsonObject();
            JsonElement entry = object.get(KEY);
            if (entry == null || !entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                return null;
            }
            String text = entry.getAsString().trim();
            // Length counts UTF-16 chars after trimming; an empty or too long text falls back.
            return text.isEmpty() || text.length() > MAX_TEXT_LENGTH ? null : text;
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.debug("Unable to read the Quick Skin notice text for {}", language, e);
            return null;
        }
    }

    /**
     * The link to name in the message, or null when there is none worth showing.
     *
     * <p>Only {@code http} and {@code https} links with a host are accepted. The
     * link is returned trimmed and otherwise exactly as configured.</p>
     */
    public static @Nullable String validLink(@Nullable String link) {
        if (link == null) {
            return null;
        }
        String trimmed = link.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) {
                return null;
            }
            scheme = scheme.toLowerCase(Locale.ROOT);
            // The scheme is compared case-insensitively, but the link is returned as typed.
            return scheme.equals("http") || scheme.equals("https") ? trimmed : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** Whether {@code playerId} looks like a Bedrock player's: its most significant bits are zero. */
    public static boolean isBedrockPlayer(UUID playerId) {
        // A null id is not a Bedrock player.
        return playerId != null && playerId.getMostSignificantBits() == 0L;
    }
}
