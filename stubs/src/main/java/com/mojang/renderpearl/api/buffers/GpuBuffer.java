// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBuffer: a buffer of bytes, kept
// in memory so what was written can be read back.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final byte[] bytes;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.bytes = new byte[size];
    }

    public int size() {
        return bytes.length;
    }

    public GpuBufferSlice slice() {
        return slice(0, bytes.length);
    }

    public GpuBufferSlice slice(int offset, int length) {
        return new GpuBufferSlice(this, offset, length);
    }

    /** Stand-in only: copies the data's remaining bytes in at an offset, leaving its position. */
    public void write(int offset, ByteBuffer data) {
        data.duplicate().get(bytes, offset, data.remaining());
    }

    /** Stand-in only: the bytes held. */
    public ByteBuffer contents() {
        return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuBuffer[" + label + ", usage " + usage + ", " + bytes.length + " bytes]";
    }
}
