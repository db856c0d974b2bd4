/*
 * Draws a fixed square close button as three nested fills (outline, border ring, face) and stamps
 * X_ICON centred on it twice, shadow one pixel down-right, then bright in place. Hover colours
 * apply only while active; clicks are filtered to one mouse button index.
 */
package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// Corner close button on in-screen dialogs, drawn from plain coloured quads
// rather than a sprite, with an X drawn pixel by pixel.
@OnlyIn(Dist.CLIENT)
public class DialogCloseButton extends Button {
    private static final int OUTLINE = 0xFF0E0E0F;
    private static final int BORDER = 0xFF6F8FB0;
    private static final int BORDER_HOVER = 0xFF9DB8D6;
    private static final int FACE = 0xFF3A4656;
    private static final int FACE_HOVER = 0xFF4A5A70;
    private static final int ICON = 0xFFFFFFFF;
    private static final int ICON_SHADOW = 0xFF1A1F26;

    public static final int SIZE = 17;

    /**
     * Each '#' fills one screen pixel; all rows must match row 0's length, which alone sets the
     * horizontal centring.
     */
    private static final String[] X_ICON = {
            "##.....##",
            "###...###",
            ".###.###.",
            "..#####..",
            "...###...",
            "..#####..",
            ".###.###.",
            "###...###",
            "##.....##",
    };

    public DialogCloseButton(int x, int y, Component message, OnPress onPress) {
        super(x, y, SIZE, SIZE, message, onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = active && isHovered();
        int left = getX(), top = getY();
        int right = left + width, bottom = top + height;

        // Each later fill is inset one more pixel and paints over the last, leaving one-pixel
        // outline and border rings.
        guiGraphics.fill(left, top, right, bottom, OUTLINE);
        guiGraphics.fill(left + 1, top + 1, right - 1, bottom - 1,
                hovered ? BORDER_HOVER : BORDER);
        guiGraphics.fill(left + 2, top + 2, right - 2, bottom - 2,
                hovered ? FACE_HOVER : FACE);

        // Drop-shadow pass first, then the bright X on top.
        int iconLeft = left + (width - X_ICON[0].length()) / 2;
        // With SIZE 17 and a 9x9 pattern, (17 - 9) / 2 puts the X at offset 4; its shadow ends at
        // 13, inside the face spanning 2 to 14.
        int iconTop = top + (height - X_ICON.length) / 2;
        for (int pass = 0; pass < 2; pass++) {
            int offset = pass == 0 ? 1 : 0;
            int color = pass == 0 ? ICON_SHADOW : ICON;
            for (int row = 0; row < X_ICON.length; row++) {
                String line = X_ICON[row];
                for (int col = 0; col < line.length(); col++) {
                    if (line.charAt(col) == '#') {
                        int px = iconLeft + col + offset;
                        int py = iconTop + row + offset;
                        guiGraphics.fill(px, py, px + 1, py + 1, color);
                    }
                }
            }
        }
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo mouseButtonEvent) {
        // Any other button index is rejected here as a click.
        return mouseButtonEvent.button() == 1;
    }
}
