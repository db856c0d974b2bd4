package com.zentaza.mod.features.webserver.dto;

/**
 * Body of POST /api/skins/import. The image comes either from imageUrl or as imageBase64; type is
 * "skin" or "cape".
 */
public class ImportRequest {
    private String name;
    private String type;
    private String imageUrl;
    private String imageBase64;

    public String getName() { return name; }
    public String getType() { return type; }
    public String getImageUrl() { return imageUrl; }
    public String getImageBase64() { return imageBase64; }
}
