// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: the renderer
// for each kind of entity.
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final PlayerRenderer playerRenderer = new PlayerRenderer(false);
    /** The wide and slim player renderers. */
    private final Map<PlayerModelType, AvatarRenderer> playerRenderers = new EnumMap<>(Map.of(
            PlayerModelType.WIDE, new AvatarRenderer(new EntityModelSet(), false),
            PlayerModelType.SLIM, new AvatarRenderer(new EntityModelSet(), true)));

    /** Players get the wide player renderer, others none. */
    public EntityRenderer<?, ?> getRenderer(Entity entity) {
        return entity instanceof net.minecraft.world.entity.player.Player ? playerRenderers.get(PlayerModelType.WIDE) : null;
    }

    /** getRenderer (older, decompiled name): players get the player renderer, others none. */
    public Object m_114382_(Entity entity) {
        return entity instanceof net.minecraft.world.entity.player.Player ? playerRenderer : null;
    }
}
