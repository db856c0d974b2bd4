package com.zentaza.mod.client.input;

import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The mod's key mappings, registered once while the mod is constructed. */
@OnlyIn(Dist.CLIENT)
public final class KeybindRegistry {
    /** 25: the V key, in the numbering the game reports keys with (Enter 40, Escape 41). */
    private static final int KEY_V = 25;

    /** Opens and closes the favourites fan; null until {@link #registerKeys()} has run. */
    public static KeyMapping FAVOURITES_FAN;

    private static boolean registered;

    private KeybindRegistry() {
    }

    /** Idempotent: the mappings are made and registered on the first call only. */
    public static synchronized void registerKeys() {
        if (registered) {
            return;
        }
        registered = true;
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("zentaza", "main"));
        FAVOURITES_FAN = new KeyMapping("key.zentaza.favourites_fan", KEY_V, category);
        KeyMappingRegistry.register(FAVOURITES_FAN);
    }
}
