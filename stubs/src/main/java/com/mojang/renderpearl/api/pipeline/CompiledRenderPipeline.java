// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline: a pipeline
// ready to draw with.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
