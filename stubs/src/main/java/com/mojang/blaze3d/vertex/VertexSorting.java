// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexSorting: the order vertices are drawn in.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /** ORTHOGRAPHIC_Z */
    VertexSorting f_276633_ = new VertexSorting() {
    };
}
