// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    /** getSkinTextureLocation (older, decompiled name): the default skin for the player's UUID */
    public net.minecraft.resources.ResourceLocation m_108560_() {
        return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(getUUID());
    }
}
