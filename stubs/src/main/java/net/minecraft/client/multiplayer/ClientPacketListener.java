// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's end
// of its connection to a server. It sends packets down its Connection, hands the mod payloads that
// arrive to the loader's networking (with the local player), keeps the tab list from the
// player-info packets, and puts the players the server shows into the client's level, wearing what
// they were sent.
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
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.player.Player;

public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
        connection.setListener(this::handle);
    }

    private void handle(Packet<?> packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (packet instanceof ClientboundCustomPayloadPacket custom && Connection.payloadWire != null) {
            Connection.payloadWire.handle(custom.payload(), true, Minecraft.getInstance().player);
        } else if (packet instanceof ClientboundBundlePacket bundle) {
            bundle.subPackets().forEach(this::handle);
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket info
                && info.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)) {
            info.entries().forEach(entry -> addPlayer(entry.profile()));
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket removed) {
            removed.profileIds().forEach(this::removePlayer);
        } else if (level == null) {
            return;
        } else if (packet instanceof ClientboundAddEntityPacket add && getPlayerInfo(add.uuid()) != null) {
            // A player is made from its entry in the player list, which the server sent first.
            RemotePlayer player = new RemotePlayer(level, getPlayerInfo(add.uuid()).getProfile(), add.id());
            player.setPos(add.x(), add.y(), add.z());
            player.setYRot(add.yRot());
            level.addEntity(player);
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            for (int id : remove.entityIds()) level.removeEntity(id);
        } else if (packet instanceof ClientboundSetEquipmentPacket equipment
                && level.getEntity(equipment.getEntity()) instanceof Player player) {
            equipment.getSlots().forEach(slot -> player.setItemSlot(slot.getFirst(), slot.getSecond()));
        }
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
