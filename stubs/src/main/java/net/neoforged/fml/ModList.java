// Stand-in for NeoForge's net.neoforged.fml.ModList: the ids of the loaded mods. The game, the
// loader and this mod are loaded here, and the other mods whose replacements stand in stubs/
// (Caelus, Customizable Player Models, Curios, Cosmetic Armor Reworked, JourneyMap, Iris, Sodium).
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList(Set.of("minecraft", "neoforge", "zentaza", "caelus", "cpm",
            "curios", "cosmeticarmorreworked", "journeymap", "iris", "sodium"));
    private final Set<String> ids;

    private ModList(Set<String> ids) {
        this.ids = ids;
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** The loaded mods' ids. */
    public Set<String> ids() {
        return ids;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }
}
