// Stand-in for Minecraft's com.mojang.blaze3d.vertex.QuadInstance: the per-draw tint of a baked quad.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int color = -1;

    public int color() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
