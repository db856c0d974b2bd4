// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.ColorTargetState: how colour is written.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(boolean blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(false);
}
