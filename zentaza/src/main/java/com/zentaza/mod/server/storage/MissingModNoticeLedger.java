package com.zentaza.mod.server.storage;

import com.zentaza.mod.platform.ZentaZaInfo;
import com.zentaza.mod.server.concurrent.ServerCacheIoExecutor;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Remembers, per world, which players have already been told that Quick Skin is
 * running on the server.
 *
 * <p>A single empty marker file per player is the record. Each notified player
 * is also held in memory and the marker is written on the save queue, so
 * recording never waits on disk.</p>
 */
public final class MissingModNoticeLedger {
    /**
     * The most players held in memory during one run. Past it, players are only
     * recorded by their marker file.
     */
    static final int MAX_REMEMBERED = 4096;

    /**
     * The shared save queue does the disk writes; the package-private constructor accepts any
     * Submitter.
     */
    private static final MissingModNoticeLedger INSTANCE =
            new MissingModNoticeLedger(ServerCacheIoExecutor.getInstance()::submit);

    private final Submitter submitter;
    /**
     * Guarded by this; never holds more than MAX_REMEMBERED players.
     */
    private final Set<UUID> recordedThisRun = new HashSet<>();
    /**
     * Null means not recording: hasBeenNotified answers true and recordNotified does nothing.
     */
    private Path directory;

    MissingModNoticeLedger(Submitter submitter) {
        this.submitter = submitter;
    }

    public static MissingModNoticeLedger getInstance() {
        return INSTANCE;
    }

    /** Points the ledger at {@code <world>/zentaza/missing_mod_notices}, creating it. */
    public synchronized void init(Path worldPath) {
        // Cleared first, so players recorded for a previous world never count for this one.
        recordedThisRun.clear();
        directory = worldPath.resolve("zentaza")
                .resolve("missing_mod_notices")
                .toAbsolutePath()
                .normalize();
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            // Nobody gets the notice this session rather than everybody getting it
            // every join: without a record there is no way to stop repeating.
            ZentaZaInfo.LOGGER.error(
                    "Unable to open the record of players told about Quick Skin {}; nobody is told this session",
                    directory, e);
            directory = null;
        }
    }

    /** Forgets everything and stops recording until the next {@link #init}. */
    public synchronized void clear() {
        directory = null;
        recordedThisRun.clear();
    }

    /**
     * Whether {@code playerId} has already been told about Quick Skin. Before
     * {@link #init} true is returned, so no notice is sent.
     */
    public synchronized boolean hasBeenNotified(UUID playerId) {
        if (directory == null || playerId == null) {
            return true;
        }
        // The set covers the time before a queued marker is written. A player recorded past
        // MAX_REMEMBERED reads as not told until the marker exists. The disk check runs while
        // holding the lock.
        return recordedThisRun.contains(playerId) || Files.exists(directory.resolve(playerId.toString()));
    }

    /**
     * Records that {@code playerId} has been told. The disk write itself is queued.
     */
    public synchronized void recordNotified(UUID playerId) {
        if (directory == null || playerId == null) {
            return;
        }
        // Past the cap only the memory entry is skipped; the marker is still queued.
        if (recordedThisRun.size() < MAX_REMEMBERED) {
            recordedThisRun.add(playerId);
        }
        // The path is fixed now, so the queued write goes to this world's directory even if init
        // or clear runs first.
        Path marker = directory.resolve(playerId.toString());
        if (!submitter.submit(() -> writeMarker(marker))) {
            // The save queue is unavailable, so no marker file is written.
            ZentaZaInfo.LOGGER.warn(
                    "Could not record that {} was told about Quick Skin: the save queue is unavailable, so they may be told again",
                    playerId);
        }
    }

    private static void writeMarker(Path marker) {
        try {
            // createFile fails when the marker already exists, which counts as already recorded.
            Files.createFile(marker);
        } catch (FileAlreadyExistsException ignored) {
            // Already recorded.
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.warn("Unable to record that a player was told about Quick Skin {}", marker, e);
        }
    }

    /** Queues work the way {@link ServerCacheIoExecutor#submit} does; false when it was not queued. */
    interface Submitter {
        boolean submit(Runnable task);
    }
}
