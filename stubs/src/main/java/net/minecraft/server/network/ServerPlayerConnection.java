// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayerConnection: a player's
// connection as the server's trackers see it.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public interface ServerPlayerConnection {
    ServerPlayer getPlayer();

    void send(Packet<?> packet);
}
