package com.zentaza.mod.client.rendering;

/**
 * Tells the cape layer, for the duration of a render, to draw a player even though their cape is hidden.
 *
 * <p>
 * The mark is bound to the player being drawn and the thread drawing them, so another player drawn meanwhile, or a draw on
 * another thread, is not affected.
 */
public final class CapeLayerTakeover {

    /*
     * Shared state: the renderer's feature layers are constructed once and shared by every player drawn. Assignments and reads
     * happen on the render thread; the thread field keeps a draw on any other thread from being covered.
     */
    private static Object wearer;
    private static Thread thread;

    private CapeLayerTakeover() {}

    /** Draw {@code player} as if the cape were shown, on this thread, until {@link #end()}. */
    public static void begin(Object player) {
        // Only one mark is held: a second begin replaces the first, and end clears it whoever set
        // it.
        wearer = player;
        // A null player leaves no thread, so covers never matches.
        thread = player == null ? null : Thread.currentThread();
    }

    /** Stops drawing the cape of the player passed to {@link #begin(Object)}. */
    public static void end() {
        wearer = null;
        thread = null;
    }

    /** Is the cape layer to draw this player even though they have hidden it? */
    public static boolean covers(Object player) {
        // Identity, not equals: only the very object passed to begin is covered.
        return player != null && wearer == player && thread == Thread.currentThread();
    }
}
