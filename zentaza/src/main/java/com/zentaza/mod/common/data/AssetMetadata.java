package com.zentaza.mod.common.data;

import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * One asset of the local library. type is "skin", "cape" or "cpm_model" (a .cpmmodel file).
 * path is null for assets that came from the network. resolution is null when the dimensions
 * match no known size. skinModel is only set for skins found by scanning.
 */
public record AssetMetadata(String hash, String friendlyName, String type, Path path, @Nullable SkinResolution resolution, boolean isAnimated, int frameCount, long fileSize, @Nullable String skinModel) {

    public boolean isCape() {
        return "cape".equals(type);
    }

    public boolean isCpmModel() {
        return "cpm_model".equals(type);
    }
}
