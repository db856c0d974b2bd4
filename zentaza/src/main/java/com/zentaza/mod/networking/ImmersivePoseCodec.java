package com.zentaza.mod.networking;

import io.netty.buffer.ByteBuf;

/**
 * The one place the immersive-pose body is laid out on the wire: pose, flags, yaw, swaps and swap
 * variant.
 */
public final class ImmersivePoseCodec {
    private ImmersivePoseCodec() {
    }

    public static void write(ByteBuf buf, ImmersivePose pose) {
        // Every field but yaw takes one byte. ImmersivePose's limits keep those values within
        // 0..255.
        buf.writeByte(pose.pose());
        buf.writeByte(pose.flags());
        buf.writeFloat(pose.yaw());
        buf.writeByte(pose.swaps());
        buf.writeByte(pose.swapVariant());
    }

    /** Reads what was written, without validating it. */
    public static ImmersivePose read(ByteBuf buf) {
        // The read order must match write() exactly: pose, flags, yaw, swaps, variant.
        int pose = buf.readUnsignedByte();
        int flags = buf.readUnsignedByte();
        float yaw = buf.readFloat();
        int swaps = buf.readUnsignedByte();
        int variant = buf.readUnsignedByte();
        return new ImmersivePose(pose, yaw, flags, swaps, variant);
    }
}
