// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer (older,
// decompiled names): draws players through the player model.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;

public class PlayerRenderer {
    private final PlayerModel model;

    public PlayerRenderer(boolean slim) {
        this.model = new PlayerModel(slim);
    }

    /** getModel */
    public PlayerModel m_7200_() {
        return model;
    }
}
