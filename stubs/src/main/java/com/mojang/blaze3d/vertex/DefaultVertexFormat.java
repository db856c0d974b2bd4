// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: the common vertex formats.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat();
    /** POSITION_TEX */
    public static final VertexFormat f_85817_ = new VertexFormat();
    /** POSITION_TEX_COLOR */
    public static final VertexFormat f_85819_ = new VertexFormat();

    public static final VertexFormat POSITION_TEX_COLOR = f_85819_;
}
