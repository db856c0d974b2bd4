// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: the hurt/white overlay coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    /** NO_OVERLAY (older, decompiled name) */
    public static final int f_118083_ = NO_OVERLAY;
}
