// Stand-in for the Curios mod's player render layer (top.theillusivec4.curios.client.render.CuriosLayer):
// draws the accessories the client knows the player wears, each shown one through the renderer
// registered for its item; a slot's cosmetic stack replaces the real one and is always shown.
package top.theillusivec4.curios.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

public class CuriosLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {
    private final RenderLayerParent<S, M> renderer;

    public CuriosLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        if (!(state instanceof AvatarRenderState avatar) || Minecraft.getInstance().level == null
                || !(Minecraft.getInstance().level.getEntity(avatar.id) instanceof LivingEntity wearer)) return;
        CuriosApi.getCuriosInventory(wearer).orElseThrow().getCurios().forEach((identifier, slots) -> {
            for (int i = 0; i < slots.getStacks().getSlots(); i++) {
                ItemStack cosmetic = slots.getCosmeticStacks().getStackInSlot(i);
                ItemStack stack = cosmetic.isEmpty() ? slots.getStacks().getStackInSlot(i) : cosmetic;
                if (stack.isEmpty() || cosmetic.isEmpty() && !slots.getRenders().get(i)) continue;
                SlotContext slot = new SlotContext(identifier, wearer, i, !cosmetic.isEmpty(), true);
                // Limb swing, partial ticks, head yaw and pitch are passed as zero, and age as
                // whole ticks, where Curios' layer passes the entity's actual values.
                CuriosRendererRegistry.getRenderer(stack.getItem()).ifPresent(draw -> draw.render(stack, slot, poseStack, renderer, collector,
                        light, 0, 0, 0, wearer.tickCount, 0, 0));
            }
        });
    }
}
