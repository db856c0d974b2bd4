// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with a body pose, worn
// items and the movement states the renderers read (all plain standing unless set).
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntity extends Entity {
    public int tickCount;
    private Pose pose = Pose.STANDING;
    private boolean invisible;

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean isSleeping() {
        return pose == Pose.SLEEPING;
    }

    public boolean isFallFlying() {
        return pose == Pose.FALL_FLYING;
    }

    public boolean isVisuallySwimming() {
        return pose == Pose.SWIMMING;
    }

    public boolean isAutoSpinAttack() {
        return pose == Pose.SPIN_ATTACK;
    }

    public boolean isPassenger() {
        return false;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvisibleTo(Player viewer) {
        return invisible;
    }
}
