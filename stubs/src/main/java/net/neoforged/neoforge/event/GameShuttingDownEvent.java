// Stand-in for NeoForge's net.neoforged.neoforge.event.GameShuttingDownEvent: posted as the game closes.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {
}
