// Stand-in for Minecraft's net.minecraft.core.ClientAsset: an asset the client draws, by its texture id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    record Texture(Identifier texturePath) implements ClientAsset {
    }
}
