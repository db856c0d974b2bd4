package com.zentaza.mod.common.data;

import net.minecraft.resources.Identifier;

import javax.annotation.Nullable;

/**
 * The built-in capes, referenced as "known:" followed by the id. NONE is the explicit "no cape".
 */
public enum KnownCapes {
    NONE("none", "No Cape", "Wear no cape", null, false);

    private final String id;
    private final String displayName;
    private final String description;
    @Nullable private final Identifier textureLocation;
    private final boolean animated;

    KnownCapes(String id, String displayName, String description, @Nullable Identifier textureLocation, boolean animated) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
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

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /** A cape made for this mod rather than one given out by the game; none of the built-in ones. */
    public boolean isCustom() {
        return false;
    }

    /** About how many players own the cape, for the older cape screen's rarity; 0 when unknown. */
    public int getApproximateOwners() {
        return 0;
    }
}
