// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderPlayerEvent: posted on the game
// bus before (cancellable) and after a player is drawn, with what it is drawn with.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderPlayerEvent extends Event {
    private final Player player;
    private final PoseStack poseStack;

    /**
     * Keeps only the player and the pose stack and drops the renderer, partial tick, node
     * collector and light, which NeoForge's event exposes through getters.
     */
    protected RenderPlayerEvent(Player player, AvatarRenderer renderer, float partialTick, PoseStack poseStack,
            SubmitNodeCollector nodes, int packedLight) {
        this.player = player;
        this.poseStack = poseStack;
    }

    public Player getEntity() {
        return player;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public static class Pre extends RenderPlayerEvent implements ICancellableEvent {
        public Pre(Player player, AvatarRenderer renderer, float partialTick, PoseStack poseStack,
                SubmitNodeCollector nodes, int packedLight) {
            super(player, renderer, partialTick, poseStack, nodes, packedLight);
        }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Player player, AvatarRenderer renderer, float partialTick, PoseStack poseStack,
                SubmitNodeCollector nodes, int packedLight) {
            super(player, renderer, partialTick, poseStack, nodes, packedLight);
        }
    }
}
