/*
 * Turns a chosen skin into a compact text form and back, and fills in defaults when fields are
 * missing. fromString reads text shaped like "user|friendly:model@RESOLUTION;cape" by taking off
 * the cape part first, then the resolution, then the model, then the friendly name.
 * toEncodedString writes the parts back in that same layout through the getters, so a null
 * username or cape comes out as empty text and a blank model comes out as "classic".
 */
package com.zentaza.mod.core.data;

import com.zentaza.mod.common.data.SkinResolution;

import javax.annotation.Nullable;

public record SkinData(
        String username,
        String model,
        String capeUsername,
        @Nullable String friendlyName,
        @Nullable SkinResolution resolution
) {
    public static final String PART_SEPARATOR = ";";
    public static final String USER_MODEL_SEPARATOR = ":";
    public static final String LOCAL_FRIENDLY_NAME_SEPARATOR = "|";
    public static final String RESOLUTION_SEPARATOR = "@";
    public static final String DEFAULT_MODEL = "classic";

    public SkinData(String username, String model, String capeUsername, @Nullable String friendlyName) {
        this(username, model, capeUsername, friendlyName, null);
    }

    public static SkinData fromString(String encodedString) {
        if (encodedString == null || encodedString.isBlank()) {
            return new SkinData("", DEFAULT_MODEL, "", null, null);
        }

        // The limit of 2 means only the first ";" splits the text, so any later ";" stays inside
        // the cape name.
        String[] capeParts = encodedString.split(PART_SEPARATOR, 2);
        String userModelPart = capeParts[0];
        String capeUser = capeParts.length > 1 ? capeParts[1] : "";

        String friendlyName = null;
        SkinResolution resolution = null;

        // Splits at the last "@", so a friendly name may hold one. If the text after it is not an
        // exact, case-sensitive constant name, the whole part is kept, so the "@" stays in the
        // username or model.
        int lastAt = userModelPart.lastIndexOf(RESOLUTION_SEPARATOR);
        String[] resolutionParts = lastAt == -1 ? new String[] { userModelPart }
                : new String[] { userModelPart.substring(0, lastAt), userModelPart.substring(lastAt + 1) };
        if (resolutionParts.length > 1) {
            try {
                resolution = SkinResolution.valueOf(resolutionParts[1]);
                userModelPart = resolutionParts[0];
            } catch (IllegalArgumentException e) {
                // Unknown resolution name: keep the part unchanged and leave the resolution unset
            }
        }

        String model;
        String userAndFriendlyPart;
        // The last colon is used, so a username may hold colons: "local_skin:abc|Bob:slim" gives
        // model "slim", and the rest then gives username "local_skin:abc" and friendly name "Bob".
        int lastColon = userModelPart.lastIndexOf(USER_MODEL_SEPARATOR);
        if (lastColon == -1) {
            model = DEFAULT_MODEL;
            userAndFriendlyPart = userModelPart;
        } else {
            model = userModelPart.substring(lastColon + 1);
            userAndFriendlyPart = userModelPart.substring(0, lastColon);
        }

        String username;
        if (userAndFriendlyPart.contains(LOCAL_FRIENDLY_NAME_SEPARATOR)) {
            // split takes a regular expression, so the "|" is escaped to be matched literally; the
            // limit of 2 lets the friendly name keep any further "|".
            String[] friendlyParts = userAndFriendlyPart.split("\\" + LOCAL_FRIENDLY_NAME_SEPARATOR, 2);
            username = friendlyParts[0];
            if (friendlyParts.length > 1) {
                friendlyName = friendlyParts[1];
            }
        } else {
            username = userAndFriendlyPart;
        }

        return new SkinData(username, model, capeUser, friendlyName, resolution);
    }

    public String getUsername() { return username != null ? username : ""; }
    /**
     * A null or blank model falls back to DEFAULT_MODEL, so callers always get a model name they
     * can use.
     */
    public String getModel() { return model != null && !model.isBlank() ? model : DEFAULT_MODEL; }
    public String getCapeUsername() { return capeUsername != null ? capeUsername : ""; }
    @Nullable public String getFriendlyName() { return friendlyName; }
    @Nullable public SkinResolution getResolution() { return resolution; }

    public boolean isHD() {
        return this.resolution != null && this.resolution.isHD();
    }

    public String toEncodedString() {
        String userPart = getUsername();
        // A blank friendly name is not written, so parsing the output gives a null friendly name
        // instead.
        if (getFriendlyName() != null && !getFriendlyName().isBlank()) {
            userPart += LOCAL_FRIENDLY_NAME_SEPARATOR + getFriendlyName();
        }
        // The model is always written, even when it is the default, so "bob" is written as
        // "bob:classic".
        String base = userPart + USER_MODEL_SEPARATOR + getModel();

        if (this.resolution != null) {
            base += RESOLUTION_SEPARATOR + this.resolution.name();
        }

        // A blank cape leaves out the ";" part, and parsing that text gives back an empty cape.
        if (getCapeUsername().isBlank()) {
            return base;
        }
        return base + PART_SEPARATOR + getCapeUsername();
    }

    /**
     * Gets the user-friendly name for display in the GUI.
     * For local skins, it returns the friendly name if it exists, otherwise a generic "Local Skin".
     * For online skins, it returns the actual username.
     */
    public String getDisplayName() {
        // A username with the "local_skin:" prefix shows the friendly name, or "Local Skin" when
        // that name is null or blank.
        if (getUsername().startsWith("local_skin:")) {
            return friendlyName() != null && !friendlyName().isBlank() ? friendlyName() : "Local Skin";
        }
        return getUsername();
    }
}
