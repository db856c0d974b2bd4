// Stand-in for the Curios mod's top.theillusivec4.curios.api.SlotContext: which slot of which
// entity an accessory sits in.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
