package com.zentaza.mod.client.services;

import com.zentaza.mod.common.data.KnownCapes;
import com.zentaza.mod.common.data.TextureQuality;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/** Cape and elytra textures by id: {@code local_cape:<hash>} and {@code known:<id>}. */
@OnlyIn(Dist.CLIENT)
public final class CapeService {
    private static final CapeService INSTANCE = new CapeService();

    private CapeService() {
    }

    public static CapeService getInstance() {
        return INSTANCE;
    }

    /**
     * The texture of a cape, loaded on first use; null for no cape and for ids not known here. A
     * local cape this client lacks is asked of the server when it is another player's.
     */
    @Nullable
    public Identifier getCapeLocation(@Nullable UUID player, String capeId) {
        if (capeId.startsWith("local_cape:")) {
            String hash = capeId.substring("local_cape:".length());
            Identifier location = LocalAssetManager.getInstance().getTextureLocation(hash, TextureQuality.FULL);
            if (location == null && player != null) {
                PlayerAppearanceService.getInstance().requestTexture(hash, "cape");
            }
            return location;
        }
        if (capeId.startsWith("known:")) {
            KnownCapes known = KnownCapes.getById(capeId.substring("known:".length()));
            return known == null ? null : known.getTextureLocation();
        }
        return null;
    }
}
