// Stand-in for Minecraft's net.minecraft.client.player.RemotePlayer: another player, as the server
// shows them to this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile, int id) {
        super(level, profile, id);
    }
}
