// Stand-in for Minecraft's net.minecraft.client.renderer.ProjectionMatrixBuffer: a projection matrix
// written into a GPU buffer for the shaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

/**
 * Each call overwrites the one 64-byte buffer with the matrix's 16 column-major floats, so every
 * slice it has returned shows the latest matrix.
 */
public class ProjectionMatrixBuffer {
    private final GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Projection matrix", 0, 64);

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        ByteBuffer bytes = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
        for (float value : projection.get(new float[16])) bytes.putFloat(value);
        bytes.flip();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), bytes);
        return buffer.slice();
    }
}
