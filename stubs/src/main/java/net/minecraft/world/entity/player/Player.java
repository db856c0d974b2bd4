// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player entity, with the items
// it wears and holds, and a spectator flag.
package net.minecraft.world.entity.player;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends LivingEntity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private boolean spectator;

    public abstract String getScoreboardName();

    public abstract Component getDisplayName();

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    /** Stand-in for the game mode: whether the player spectates. */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** getName (older, decompiled name) */
    public Component m_7755_() {
        return Component.literal(getScoreboardName());
    }
}
