// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState: a player's
// draw, with its entity id, skin (texture and wide or slim model), cape and elytra.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public float capeFlap;
    public Identifier skinTexture;
    public PlayerModelType skinModel = PlayerModelType.WIDE;
    public Identifier capeTexture;
    public Identifier elytraTexture;
    public boolean showCape;
}
