// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: one packet sent to a listener of
// type T; the stand-in only needs it as a type.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
