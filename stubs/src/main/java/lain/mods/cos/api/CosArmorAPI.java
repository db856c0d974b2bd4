// Stand-in for the Cosmetic Armor Reworked mod's API (lain.mods.cos.api.CosArmorAPI), which the
// mod reaches by reflection: each player's cosmetic armour stacks, the server's and the client's
// copy. The mod can't be had here; the stand-in keeps the stacks as data. A change of the server's
// copy goes to the inventory manager, which tells the players.
package lain.mods.cos.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lain.mods.cos.api.inventory.CAStacksBase;
import lain.mods.cos.impl.ModObjects;

public final class CosArmorAPI {
    private static final Map<UUID, CAStacksBase> SERVER = new ConcurrentHashMap<>();
    private static final Map<UUID, CAStacksBase> CLIENT = new ConcurrentHashMap<>();

    private CosArmorAPI() {
    }

    public static CAStacksBase getCAStacks(UUID player) {
        return SERVER.computeIfAbsent(player, id -> new CAStacksBase() {
            @Override
            protected void onContentsChanged(int slot) {
                ModObjects.invMan.onInventoryChanged(id, this, slot);
            }
        });
    }

    public static CAStacksBase getCAStacksClient(UUID player) {
        return CLIENT.computeIfAbsent(player, id -> new CAStacksBase());
    }
}
