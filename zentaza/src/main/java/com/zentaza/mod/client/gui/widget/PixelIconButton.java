/*
 * Implements a bevelled button whose face carries a pixel-art icon. `extractContents` picks a
 * palette and layers outline, lip, border and face fills, then hands the face bounds to
 * `renderFaceContents` to centre the icon. The palette is greyed when inactive, red when
 * `isDanger()` is true, and the normal one otherwise; hover lightens both the danger and normal
 * palettes. While the left mouse button is held over the button, the face drops by the lip height.
 */
package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A button showing a pixel-art icon, one pixel per character with a drop shadow. Built on
 * {@link ConfirmButton}.
 */
@OnlyIn(Dist.CLIENT)
public class PixelIconButton extends ConfirmButton {
    private static final int ICON_COLOR = 0xFFFFFFFF;
    private static final int DISABLED_COLOR = 0xFFA0A0A0;
    private static final int SHADOW_COLOR = 0xFF2A2A2A;
    private static final int OUTLINE = 0xFF0E0E0F;
    private static final int FACE = 0xFF3A3B3E;
    private static final int FACE_HOVER = 0xFF4A4B4F;
    private static final int FACE_DISABLED = 0xFF2B2C2E;
    private static final int BORDER = 0xFF6E6F73;
    private static final int BORDER_HOVER = 0xFF8D8E93;
    private static final int BORDER_DISABLED = 0xFF46474A;
    private static final int LIP = 0xFF1C1D1F;
    private static final int DANGER_FACE = 0xFF5A2222;
    private static final int DANGER_FACE_HOVER = 0xFF6E2A2A;
    private static final int DANGER_BORDER = 0xFFE04040;
    private static final int DANGER_BORDER_HOVER = 0xFFFF9090;
    private static final int LIP_HEIGHT = 1;

    /**
     * Each string is one pixel row and each '#' is a lit pixel. Row 0 sets the width used for
     * centring.
     */
    private String[] icon;

    public PixelIconButton(int x, int y, int width, int height, String[] icon, Component label, OnPress onPress) {
        super(x, y, width, height, label, onPress);
        this.icon = icon;
    }

    public void setIcon(String[] icon) {
        this.icon = icon;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        boolean hovered = this.active && this.isHovered();
        // Only a held left button counts as pressed, and only while the button is active and
        // hovered.
        boolean pressed = hovered && Minecraft.getInstance().mouseHandler.isLeftPressed();
        int border;
        int face;
        // Inactive is checked first, so a disabled danger button still gets the grey palette.
        if (!this.active) {
            border = BORDER_DISABLED;
            face = FACE_DISABLED;
        } else if (this.isDanger()) {
            border = hovered ? DANGER_BORDER_HOVER : DANGER_BORDER;
            face = hovered ? DANGER_FACE_HOVER : DANGER_FACE;
        } else {
            border = hovered ? BORDER_HOVER : BORDER;
            face = hovered ? FACE_HOVER : FACE;
        }
        int left = this.getX();
        int right = left + this.width;
        int bottom = this.getY() + this.height;
        // When pressed, the face sinks by the lip's height and the lip disappears.
        int sink = pressed ? LIP_HEIGHT : 0;
        // For y = 0 and height 20, the face spans 1 to 18 with the lip on row 18 when at rest.
        // When pressed it spans 2 to 19 and covers the lip row.
        int faceTop = this.getY() + 1 + sink;
        int faceBottom = bottom - 1 - LIP_HEIGHT + sink;
        // The whole rectangle is filled with the outline colour first. Each later fill is inset
        // one pixel further, which leaves a one-pixel outline and then a one-pixel border ring.
        graphics.fill(left, this.getY(), right, bottom, OUTLINE);
        if (!pressed) {
            graphics.fill(left + 1, faceBottom, right - 1, bottom - 1, LIP);
        }
        graphics.fill(left + 1, faceTop, right - 1, faceBottom, border);
        graphics.fill(left + 2, faceTop + 1, right - 2, faceBottom - 1, face);

        this.renderFaceContents(graphics, faceTop, faceBottom);
    }

    @Override
    protected void renderFaceContents(GuiGraphicsExtractor graphics, int faceTop, int faceBottom) {
        // An empty icon gives width 0, and the loops below then draw nothing.
        int iconWidth = this.icon.length == 0 ? 0 : this.icon[0].length();
        int x = this.getX() + (this.width - iconWidth) / 2;
        // With the face from 1 to 18 and a 7-row icon, the icon starts at row 1 + (17 - 7) / 2 =
        // 6.
        int y = faceTop + (faceBottom - faceTop - this.icon.length) / 2;
        int color = this.active ? ICON_COLOR : DISABLED_COLOR;
        for (int pass = 0; pass < 2; pass++) {
            int offset = pass == 0 ? 1 : 0;
            for (int row = 0; row < this.icon.length; row++) {
                for (int column = 0; column < this.icon[row].length(); column++) {
                    if (this.icon[row].charAt(column) == '#') {
                        int px = x + column + offset;
                        int py = y + row + offset;
                        graphics.fill(px, py, px + 1, py + 1, pass == 0 ? SHADOW_COLOR : color);
                    }
                }
            }
        }
    }
}
