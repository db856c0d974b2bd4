// Stand-in for Architectury's dev.architectury.registry.client.keymappings.KeyMappingRegistry:
// adds a key mapping to the game's list of key mappings.
package dev.architectury.registry.client.keymappings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingRegistry {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingRegistry() {}

    public static void register(KeyMapping mapping) {
        MAPPINGS.add(mapping);
    }

    /** Stand-in only: the mappings registered, in order. */
    public static List<KeyMapping> mappings() {
        return List.copyOf(MAPPINGS);
    }
}
