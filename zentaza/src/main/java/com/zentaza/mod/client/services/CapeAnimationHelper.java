package com.zentaza.mod.client.services;

import com.zentaza.mod.common.data.KnownCapes;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/** Which picture of a cape's atlas to draw now. */
@OnlyIn(Dist.CLIENT)
public final class CapeAnimationHelper {
    private CapeAnimationHelper() {
    }

    /**
     * The current frame of an animated cape (a local cape with several frames, or an animated
     * built-in cape); any other cape, or a frame not ready yet, draws the atlas itself.
     */
    public static Identifier resolveVisibleFrame(Identifier atlas, @Nullable String capeId) {
        if (capeId == null) return atlas;
        if (capeId.startsWith("local_cape:")) {
            String hash = capeId.substring("local_cape:".length());
            LocalAssetManager assets = LocalAssetManager.getInstance();
            var asset = assets.getMetadata(hash);
            if (asset == null || !asset.isAnimated()) return atlas;
            return AnimatedTextureManager.getInstance()
                    .getAnimationFrame(atlas, () -> assets.getAnimationMetadata(hash)).orElse(atlas);
        }
        if (capeId.startsWith("known:")) {
            KnownCapes known = KnownCapes.getById(capeId.substring("known:".length()));
            if (known != null && known.isAnimated()) {
                return AnimatedTextureManager.getInstance().getAnimationFrame(atlas).orElse(atlas);
            }
        }
        return atlas;
    }
}
