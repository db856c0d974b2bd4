package com.zentaza.mod.common.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory store of the poses other players are shown in, keyed by player UUID. Each pose
 * belongs to a world and is only returned for that world.
 */
@OnlyIn(Dist.CLIENT)
public final class RemoteImmersivePoses {

    private static final RemoteImmersivePoses INSTANCE = new RemoteImmersivePoses();

    /** Upper bound on stored poses. */
    static final int MAX_POSES = 1024;

    /** No pose: storing it removes the entry. */
    public static final int NONE = 0;
    /** Idle animation. */
    public static final int IDLE = 1;
    /** Walk animation. */
    public static final int WALK = 2;
    /** Sit animation. */
    public static final int SIT = 3;

    /** Flag: the pose is still settling in. */
    public static final int CLOSING = 1;
    /** Flag: the pose has settled. */
    public static final int SETTLED = 2;

    /** Animation name for a pose type; anything but {@link #WALK} and {@link #SIT} is idle. */
    public static String animationOf(int pose) {
        // NONE also maps to "idle".
        return switch (pose) {
            case WALK -> "walk";
            case SIT -> "sit";
            default -> "idle";
        };
    }

    /**
     * A player's pose.
     * @param pose          type ({@link #NONE} through {@link #SIT})
     * @param yaw           orientation in degrees
     * @param flags         {@link #CLOSING} / {@link #SETTLED}
     * @param swaps         swap bits
     * @param swapVariant   swap variant
     * @param world         world the pose belongs to, compared by identity
     * @param run           run number, kept while the player stays in the same world
     * @param toldNanos     {@link System#nanoTime()} at which this pose was stored
     * @param runStartNanos {@link System#nanoTime()} at which the run started
     */
    public record Pose(int pose, float yaw, int flags, int swaps, int swapVariant, Object world, long run, long toldNanos, long runStartNanos) {
        /** A pose without timing; {@link #set} fills that in when storing it. */
        public Pose(int pose, float yaw, int flags, int swaps, int swapVariant, Object world) {
            // set ignores run, toldNanos and runStartNanos of the pose it is given and computes
            // them itself.
            this(pose, yaw, flags, swaps, swapVariant, world, 0L, 0L, 0L);
        }
    }

    private final Map<UUID, Pose> poses = new ConcurrentHashMap<>();
    /** Kept in sync under the lock so {@link #pose} can return without a map lookup when nothing is stored. */
    private volatile boolean empty = true;

    /** Counter for new run numbers. */
    private long runs;

    private RemoteImmersivePoses() {}

    public static RemoteImmersivePoses getInstance() {
        return INSTANCE;
    }

    /** The pose of a player, only if it belongs to {@code world}; otherwise {@code null}. */
    public @Nullable Pose pose(@Nullable UUID playerId, @Nullable Object world) {
        // empty is read without the lock and may trail a concurrent set or keepOnly.
        if (empty || playerId == null) return null;
        final var pose = poses.get(playerId);
        // Stored poses never have a null world, so a null world always yields null.
        return pose != null && pose.world() == world ? pose : null;
    }

    /** Whether no pose is stored. */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Stores the pose of a player, filling in its run and timing from the previous pose.
     * {@code null}, {@link #NONE} or a {@code null} world deletes the entry.
     */
    public synchronized void set(UUID playerId, Pose told) {
        if (playerId == null) return;
        if (told == null || told.pose() == NONE || told.world() == null) {
            poses.remove(playerId);
        } else {
            final var previous = poses.get(playerId);
            final long now = System.nanoTime();
            // Worlds are compared by identity, so an equal but distinct world object starts a new
            // run.
            final boolean carriesOn = previous != null && previous.world() == told.world();
            // Same run while the player stays in the same world, a new one otherwise.
            final long runOfPose = carriesOn ? previous.run() : ++runs;
            // A continued run keeps its start time; a new run starts now.
            final long runStartNanos = carriesOn ? previous.runStartNanos() : now;
            final var pose = new Pose(told.pose(), told.yaw(), told.flags(), told.swaps(),
                    told.swapVariant(), told.world(), runOfPose, now, runStartNanos);
            // Eviction only happens when a new player is added at capacity; replacing an existing
            // entry never evicts.
            if (!poses.containsKey(playerId) && poses.size() >= MAX_POSES) {
                // Make room by dropping poses from other worlds first.
                poses.values().removeIf(other -> other.world() != pose.world());
                // If every stored pose is in this world, one entry is removed, namely the first
                // the iterator yields.
                if (poses.size() >= MAX_POSES) {
                    final var oldest = poses.keySet().iterator();
                    if (oldest.hasNext()) poses.remove(oldest.next());
                }
            }
            poses.put(playerId, pose);
        }
        // Updated after every change, under the lock.
        empty = poses.isEmpty();
    }

    /** Drops every pose that does not belong to {@code world}. */
    public synchronized void keepOnly(@Nullable Object world) {
        if (empty) return;
        // Stored worlds are never null, so keepOnly(null) drops everything.
        poses.values().removeIf(pose -> pose.world() != world);
        empty = poses.isEmpty();
    }

    /** Drops every pose. */
    public synchronized void clear() {
        poses.clear();
        empty = true;
    }

    /** Number of stored poses; does not take the lock. */
    int size() {
        return poses.size();
    }
}
