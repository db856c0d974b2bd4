// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.UniformType: kinds of uniform bindings.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, TEXEL_BUFFER
}
