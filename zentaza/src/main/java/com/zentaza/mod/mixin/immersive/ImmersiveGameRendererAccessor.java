/*
 * Gives mixin code access to GameRenderer's private GUI renderer and its useUiLightmap flag, which
 * ImmersiveScreenMixin reads, forces on and restores around drawing into the floating picture.
 */
package com.zentaza.mod.mixin.immersive;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the GUI renderer and the UI lightmap flag.
 */
@Mixin(GameRenderer.class)
public interface ImmersiveGameRendererAccessor {
    @Accessor("guiRenderer")
    GuiRenderer zentaza$guiRenderer();

    @Accessor("useUiLightmap")
    boolean zentaza$useUiLightmap();

    @Accessor("useUiLightmap")
    void zentaza$setUseUiLightmap(boolean value);
}
