// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: the client joined or left a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
