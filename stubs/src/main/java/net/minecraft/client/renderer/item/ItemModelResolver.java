// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver: fills an item render state.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    /**
     * Ignores level, owner and seed; the game resolves the item's model into layers instead.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Level level, LivingEntity owner, int seed) {
        state.stack = stack;
        state.displayContext = context;
    }
}
