// Stand-in for Minecraft's net.minecraft.world.entity.Pose: the body poses an entity takes.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING
}
