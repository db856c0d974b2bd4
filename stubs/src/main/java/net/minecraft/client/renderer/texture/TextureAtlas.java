// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: the atlases' names, and
// an atlas as a texture the texture manager holds; the stand-in stitches no sprites, so it is blank.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
}
