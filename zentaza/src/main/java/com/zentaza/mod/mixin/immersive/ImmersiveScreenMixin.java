/*
 * Hooks Screen.extractRenderStateWithTooltipAndSubtitles in three places to route a captured
 * screen into ImmersiveSurface's floating picture. At the head, a screen that ImmersiveMode
 * captures begins a surface. Right after the screen extracts its state, the surface runs a screen
 * pass, the overlay is drawn, and a new stratum with a translated matrix holds the content drawn
 * above. At return the matrix is popped and the surface ended. zentaza$drawGuiIntoPicture is the
 * pass itself: it points the main render target at the picture, renders the GUI with the UI
 * lightmap, and restores both afterwards.
 */
package com.zentaza.mod.mixin.immersive;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.immersive.ImmersiveSurface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a captured screen into the floating picture, then draws the
 * immersive overlay and the content above it on a new stratum.
 */
@Mixin(Screen.class)
public abstract class ImmersiveScreenMixin {
    /**
     * Set only when a matrix was pushed for the above content, so the return hook pops exactly
     * that one push.
     */
    @Unique private boolean zentaza$aboveMoved;

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"),
            require = 0, expect = 1, allow = 1)
    private void zentaza$drawIntoFloatingPicture(final GuiGraphicsExtractor graphics,
                                                   final int mouseX, final int mouseY,
                                                   final float partialTick,
                                                   final CallbackInfo callback) {
        if (ImmersiveMode.captures((Screen) (Object) this)) {
            // Hands over the picture pass; ImmersiveSurface decides when it runs.
            ImmersiveSurface.begin(ImmersiveScreenMixin::zentaza$drawGuiIntoPicture);
        }
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderState("
                            + "Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V",
                    shift = At.Shift.AFTER),
            require = 0, expect = 1, allow = 1)
    private void zentaza$drawAboveFloatingPicture(final GuiGraphicsExtractor graphics,
                                                    final int mouseX, final int mouseY,
                                                    final float partialTick,
                                                    final CallbackInfo callback) {
        // Checks the surface itself rather than asking ImmersiveMode again.
        if (ImmersiveSurface.capturing()) {
            // Runs the picture pass here, after the screen's own extraction and before the overlay
            // and above content are added.
            ImmersiveSurface.drawScreenPass(ImmersiveScreenMixin::zentaza$drawGuiIntoPicture);
            ImmersiveMode.drawOverlay();
            // A new stratum keeps the above content layered over the screen's elements.
            graphics.nextStratum();
            graphics.pose().pushMatrix();
            // Shifts the above content by ImmersiveMode's aboveX and aboveY; the return hook
            // balances this push.
            graphics.pose().translate(ImmersiveMode.aboveX(), ImmersiveMode.aboveY());
            zentaza$aboveMoved = true;
            ImmersiveMode.drawAbove();
        }
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("RETURN"),
            require = 0, expect = 1)
    private void zentaza$floatingPictureDrawn(final GuiGraphicsExtractor graphics,
                                                final int mouseX, final int mouseY,
                                                final float partialTick,
                                                final CallbackInfo callback) {
        if (zentaza$aboveMoved) {
            // Cleared before popping, so the next frame starts with no pending pop.
            zentaza$aboveMoved = false;
            graphics.pose().popMatrix();
        }
        // Called on every return, whether or not this screen began a surface.
        ImmersiveSurface.end();
    }

    /**
     * Draws the current screen's GUI into the floating picture, reusing the
     * vanilla GUI renderer while the main render target is swapped.
     */
    @Unique
    private static void zentaza$drawGuiIntoPicture() {
        final RenderTarget picture = ImmersiveSurface.picture();
        // Without a picture target there is nothing to draw into, so the pass does nothing.
        if (picture == null) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        final ImmersiveGameRendererAccessor renderer =
                (ImmersiveGameRendererAccessor) minecraft.gameRenderer;
        final ImmersiveTargetAccessor targets = (ImmersiveTargetAccessor) minecraft.gameRenderer;
        final RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        // Saved before any change so the finally block can restore it.
        final boolean uiLightmap = renderer.zentaza$useUiLightmap();
        // While the target is swapped, whatever the GUI renderer draws to the main target lands in
        // the picture.
        targets.zentaza$setMainRenderTarget(picture);
        // Use the UI lightmap for the picture only; the previous value is restored below.
        renderer.zentaza$setUseUiLightmap(true);
        try {
            // Sets the ITEMS_3D light entry before the GUI is rendered into the picture.
            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
            renderer.zentaza$guiRenderer().render();
        } finally {
            // Restored in finally, so a failing render still leaves the game with its real target
            // and old lightmap flag.
            targets.zentaza$setMainRenderTarget(main);
            renderer.zentaza$setUseUiLightmap(uiLightmap);
        }
    }
}
