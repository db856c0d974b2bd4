// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: the renderer
// for each kind of entity, through which an entity's render state is extracted and its draw submitted.
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /** Stand-in only: makes the game's dispatcher (the host may make a subclass, with its renderers). */
    public static volatile java.util.function.Supplier<EntityRenderDispatcher> FACTORY = EntityRenderDispatcher::new;
    private final PlayerRenderer playerRenderer = new PlayerRenderer(false);
    /** The wide and slim player renderers. */
    private final Map<PlayerModelType, AvatarRenderer> playerRenderers = new EnumMap<>(Map.of(
            PlayerModelType.WIDE, newAvatarRenderer(new EntityModelSet(), false),
            PlayerModelType.SLIM, newAvatarRenderer(new EntityModelSet(), true)));

    /** Stand-in only: makes a player renderer. */
    protected AvatarRenderer newAvatarRenderer(EntityModelSet models, boolean slim) {
        return new AvatarRenderer(models, slim);
    }

    /** Stand-in only: the player renderers, the field mods' mixins reach. */
    public Map<PlayerModelType, AvatarRenderer> playerRenderers() {
        return playerRenderers;
    }

    /** Players get the wide player renderer, others none. */
    public EntityRenderer<?, ?> getRenderer(Entity entity) {
        return entity instanceof net.minecraft.world.entity.player.Player ? playerRenderers.get(PlayerModelType.WIDE) : null;
    }

    /** The renderer that draws a render state: players' states, the player renderer of their skin's model. */
    public EntityRenderer<?, ?> getRenderer(net.minecraft.client.renderer.entity.state.EntityRenderState state) {
        return state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatar ? playerRenderers.get(avatar.skinModel) : null;
    }

    /** The render state of the entity, from the renderer that draws it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public net.minecraft.client.renderer.entity.state.EntityRenderState extractEntity(Entity entity, float partialTick) {
        return ((EntityRenderer) getRenderer(entity)).createRenderState(entity, partialTick);
    }

    /** Submits an entity's draw at its place relative to the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(net.minecraft.client.renderer.entity.state.EntityRenderState state,
            net.minecraft.client.renderer.state.level.CameraRenderState camera, double x, double y, double z,
            com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        ((EntityRenderer) getRenderer(state)).submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /** getRenderer (older, decompiled name): players get the player renderer, others none. */
    public Object m_114382_(Entity entity) {
        return entity instanceof net.minecraft.world.entity.player.Player ? playerRenderer : null;
    }
}
