// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket:
// the server-to-client packet that carries a mod payload.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
