// Stand-in for Architectury's dev.architectury.event.events.common.TickEvent: the server's tick.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.MinecraftServer;

public interface TickEvent<T> {
    /**
     * Only the post-tick event is here; Architectury also has SERVER_PRE.
     */
    Event<Server> SERVER_POST = EventFactory.createLoop();

    void tick(T instance);

    interface Server extends TickEvent<MinecraftServer> {
    }
}
