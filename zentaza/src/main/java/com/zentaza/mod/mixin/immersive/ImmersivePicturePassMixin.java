package com.zentaza.mod.mixin.immersive;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin on GuiRenderer that adds no members or injections.
 */
@Mixin(GuiRenderer.class)
public abstract class ImmersivePicturePassMixin {
}
