// Stand-in for the Cosmetic Armor Reworked mod's lain.mods.cos.impl.ModObjects: the server's
// inventory manager (invMan), which announces a changed cosmetic slot to the players who see it.
// Announcements go nowhere here.
package lain.mods.cos.impl;

import java.util.UUID;

import lain.mods.cos.api.inventory.CAStacksBase;

public final class ModObjects {
    public static final InventoryManager invMan = new InventoryManager();

    private ModObjects() {
    }

    public static final class InventoryManager {
        void onInventoryChanged(UUID player, CAStacksBase stacks, int slot) {
        }
    }
}
