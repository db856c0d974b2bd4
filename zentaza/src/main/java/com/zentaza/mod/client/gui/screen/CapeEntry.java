package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.KnownCapes;
import com.zentaza.mod.common.util.CapeAnimationTimeline;

import org.jetbrains.annotations.Nullable;

/**
 * One tile of the cape screen: a built-in cape ({@code known:<id>}) or a cape of the local
 * library ({@code local_cape:<hash>}).
 */
public final class CapeEntry {
    @Nullable
    private final KnownCapes known;
    @Nullable
    private final AssetMetadata local;

    private CapeEntry(@Nullable KnownCapes known, @Nullable AssetMetadata local) {
        this.known = known;
        this.local = local;
    }

    public static CapeEntry known(KnownCapes cape) {
        return new CapeEntry(cape, null);
    }

    public static CapeEntry local(AssetMetadata cape) {
        return new CapeEntry(null, cape);
    }

    /** The cape id a skin stores. */
    public String id() {
        return known != null ? "known:" + known.getId() : "local_cape:" + local.hash();
    }

    public boolean isKnown() {
        return known != null;
    }

    public boolean isLocal() {
        return local != null;
    }

    @Nullable
    public KnownCapes getKnown() {
        return known;
    }

    @Nullable
    public AssetMetadata getMetadata() {
        return local;
    }

    /** A local cape the editor can open: its frames fit the editor's timeline. */
    public boolean isEditable() {
        return local != null && local.frameCount() <= CapeAnimationTimeline.MAX_FRAMES;
    }

    public String getFriendlyName() {
        return known != null ? known.getId() : local.friendlyName();
    }
}
