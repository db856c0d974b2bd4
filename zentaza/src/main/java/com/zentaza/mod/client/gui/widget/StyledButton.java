package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.util.UiText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Rectangular action button: a hard outline, a border, a dark face and a
 * darker lip along the bottom edge, with one line of text trimmed to fit.
 * Hovering brightens the face and border; inactive buttons use grey colours.
 */
@OnlyIn(Dist.CLIENT)
public class StyledButton extends Button {

    private static final int OUTLINE = 0xFF0E0E0F;
    private static final int LIP_HEIGHT = 3;
    private static final int LABEL_MARGIN = 6;

    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_DISABLED = 0xFF8A8A8A;

    public StyledButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /** Rest vs hover face colour. */
    protected int faceColor(boolean hovered) {
        // Only used while active; the inactive colours are fixed in extractContents.
        return hovered ? 0xFF4A4B4F : 0xFF3A3B3E;
    }

    /** Rest vs hover border colour. */
    protected int borderColor(boolean hovered) {
        return hovered ? 0xFF8D8E93 : 0xFF6E6F73;
    }

    /** Bottom lip colour - a darker edge giving the button its depth. */
    protected int lipColor() {
        return 0xFF1C1D1F;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Inactive buttons never show the hover colours, even under the cursor.
        boolean hovered = this.active && this.isHovered();

        int left = getX();
        int top = getY();
        // Example for height 20 at top 0: row 0 and row 19 are outline, the lip is rows 16–18, the
        // border is rows 1–15 and the face is rows 2–14.
        int right = left + this.width;
        int bottom = top + this.height;

        // Hard outer outline, then the lip along the bottom edge.
        graphics.fill(left, top, right, bottom, OUTLINE);
        // Drawn over the outline fill, inset one pixel, so the outline stays visible on the sides
        // and the bottom row.
        graphics.fill(left + 1, bottom - 1 - LIP_HEIGHT, right - 1, bottom - 1,
                this.active ? lipColor() : 0xFF161617);
        // Border above the lip, then the face inside it.
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1 - LIP_HEIGHT,
                this.active ? borderColor(hovered) : 0xFF46474A);
        graphics.fill(left + 2, top + 2, right - 2, bottom - 2 - LIP_HEIGHT,
                this.active ? faceColor(hovered) : 0xFF2B2C2E);

        // One-line text trimmed to the button, vertically centred on the face.
        Font font = Minecraft.getInstance().font;
        String label = this.getMessage().getString();
        // Example: a 60-wide button leaves 48 pixels for the label.
        int maxWidth = this.width - LABEL_MARGIN * 2;
        if (font.width(label) > maxWidth) {
            // The label is cut short enough to leave room for the "..." suffix. On very narrow
            // buttons max keeps the width from going negative, so the label becomes just "..." and
            // may overflow.
            label = font.plainSubstrByWidth(label, Math.max(0, maxWidth - font.width("...")))
                    + "...";
        }
        // Centres an 8-pixel-tall line on the area above the lip. For height 20 this gives (20 - 3
        // - 8) / 2 = 4.
        int textY = top + (this.height - LIP_HEIGHT - 8) / 2;
        UiText.drawCentered(graphics, font, label, left + this.width / 2, textY,
                this.active ? TEXT : TEXT_DISABLED);
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        return buttonInfo.button() == 1;
    }
}
