package com.zentaza.mod.client.services;

import com.zentaza.mod.common.data.TextureQuality;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/** Skin textures by content id, for skins this client may not hold in its library. */
@OnlyIn(Dist.CLIENT)
public final class SkinService {
    private static final SkinService INSTANCE = new SkinService();

    private SkinService() {
    }

    public static SkinService getInstance() {
        return INSTANCE;
    }

    /**
     * The preview texture of the skin with this content id, from the library or the textures a
     * server sent. A skin not here is asked of the server once, and this stays null until it
     * arrives.
     */
    @Nullable
    public Identifier loadLocalSkin(String contentId) {
        Identifier location = LocalAssetManager.getInstance().getTextureLocation(contentId, TextureQuality.PREVIEW);
        if (location == null) {
            PlayerAppearanceService.getInstance().requestTexture(contentId, "skin");
        }
        return location;
    }
}
