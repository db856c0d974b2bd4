// Stand-in for Architectury's dev.architectury.event.events.client.ClientTickEvent: the client's tick.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.client.Minecraft;

public interface ClientTickEvent<T> {
    /**
     * Only the post-tick event is here; Architectury also has CLIENT_PRE.
     */
    Event<Client> CLIENT_POST = EventFactory.createLoop();

    void tick(T instance);

    interface Client extends ClientTickEvent<Minecraft> {
    }
}
