/*
 * Repaints an IconButton as a flat well with no lip: outline, border ring and face fills, then the
 * inherited renderFaceContents draws the icon or loading dots. Holding the left mouse over it only
 * brightens the border, since nothing moves down.
 */
package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// An IconButton drawn flat like a field well instead of a raised face with a
// lip, so it sits in line with a search field.
@OnlyIn(Dist.CLIENT)
public class FieldIconButton extends IconButton {
    private static final int OUTLINE = 0xFF0E0E0F;
    private static final int FACE = 0xFF3A3B3E;
    private static final int FACE_HOVER = 0xFF4A4B4F;
    private static final int FACE_DISABLED = 0xFF2B2C2E;

    public FieldIconButton(int x, int y, int size, String icon,
                           Component message, OnPress onPress) {
        super(x, y, size, icon, message, onPress);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = active && isHovered();
        boolean pressed = hovered && Minecraft.getInstance().mouseHandler.isLeftPressed();
        // Disabled wins over everything, then held over hovered; the held colour is the same value
        // ConfirmButton uses for a selected border.
        int border = !active ? 0xFF46474A
                : pressed ? 0xFFC6C7CC
                : hovered ? 0xFF8D8E93 : 0xFF6E6F73;
        // Disabled darkens the face, hover lightens it.
        int face = !active ? FACE_DISABLED : hovered ? FACE_HOVER : FACE;

        int left = getX(), right = left + width, top = getY(), bottom = top + height;
        guiGraphics.fill(left, top, right, bottom, OUTLINE);
        guiGraphics.fill(left + 1, top + 1, right - 1, bottom - 1, border);
        guiGraphics.fill(left + 2, top + 2, right - 2, bottom - 2, face);
        // IconButton adds its one-pixel lip to these bounds, so a 20-pixel button gets a 16 by 16
        // icon area starting two pixels in.
        renderFaceContents(guiGraphics, top + 1, bottom - 1);
    }
}
