// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: an entity
// (here always a player) comes into a client's view. The stand-in carries the player's profile,
// which the game takes from the client's player list.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;

public record ClientboundAddEntityPacket(int id, GameProfile profile, double x, double y, double z, float yRot)
        implements Packet<ClientGamePacketListener> {
}
