// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState: a player's
// draw, with its entity id, skin and cape.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public float capeFlap;
    public Identifier skinTexture;
    public Identifier capeTexture;
    public boolean showCape;
}
