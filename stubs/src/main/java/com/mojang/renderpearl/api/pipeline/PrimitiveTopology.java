// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.PrimitiveTopology: the shapes vertices make.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES, LINES
}
