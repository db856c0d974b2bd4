// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: the render types the code asks for.
package net.minecraft.client.renderer.rendertype;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Each call builds a new RenderType, where the game caches one per texture.
 */
public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", Optional.of(texture));
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return new RenderType("entity_cutout_no_cull", Optional.of(texture));
    }
}
