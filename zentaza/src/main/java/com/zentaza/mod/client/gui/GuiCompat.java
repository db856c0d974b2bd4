package com.zentaza.mod.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * One place for the game calls whose form changes between Minecraft versions: texture blits in
 * the older argument order, tooltips, the open screen and the fields of input events.
 * <p>
 * Mouse buttons and keys keep the game's own numbering (primary button 1, secondary 3; Enter 40,
 * keypad Enter 88, Escape 41), which is what the GUI code compares against.
 */
@OnlyIn(Dist.CLIENT)
public final class GuiCompat {

    private GuiCompat() {
    }

    /**
     * Draws a region of a texture, given as (width, height, u, v, region, texture size): the
     * region {@code regionW x regionH} at {@code u, v} is stretched over {@code width x height}.
     */
    public static void blit(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height,
            float u, float v, int regionW, int regionH, int textureW, int textureH) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, regionW, regionH,
                textureW, textureH);
    }

    /** A tooltip of these lines, its top-left corner at x, y. */
    public static void tooltip(GuiGraphicsExtractor graphics, Font font, List<Component> lines, int x, int y) {
        graphics.setComponentTooltipForNextFrame(font, lines, x, y);
    }

    /** The open screen, or null in game. */
    @Nullable
    public static Screen currentScreen() {
        return Minecraft.getInstance().gui.screen();
    }

    /**
     * Draws a parent screen behind a dialog. The pointer is placed off screen, so nothing of the
     * parent shows as hovered.
     */
    public static void extractParent(Screen parent, GuiGraphicsExtractor graphics, float partialTick) {
        parent.extractRenderState(graphics, -1, -1, partialTick);
    }

    public static double mouseX(MouseButtonEvent event) {
        return event.x();
    }

    public static double mouseY(MouseButtonEvent event) {
        return event.y();
    }

    public static int mouseButton(MouseButtonEvent event) {
        return event.button();
    }

    public static int keyCode(KeyEvent event) {
        return event.key();
    }
}
