// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBufferSlice: a range of a buffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
