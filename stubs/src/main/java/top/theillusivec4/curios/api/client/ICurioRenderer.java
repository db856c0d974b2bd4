// Stand-in for the Curios mod's top.theillusivec4.curios.api.client.ICurioRenderer: draws one
// accessory on an entity (a renderer; the stand-in draws nothing itself).
package top.theillusivec4.curios.api.client;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurioRenderer {
    void render(ItemStack stack, SlotContext slotContext, Object poseStack, Object renderer, Object buffers, int light,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
            float headPitch);
}
