// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: the textures
// registered under their ids; registering over an id or releasing it closes the old texture.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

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
}
