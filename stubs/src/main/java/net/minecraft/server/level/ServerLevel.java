// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the server's level, knowing its server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public class ServerLevel extends net.minecraft.world.level.Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    /** The player with this entity id in this level (players are the only entities here), or null. */
    @Override
    public net.minecraft.world.entity.Entity getEntity(int id) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getId() == id && player.level() == this) return player;
        }
        return null;
    }

    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();

    /** getDataStorage (older, decompiled name) */
    public net.minecraft.world.level.storage.DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}
