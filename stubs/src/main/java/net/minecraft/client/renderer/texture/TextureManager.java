// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: the textures
// registered under their ids; registering over an id or releasing it closes the old texture. The
// game's block atlas is held from the start, blank.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public TextureManager() {
        register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas());
    }

    /** The texture registered under the id, or null (the stand-in loads nothing from resources). */
    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    // The older, decompiled names (old Forge classes), by ResourceLocation.
    private final java.util.Map<String, Integer> dynamicCounts = new java.util.HashMap<>();

    /** getDynamicTextureLocation: registers the texture as minecraft:dynamic/<name>_<n> */
    public net.minecraft.resources.ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int count = dynamicCounts.merge(name, 1, Integer::sum);
        net.minecraft.resources.ResourceLocation location =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + count);
        register(Identifier.fromNamespaceAndPath(location.m_135827_(), location.m_135815_()), texture);
        return location;
    }

    /** getTexture */
    public AbstractTexture m_118506_(net.minecraft.resources.ResourceLocation location) {
        return getTexture(Identifier.fromNamespaceAndPath(location.m_135827_(), location.m_135815_()));
    }

    /** release */
    public void m_118513_(net.minecraft.resources.ResourceLocation location) {
        release(Identifier.fromNamespaceAndPath(location.m_135827_(), location.m_135815_()));
    }
}
