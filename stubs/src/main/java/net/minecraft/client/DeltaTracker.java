// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the frame's timing (members added as callers need them).
package net.minecraft.client;

public interface DeltaTracker {
    /** How far the frame is between two game ticks, 0..1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
