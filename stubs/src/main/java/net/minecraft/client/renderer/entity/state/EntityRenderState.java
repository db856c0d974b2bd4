// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: what an
// entity's draw reads, taken from the entity before drawing.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public int lightCoords = 0xF000F0;
}
