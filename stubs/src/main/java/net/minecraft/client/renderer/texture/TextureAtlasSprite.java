// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: a named region of an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier contents) {
    // The stand-in lays out no atlas, so each sprite spans it whole: a share across the sprite is
    // the same share of the atlas.
    public float getU(float share) {
        return share;
    }

    public float getV(float share) {
        return share;
    }
}
