// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind, named by its id.
package net.minecraft.world.item;

public record Item(String id) {
}
