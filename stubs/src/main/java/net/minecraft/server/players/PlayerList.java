// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on the server, in
// joining order. placeNewPlayer with a connection is a full join (connection, the clients' player
// lists, tracking, join message, join event); with just the player it only lists the player.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Stand-in only: what mods' mixins do with the join message's arguments, given the joining
     * player, since nothing weaves them here.
     */
    public static volatile java.util.function.BiFunction<ServerPlayer, Object[], Object[]> joinMessageArgs = (player, args) -> args;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    /**
     * A player who logged in on this connection joins: the player gets its connection, every
     * client's player list gets the player (and the player's client the whole list), the player
     * enters the level's entity tracking, everyone is told of the join, and the loader's join event
     * fires.
     */
    public void placeNewPlayer(net.minecraft.network.Connection connection, ServerPlayer player,
            net.minecraft.server.network.CommonListenerCookie cookie) {
        new net.minecraft.server.network.ServerGamePacketListenerImpl(server, connection, player);
        player.updateOptions(cookie.clientInformation());
        players.add(player);
        for (ServerPlayer online : players) {
            if (online.connection != null) online.connection.send(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(
                    online == player ? players : List.of(player)));
        }
        player.level().getChunkSource().chunkMap.addEntity(player);
        net.minecraft.network.chat.Component joined = net.minecraft.network.chat.Component.translatable(
                "multiplayer.player.joined", joinMessageArgs.apply(player, new Object[] {player.getDisplayName()}));
        for (ServerPlayer online : players) online.sendSystemMessage(joined);
        dev.architectury.event.events.common.PlayerEvent.PLAYER_JOIN.invoker().join(player);
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        if (player.connection != null) {
            dev.architectury.event.events.common.PlayerEvent.PLAYER_QUIT.invoker().quit(player);
            player.level().getChunkSource().chunkMap.removeEntity(player);
            player.connection.getConnection().disconnect();
        }
        players.remove(player);
        if (player.connection != null) {
            var removed = new net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket(List.of(player.getUUID()));
            for (ServerPlayer online : players) {
                if (online.connection != null) online.connection.send(removed);
            }
        }
    }

    /** A player's chat message goes to everyone in the plain chat type (the stand-in's message is plain text). */
    public void broadcastChatMessage(String message, ServerPlayer sender) {
        net.minecraft.network.chat.Component line = net.minecraft.network.chat.Component.translatable(
                "chat.type.text", sender.getDisplayName(), message);
        for (ServerPlayer online : players) online.sendSystemMessage(line);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }
}
