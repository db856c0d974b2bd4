// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelShaper: the model of each
// block state; here only its particle sprite, named after the block.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    public TextureAtlasSprite getParticleIcon(BlockState state) {
        Identifier block = Identifier.tryParse(state.block());
        return new TextureAtlasSprite(Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath()));
    }
}
