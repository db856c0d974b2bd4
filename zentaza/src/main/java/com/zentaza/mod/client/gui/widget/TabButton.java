/*
 * Draws a sidebar tab: a selected tab gets a tinted background, a left bar and an optional notch;
 * an unselected tab gets a background only while hovered. A pixel icon given as string rows, where
 * '#' marks a lit pixel, is drawn with a one-pixel shadow, and the label starts right of it.
 * Selection is held in a field that callers change through the setter.
 */
package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.util.UiText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Tab button with an optional pixel icon. The selected tab gets a bar on its
 * left edge and, if a notch colour is set, a notch on its right edge.
 */
@OnlyIn(Dist.CLIENT)
public class TabButton extends Button {

    private boolean selected;
    /**
     * Icon rows; the empty default means no icon is drawn and the label stays at x + 8.
     */
    private String[] icon = new String[0];
    /**
     * Zero, the default, means no notch is drawn.
     */
    private int notchColor;

    private static final int SELECTED_BG = 0xFF2F3A4F;
    private static final int HOVER_BG = 0xFF3C3D42;
    private static final int SELECTED_BAR = 0xFF4080FF;
    private static final int SELECTED_TEXT = 0xFFFFFFFF;
    private static final int HOVER_TEXT = 0xFFFFFFFF;
    private static final int UNSELECTED_TEXT = 0xFFB0B0B0;
    private static final int ICON_SHADOW = 0xFF2A2A2A;

    private static final int BAR_WIDTH = 2;

    public TabButton(int x, int y, int width, int height, Component label, boolean selected, OnPress onPress) {
        super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
        this.selected = selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    private static final int NOTCH = 4;

    public void setNotchColor(int notchColor) {
        this.notchColor = notchColor;
    }

    public void setIcon(String[] icon) {
        this.icon = icon;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        // Hover is ignored on a selected tab, so it keeps its selected colours.
        boolean hovered = !this.selected && this.isHovered();

        if (this.selected) {
            graphics.fill(x, y, x + this.width, y + this.height, SELECTED_BG);
            graphics.fill(x, y, x + BAR_WIDTH, y + this.height, SELECTED_BAR);
            if (this.notchColor != 0) {
                // A notch at the outer middle, built out of 45-degree steps.
                int outerX = x + this.width + 1;
                int centreY = y + this.height / 2;
                // Row k spans NOTCH - k pixels left of outerX, above and below the centre. This
                // gives widths 4, 3, 2, 1 moving away from the centre: a triangle whose base lies
                // one pixel past the right edge and whose tip points into the tab.
                for (int k = 0; k < NOTCH; k++) {
                    graphics.fill(outerX - (NOTCH - k), centreY - k - 1, outerX, centreY - k,
                            this.notchColor);
                    graphics.fill(outerX - (NOTCH - k), centreY + k, outerX, centreY + k + 1,
                            this.notchColor);
                }
            }
        } else if (hovered) {
            graphics.fill(x, y, x + this.width, y + this.height, HOVER_BG);
        }

        int textColor = this.selected ? SELECTED_TEXT
                : (hovered ? HOVER_TEXT : UNSELECTED_TEXT);
        int textX = x + 8;
        if (this.icon.length > 0) {
            // Centres the icon vertically; for example, height 20 with 7 rows starts it at y + 6.
            int iconY = y + (this.height - this.icon.length) / 2;
            // Two passes: the offset shadow first, then the icon over it.
            for (int pass = 0; pass < 2; pass++) {
                int offset = pass == 0 ? 1 : 0;
                for (int row = 0; row < this.icon.length; row++) {
                    String line = this.icon[row];
                    for (int column = 0; column < line.length(); column++) {
                        if (line.charAt(column) != '#') {
                            continue;
                        }
                        int px = textX + column + offset;
                        int py = iconY + row + offset;
                        graphics.fill(px, py, px + 1, py + 1,
                                pass == 0 ? ICON_SHADOW : textColor);
                    }
                }
            }
            // The first row's length sets the shift: a 7-wide icon moves the label from x + 8 to x
            // + 20.
            textX += this.icon[0].length() + 5;
        }

        // (height - 8) / 2 centres an 8-pixel-tall line of text.
        UiText.draw(graphics, Minecraft.getInstance().font, this.getMessage(),
                textX, y + (this.height - 8) / 2, textColor);
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // Only mouse button number 1 counts as a click.
        return buttonInfo.button() == 1;
    }
}
