// Stand-in for Architectury's dev.architectury.event.events.common.LifecycleEvent: the server's
// starting, stopping and stopped moments.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    /**
     * Architectury also has SERVER_BEFORE_START and SERVER_STARTED, which this stub lacks.
     */
    Event<ServerState> SERVER_STARTING = EventFactory.createLoop();
    Event<ServerState> SERVER_STOPPING = EventFactory.createLoop();
    Event<ServerState> SERVER_STOPPED = EventFactory.createLoop();

    interface ServerState {
        void stateChanged(MinecraftServer instance);
    }
}
