// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin: the textures a player is
// drawn with (the body texture is what the mod reads).
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body) {
}
