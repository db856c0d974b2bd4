/*
 * Checks the eight-byte wire form of ImmersivePose and its static helpers. A pose is written to a
 * Netty buffer and read back, raw bytes are decoded and judged by the server-side and client-side
 * validity checks, and wrapYaw and the pose-to-animation name lookups are tried on edge values.
 */
package com.zentaza.mod.networking;

import static com.zentaza.mod.networking.ImmersivePose.*;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

class ImmersivePoseCodecTest {
    @Test
    void roundTripsEveryFieldInEightBytes() {
        // Every field sits at an extreme here: yaw just inside -180, two flag bits together, 255
        // swaps and variant 15. A field packed too narrowly would then fail the round trip.
        ImmersivePose pose = new ImmersivePose(SIT, -179.5F, CLOSING | SETTLED, 255, 15);
        ByteBuf buf = Unpooled.buffer();
        ImmersivePoseCodec.write(buf, pose);
        assertEquals(WIRE_BYTES, buf.readableBytes());
        assertEquals(pose, ImmersivePoseCodec.read(buf));
    }

    @Test
    void badPosesAreRefused() {
        // A first byte of 9 gives a pose number that the server check refuses, while the seven
        // zero bytes fill the rest of the frame.
        ImmersivePose read = ImmersivePoseCodec.read(Unpooled.wrappedBuffer(new byte[] {9, 0, 0, 0, 0, 0, 0, 0}));
        assertFalse(isValidFromServer(read.pose(), read.yaw(), read.flags(), read.swaps(), read.swapVariant()));
        assertTrue(isValidFromClient(SIT, 180F, CLOSING, MAX_SWAPS, MAX_SWAP_VARIANT));
        // NONE with SETTLED is refused from a client but accepted from the server, so only the
        // server may send that combination.
        assertFalse(isValidFromClient(NONE, 0F, SETTLED, 0, 0));
        assertTrue(isValidFromServer(NONE, 0F, SETTLED, 0, 0));
        assertFalse(isValidFromClient(IDLE, Float.NaN, 0, 0, 0));
        // 180F passes above while 180.5F fails, so yaw 180 itself is allowed; NaN, 256 swaps and
        // variant 16 are each refused on their own.
        assertFalse(isValidFromClient(IDLE, 180.5F, 0, 0, 0));
        assertFalse(isValidFromClient(IDLE, 0F, 0, 256, 0));
        assertFalse(isValidFromClient(IDLE, 0F, 0, 0, 16));
    }

    @Test
    void wrapYawAndPoseNames() {
        // wrapYaw folds angles into one turn: 190 becomes -170, -190 becomes 170, and 540 lands on
        // -180 rather than 180.
        assertEquals(-170F, wrapYaw(190F));
        assertEquals(170F, wrapYaw(-190F));
        assertEquals(-180F, wrapYaw(540F));
        // A yaw that cannot be wrapped, such as infinity, comes back as 0.
        assertEquals(0F, wrapYaw(Float.POSITIVE_INFINITY));
        // poseOf reads the upper-cased animation name back to the same pose for every pose from
        // IDLE to MAX_POSE, so case does not matter; a null name gives IDLE, and NONE has no
        // animation name.
        for (int pose = IDLE; pose <= MAX_POSE; pose++) assertEquals(pose, poseOf(animationOf(pose).toUpperCase()));
        assertEquals(IDLE, poseOf(null));
        assertNull(animationOf(NONE));
    }
}
