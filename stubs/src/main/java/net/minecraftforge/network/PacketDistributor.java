// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: who a SimpleChannel message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input.get());
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    /** A distributor with its argument (the player for PLAYER, null for ALL). */
    public record PacketTarget(PacketDistributor<?> distributor, Object argument) {
    }
}
