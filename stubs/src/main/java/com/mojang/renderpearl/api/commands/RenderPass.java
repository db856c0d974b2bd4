// Stand-in for Minecraft's com.mojang.renderpearl.api.commands.RenderPass: a pass's pipeline,
// uniforms and vertex buffers as set; draw calls are counted, nothing is drawn.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.HashMap;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    private final String label;
    private final Map<String, Object> uniforms = new HashMap<>();
    private CompiledRenderPipeline pipeline;
    private int draws;

    public RenderPass(String label) {
        this.label = label;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        uniforms.put(name, texture);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        draws++;
    }

    /** Stand-in only: what a uniform was bound to, or null. */
    public Object uniform(String name) {
        return uniforms.get(name);
    }

    /** Stand-in only: the pipeline set last and the number of draws made. */
    public CompiledRenderPipeline pipeline() {
        return pipeline;
    }

    public int draws() {
        return draws;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "RenderPass[" + label + "]";
    }
}
