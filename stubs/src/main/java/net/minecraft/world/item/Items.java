// Stand-in for Minecraft's net.minecraft.world.item.Items: the items the code names.
package net.minecraft.world.item;

public final class Items {
    public static final Item ELYTRA = new Item("minecraft:elytra");

    private Items() {
    }
}
