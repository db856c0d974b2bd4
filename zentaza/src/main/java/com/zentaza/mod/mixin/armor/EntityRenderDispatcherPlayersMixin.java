/*
 * Exposes the render dispatcher's private player-renderer map through the
 * PreviewEquipment.PlayerRenderers interface, so preview code can cast the dispatcher and read
 * that map.
 */
package com.zentaza.mod.mixin.armor;

import com.zentaza.mod.client.rendering.PreviewEquipment;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gives {@link PreviewEquipment} access to the dispatcher's player renderers.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherPlayersMixin implements PreviewEquipment.PlayerRenderers {
    /**
     * Shadowed as a raw Map, so the getter hands out the live field itself.
     */
    @Shadow
    private Map playerRenderers;

    @Override
    public Map<?, ?> zentaza$playerRenderers() {
        return playerRenderers;
    }
}
