// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.IndexType: the width of a draw's indices.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT, INT
}
