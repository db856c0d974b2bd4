package com.zentaza.mod.features.webserver.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonHelper {
    private static final Gson GSON = new Gson();

    /**
     * @return the parsed object, or null when the text is empty or not valid JSON for the type.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Null fields are left out of the text.
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
