// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: the old Forge event bus (listeners only).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);
}
