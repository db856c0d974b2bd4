// Stand-in for the Cosmetic Armor Reworked mod's lain.mods.cos.api.inventory.CAStacksBase: one
// player's four cosmetic armour stacks (0 feet .. 3 head), each with its "skin armour" switch, which
// hides that cosmetic piece. A change of a slot is announced through onContentsChanged.
package lain.mods.cos.api.inventory;

import net.minecraft.world.item.ItemStack;

public class CAStacksBase {
    private final ItemStack[] stacks = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private final boolean[] skinArmor = new boolean[4];

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    public boolean isSkinArmor(int slot) {
        return skinArmor[slot];
    }

    public void setSkinArmor(int slot, boolean enabled) {
        skinArmor[slot] = enabled;
        onContentsChanged(slot);
    }

    protected void onContentsChanged(int slot) {
    }
}
