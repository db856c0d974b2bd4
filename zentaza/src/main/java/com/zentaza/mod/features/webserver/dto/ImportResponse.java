package com.zentaza.mod.features.webserver.dto;

/**
 * Reply of POST /api/skins/import. A successful import also carries the texture's hash and type.
 */
public class ImportResponse {
    private final boolean success;
    private final String message;
    private final String hash;
    private final String type;

    public ImportResponse(boolean success, String message) {
        this(success, message, null, null);
    }

    public ImportResponse(boolean success, String message, String hash, String type) {
        this.success = success;
        this.message = message;
        this.hash = hash;
        this.type = type;
    }
}
