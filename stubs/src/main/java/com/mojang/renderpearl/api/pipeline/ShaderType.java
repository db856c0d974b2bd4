// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.ShaderType: the shader stages.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX, FRAGMENT
}
