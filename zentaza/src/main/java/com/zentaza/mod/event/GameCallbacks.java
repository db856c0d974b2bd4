package com.zentaza.mod.event;

import com.zentaza.mod.platform.ZentaZaInfo;

/**
 * Dispatches game callbacks without letting one error break the entire game.
 *
 * <p>Whichever step fails is logged, tagged with what the game was doing, and then skipped.
 */
public final class GameCallbacks {
    private GameCallbacks() { }

    /**
     * Runs one callback step, logging rather than propagating any runtime or linkage error.
     *
     * <p>The tag is the step's phrase for a log line — a failure means the game <em>could not</em>
     * do that thing.
     */
    public static void guarded(String step, Runnable handler) {
        // Catches RuntimeException and LinkageError, for example NoClassDefFoundError. Runnable
        // cannot throw checked exceptions, and other Errors still propagate.
        try {
            handler.run();
        } catch (RuntimeException | LinkageError e) {
            ZentaZaInfo.LOGGER.error(
                "Quick Skin could not {}; the game goes on without that step", step, e);
        }
    }
}
