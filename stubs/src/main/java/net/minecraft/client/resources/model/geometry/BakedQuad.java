// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.BakedQuad: one quad of a
// baked model, four corners of position and texture coordinates.
package net.minecraft.client.resources.model.geometry;

public final class BakedQuad {
    /** x, y, z, u, v for each of the four corners. */
    private final float[] corners;

    public BakedQuad(float[] corners) {
        this.corners = corners.clone();
    }

    public float x(int corner) {
        return corners[corner * 5];
    }

    public float y(int corner) {
        return corners[corner * 5 + 1];
    }

    public float z(int corner) {
        return corners[corner * 5 + 2];
    }

    public float u(int corner) {
        return corners[corner * 5 + 3];
    }

    public float v(int corner) {
        return corners[corner * 5 + 4];
    }
}
