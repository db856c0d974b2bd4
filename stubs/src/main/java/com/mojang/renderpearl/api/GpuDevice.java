// Stand-in for Minecraft's com.mojang.renderpearl.api.GpuDevice: makes buffers and command
// encoders; buffers keep their bytes, nothing reaches a GPU.
package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        buffer.write(0, data);
        return buffer;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
