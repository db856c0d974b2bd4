// Stand-in for the Customizable Player Models (CPM) mod's com.tom.cpm.shared.MinecraftClientAccess:
// the local player's profile and the definition loader, which tells the model each player shows.
package com.tom.cpm.shared;

import com.mojang.authlib.GameProfile;
import com.tom.cpm.shared.config.Player;
import com.tom.cpm.shared.definition.ModelDefinition;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

public final class MinecraftClientAccess {
    private static final MinecraftClientAccess INSTANCE = new MinecraftClientAccess();
    private final DefinitionLoader loader = new DefinitionLoader();

    public static MinecraftClientAccess get() {
        return INSTANCE;
    }

    public GameProfile getPlayerIDObject() {
        var user = Minecraft.getInstance().getUser();
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public DefinitionLoader getDefinitionLoader() {
        return loader;
    }

    public static final class DefinitionLoader {
        public static final String PLAYER_UNIQUE = "player";
        private final Map<UUID, ModelDefinition> shown = new ConcurrentHashMap<>();

        public Player loadPlayer(Object profile, String key) {
            return new Player(shown.get(((GameProfile) profile).id()));
        }

        /** The model a player shows now; null for none. */
        public void show(UUID player, ModelDefinition definition) {
            if (definition == null) shown.remove(player);
            else shown.put(player, definition);
        }
    }
}
