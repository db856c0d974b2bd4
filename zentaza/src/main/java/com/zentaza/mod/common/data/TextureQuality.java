package com.zentaza.mod.common.data;

/**
 * The size a local texture is loaded at: each quality is registered as a texture of its own.
 */
public enum TextureQuality {
    FULL,
    PREVIEW,
    THUMBNAIL,
    GECKOLIB_NORMALIZED
}
