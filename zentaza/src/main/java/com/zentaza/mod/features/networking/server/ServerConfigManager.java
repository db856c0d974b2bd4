/*
 * Holds named boolean server settings as world saved data under DATA_NAME, and sends them to
 * clients. getInstance fetches the stored instance, and load rebuilds it from a tag. The
 * overridden m_7176_ writes every entry back to the tag. setConfig changes one key,
 * broadcastConfig pushes one key to all clients, and syncToPlayer pushes every key to one player,
 * each as an S2CServerConfigPacket.
 */
package com.zentaza.mod.features.networking.server;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.features.networking.PacketHandler;
import com.zentaza.mod.features.networking.packet.S2CServerConfigPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.network.PacketDistributor;

public class ServerConfigManager extends SavedData {
    private static final String DATA_NAME = "zentaza_server_config";
    private final Map<String, Boolean> configMap = new HashMap<>();
    
    public ServerConfigManager() {
        // Default values
        configMap.put("disableSkinTransparency", false);
    }
    
    public static ServerConfigManager getInstance(MinecraftServer server) {
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        // Passes load and the no-argument constructor as the two ways to build the instance, so a
        // world with no saved entry starts from the constructor defaults.
        return storage.m_164861_(
            ServerConfigManager::load,
            ServerConfigManager::new,
            DATA_NAME
        );
    }
    
    public static ServerConfigManager load(CompoundTag tag) {
        ServerConfigManager manager = new ServerConfigManager();
        
        // Only this key is read back, so any other key added through setConfig and written by
        // m_7176_ is not restored on the next load.
        if (tag.m_128441_("disableSkinTransparency")) {
            manager.configMap.put("disableSkinTransparency", tag.m_128471_("disableSkinTransparency"));
        }
        
        return manager;
    }
    
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        for (Map.Entry<String, Boolean> entry : configMap.entrySet()) {
            tag.m_128379_(entry.getKey(), entry.getValue());
        }
        return tag;
    }
    
    public boolean getConfig(String key) {
        // Keys that were never set read as false.
        return configMap.getOrDefault(key, false);
    }
    
    public void setConfig(String key, boolean value) {
        configMap.put(key, value);
        this.m_77762_();
        ZentaZa.LOGGER.info("Server config updated: {} = {}", key, value);
    }
    
    public void broadcastConfig(String key) {
        // Sends the value currently in the map, so call this after setConfig for the new value to
        // reach clients.
        boolean value = getConfig(key);
        S2CServerConfigPacket packet = new S2CServerConfigPacket(key, value);
        PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
        ZentaZa.LOGGER.info("Broadcasting server config to all clients: {} = {}", key, value);
    }
    
    public void syncToPlayer(ServerPlayer player) {
        // One packet goes out per entry, so with only the default map a joining player receives a
        // single disableSkinTransparency packet.
        for (Map.Entry<String, Boolean> entry : configMap.entrySet()) {
            S2CServerConfigPacket packet = new S2CServerConfigPacket(entry.getKey(), entry.getValue());
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
        ZentaZa.LOGGER.info("Synced server config to player: {}", player.m_7755_().getString());
    }
}
