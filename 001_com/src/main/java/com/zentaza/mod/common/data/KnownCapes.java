package com.zentaza.mod.common.data;

import net.minecraft.resources.Identifier;

import javax.annotation.Nullable;

/**
 * The built-in capes, referenced as "known:" followed by the id. NONE is the explicit "no cape".
 */
public enum KnownCapes {
    NONE("none", null, false);

    private final String id;
    @Nullable private final Identifier textureLocation;
    private final boolean animated;

    KnownCapes(String id, @Nullable Identifier textureLocation, boolean animated) {
        this.id = id;
        this.textureLocation = textureLocation;
        this.animated = animated;
    }

    /** The cape with this id, or null when there is none. */
    @Nullable
    public static KnownCapes getById(String id) {
        for (KnownCapes cape : values()) {
            if (cape.id.equals(id)) {
                return cape;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public boolean isNoCape() {
        return this == NONE;
    }

    /** Whether the texture is an atlas of frames. */
    public boolean isAnimated() {
        return animated;
    }

    /** The cape's texture; null for NONE. */
    @Nullable
    public Identifier getTextureLocation() {
        return textureLocation;
    }
}
