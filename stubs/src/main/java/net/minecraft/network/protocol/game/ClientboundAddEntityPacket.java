// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: an entity
// (here always a player) comes into a client's view.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float yRot)
        implements Packet<ClientGamePacketListener> {
}
