/*
 * Lets ImmersiveGameRendererMixin write MouseHandler's private xpos and ypos directly and read
 * activeButton, which is non-null while a button is held.
 */
package com.zentaza.mod.mixin.immersive;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Sets the mouse handler's cursor and reads its pressed button.
 */
@Mixin(MouseHandler.class)
public interface ImmersiveMouseAccessor {
    @Accessor("xpos")
    void zentaza$setXpos(double xpos);

    @Accessor("ypos")
    void zentaza$setYpos(double ypos);

    @Accessor("activeButton")
    MouseButtonInfo zentaza$activeButton();
}
