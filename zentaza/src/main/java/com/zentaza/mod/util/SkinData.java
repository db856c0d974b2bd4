/*
 * Packs a player skin choice (username, model, cape username, optional friendly name and
 * resolution) into one string and back. `fromString` and `toEncodedString` share the separator
 * constants, so the output of `toEncodedString` parses back to the same fields.
 */
package com.zentaza.mod.util;

import javax.annotation.Nullable;

public record SkinData(String username, String model, String capeUsername, @Nullable String friendlyName, @Nullable SkinResolution resolution) {
    public static final String PART_SEPARATOR = ";";
    public static final String USER_MODEL_SEPARATOR = ":";
    public static final String LOCAL_FRIENDLY_NAME_SEPARATOR = "|";
    public static final String RESOLUTION_SEPARATOR = "@";
    public static final String DEFAULT_MODEL = "slim";

    /**
     * Leaves the resolution null, so `toEncodedString` omits the "@" suffix.
     */
    public SkinData(String username, String model, String capeUsername, @Nullable String friendlyName) { this(username, model, capeUsername, friendlyName, null); }

    /**
     * Peels the string from the outside in: the cape after the first ";", then an "@" resolution
     * suffix, then the model after the last ":", then the friendly name after the first "|". For
     * example, "steve|Bob:classic;alex" gives username "steve", friendly name "Bob", model
     * "classic" and cape "alex". Blank or null input yields an empty username with the default
     * model.
     */
    public static SkinData fromString(String encoded) {
        if (encoded == null || encoded.isBlank()) return new SkinData("", DEFAULT_MODEL, "", null, null);

        String[] capeParts = encoded.split(PART_SEPARATOR, 2);
        String userModelPart = capeParts[0], capeUser = capeParts.length > 1 ? capeParts[1] : "";
        String friendlyName = null;
        SkinResolution resolution = null;

        // The suffix is stripped only if it names a SkinResolution constant; otherwise the whole
        // part, including the "@", stays in the username or model.
        int lastAt = userModelPart.lastIndexOf(RESOLUTION_SEPARATOR);
        String[] resolutionParts = lastAt == -1 ? new String[] { userModelPart }
                : new String[] { userModelPart.substring(0, lastAt), userModelPart.substring(lastAt + 1) };
        if (resolutionParts.length > 1) {
            try {
                resolution = SkinResolution.valueOf(resolutionParts[1]);
                userModelPart = resolutionParts[0];
            } catch (IllegalArgumentException ignored) {}
        }

        // Uses the last colon, so "local_skin:abc:slim" keeps "local_skin:abc" as the username.
        int lastColon = userModelPart.lastIndexOf(":");
        String model, userAndFriendlyPart;
        if (lastColon == -1) { model = DEFAULT_MODEL; userAndFriendlyPart = userModelPart; } else {
            model = userModelPart.substring(lastColon + 1);
            userAndFriendlyPart = userModelPart.substring(0, lastColon);
        }

        String username;
        if (userAndFriendlyPart.contains(LOCAL_FRIENDLY_NAME_SEPARATOR)) {
            String[] friendlyParts = userAndFriendlyPart.split("\\|", 2);
            username = friendlyParts[0];
            if (friendlyParts.length > 1) friendlyName = friendlyParts[1];
        } else {
            username = userAndFriendlyPart;
        }

        return new SkinData(username, model, capeUser, friendlyName, resolution);
    }

    public String getUsername() { return username != null ? username : ""; }
    public String getModel() { return model != null && !model.isBlank() ? model : DEFAULT_MODEL; }
    public String getCapeUsername() { return capeUsername != null ? capeUsername : ""; }
    @Nullable public String getFriendlyName() { return friendlyName; }
    @Nullable public SkinResolution getResolution() { return resolution; }
    public boolean isHD() { return resolution != null && resolution.isHD(); }

    /**
     * Always writes ":model", even for the default, so a username containing a colon still parses
     * back correctly.
     */
    public String toEncodedString() {
        String userPart = getUsername();
        if (getFriendlyName() != null && !getFriendlyName().isBlank()) userPart += LOCAL_FRIENDLY_NAME_SEPARATOR + getFriendlyName();
        String base = userPart + USER_MODEL_SEPARATOR + getModel();
        if (resolution != null) base += RESOLUTION_SEPARATOR + resolution.name();
        if (getCapeUsername().isBlank()) return base;
        return base + PART_SEPARATOR + getCapeUsername();
    }

    /**
     * Local skins show their friendly name, or "Local Skin" when that name is absent or blank.
     */
    public String getDisplayName() {
        if (getUsername().startsWith("local_skin:")) return friendlyName() != null && !friendlyName().isBlank() ? friendlyName() : "Local Skin";
        return getUsername();
    }
}
