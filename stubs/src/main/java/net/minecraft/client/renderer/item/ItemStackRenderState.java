// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState: an item resolved
// for drawing; submitting it hands one item draw to the collector.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (isEmpty()) {
            return;
        }
        // The texture follows the id: an id of minecraft:apple gives
        // minecraft:textures/item/apple.png, with no tints or quads, whereas the game submits each
        // model layer's own.
        Identifier id = Identifier.tryParse(stack.getItem().id());
        collector.submitItem(poseStack, displayContext, light, overlay, outlineColor, new int[0], List.of(),
                RenderTypes.entityCutoutNoCull(Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png")));
    }
}
