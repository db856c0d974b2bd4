// Stand-in for the Curios mod's top.theillusivec4.curios.api.type.capability.ICuriosItemHandler:
// an entity's accessory slots by slot name. An accessory put on a player on the server, or shown or
// hidden there, is sent to the player and to those who see it.
package top.theillusivec4.curios.api.type.capability;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.network.server.SPacketSyncStack;

public class ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    private final LivingEntity wearer;

    public ICuriosItemHandler(LivingEntity wearer) {
        this.wearer = wearer;
    }

    /** Puts the stack in slot {@code index} of the slot type (a new type gets that many slots). */
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        curios.computeIfAbsent(identifier, id -> new ICurioStacksHandler(index + 1)).getStacks().setStackInSlot(index, stack);
        sync(identifier, index);
    }

    /** Stand-in only: on the server, sends the slot's stack and render flag to the wearer and those who see it. */
    public void sync(String identifier, int index) {
        ICurioStacksHandler slots = curios.get(identifier);
        if (wearer instanceof ServerPlayer player && player.connection != null) {
            player.level().getChunkSource().chunkMap.broadcastAndSend(player, new ClientboundCustomPayloadPacket(
                    new SPacketSyncStack(player.getId(), identifier, index, slots.getStacks().getStackInSlot(index), slots.getRenders().get(index))));
        }
    }

    public Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }
}
