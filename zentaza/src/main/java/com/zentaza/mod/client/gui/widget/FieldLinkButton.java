/*
 * Paints a square LinkButton through SearchField.drawWell with a border picked like
 * FieldIconButton's and a dark fill that lightens on hover, then draws the logo inset inside it.
 */
package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// A LinkButton drawn in the search field's well style, to sit beside
// FieldIconButtons.
@OnlyIn(Dist.CLIENT)
public class FieldLinkButton extends LinkButton {
    private static final int LOGO_INSET = 2;

    public FieldLinkButton(int x, int y, int size, Identifier logo, String url,
                           Component description) {
        super(x, y, size, size, logo, url, description);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = active && isHovered();
        boolean held = hovered && Minecraft.getInstance().mouseHandler.isLeftPressed();
        // Held beats hovered, and a disabled button takes the muted border regardless of mouse
        // state.
        int border = !active ? 0xFF46474A
                : held ? 0xFFC6C7CC
                : hovered ? 0xFF8D8E93 : 0xFF6E6F73;

        int left = getX(), top = getY();
        SearchField.drawWell(guiGraphics, left, top, left + width, top + height,
                border, hovered ? 0xFF2A2B2E : 0xFF1E1F21);
        // LOGO_INSET on each side shrinks the logo area by four, so a 20-pixel button gives a 16
        // by 16 logo.
        renderLogo(guiGraphics, left + LOGO_INSET, top + LOGO_INSET,
                width - LOGO_INSET * 2, height - LOGO_INSET * 2);
    }
}
