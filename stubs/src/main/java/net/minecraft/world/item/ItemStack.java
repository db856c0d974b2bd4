// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: a count of one item, named by its id
// ("minecraft:diamond_helmet"); EMPTY is no item.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    private final String item;
    private final int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return new Item(isEmpty() ? "minecraft:air" : item);
    }

    public boolean is(Item kind) {
        return getItem().equals(kind);
    }

    public boolean isEmpty() {
        return this == EMPTY || count <= 0 || item.equals("minecraft:air");
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + item;
    }
}
