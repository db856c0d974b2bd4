// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: what each vertex carries.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        QUADS
    }
}
