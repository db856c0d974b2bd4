// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: a count of one item, named by its id
// ("minecraft:diamond_helmet"); EMPTY is no item. On the wire: the count, then the id when there is one.
package net.minecraft.world.item;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.codec.StreamCodec;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);
    /** A stack or EMPTY. */
    public static final StreamCodec<ByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of((buffer, stack) -> {
        buffer.writeInt(stack.isEmpty() ? 0 : stack.count);
        if (!stack.isEmpty()) {
            byte[] id = stack.item.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(id.length).writeBytes(id);
        }
    }, buffer -> {
        int count = buffer.readInt();
        return count <= 0 ? EMPTY : new ItemStack(buffer.readCharSequence(buffer.readInt(), StandardCharsets.UTF_8).toString(), count);
    });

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
