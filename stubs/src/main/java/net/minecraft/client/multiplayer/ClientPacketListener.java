// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's end
// of its connection to a server. It sends packets down its Connection, hands the mod payloads that
// arrive to the loader's networking (with the local player), and keeps the tab list from the
// player-info packets.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
        connection.setListener(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom && Connection.payloadWire != null) {
                Connection.payloadWire.handle(custom.payload(), true, Minecraft.getInstance().player);
            } else if (packet instanceof ClientboundPlayerInfoUpdatePacket info
                    && info.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)) {
                info.entries().forEach(entry -> addPlayer(entry.profile()));
            } else if (packet instanceof ClientboundPlayerInfoRemovePacket removed) {
                removed.profileIds().forEach(this::removePlayer);
            }
        });
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    /** Stand-in only: the server listed a player (its player-info packet). */
    public void addPlayer(GameProfile profile) {
        players.put(profile.id(), new PlayerInfo(profile));
    }

    /** Stand-in only: the server removed a player from the list. */
    public void removePlayer(UUID id) {
        players.remove(id);
    }
}
