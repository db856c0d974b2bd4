// Stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent: marks an event posted on the mod's bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
