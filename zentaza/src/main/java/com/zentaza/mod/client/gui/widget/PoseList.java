/*
 * Provides the saved-pose column: `PoseList` draws only a framed background sized for a number of
 * rows, and `Row` is a separate button for each entry. A row shows a blue fill and a left bar when
 * selected, a grey fill when hovered, and brighter text in either case. `setSelected` sets the
 * selection, and selection takes precedence over hover.
 */
package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.util.UiText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The saved-pose column - a bordered frame over the rows. */
@OnlyIn(Dist.CLIENT)
public class PoseList extends AbstractWidget {
    /**
     * This is shared by `PoseList`, which sizes the frame, and by `Row`, which sizes each entry.
     */
    public static final int ROW_HEIGHT = 18;
    public static final int FRAME = 2;
    private static final int OUTLINE = 0xFF0E0E0F;
    private static final int BORDER = 0xFF55565B;
    private static final int BODY = 0xFF26272A;

    public PoseList(int x, int y, int width, int rows) {
        // Five rows give a height of 5 * 18 + 2 * 2 = 94.
        super(x, y, width, rows * ROW_HEIGHT + FRAME * 2, Component.empty());
        // The frame is inactive, so it is not interactive itself.
        this.active = false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.getX();
        int top = this.getY();
        int right = left + this.width;
        int bottom = top + this.height;
        graphics.fill(left, top, right, bottom, OUTLINE);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, BORDER);
        // The body is inset by FRAME (two pixels), inside a one-pixel outline and a one-pixel
        // border.
        graphics.fill(left + 2, top + 2, right - FRAME, bottom - FRAME, BODY);
    }

    /**
     * This is left empty, so the frame adds nothing to narration.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    /** One row in the saved-pose column. */
    @OnlyIn(Dist.CLIENT)
    public static class Row extends Button {
        private static final int HOVER = 0xFF3E3F43;
        private static final int SELECTED = 0xFF4E6078;
        private static final int SELECTED_BAR = 0xFF6F8FB0;
        private static final int TEXT = 0xFFB0B0B0;
        private static final int TEXT_BRIGHT = 0xFFFFFFFF;
        private static final int TEXT_MARGIN = 6;

        private boolean selected;

        public Row(int x, int y, int width, Component label, OnPress onPress) {
            super(x, y, width, ROW_HEIGHT, label, onPress, DEFAULT_NARRATION);
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
            boolean hovered = this.active && this.isHovered();
            int x = this.getX();
            int y = this.getY();
            if (this.selected) {
                graphics.fill(x, y, x + this.width, y + this.height, SELECTED);
                // A two-pixel accent bar on the left edge marks the selected row.
                graphics.fill(x, y, x + 2, y + this.height, SELECTED_BAR);
            } else if (hovered) {
                graphics.fill(x, y, x + this.width, y + this.height, HOVER);
            }
            // The text is treated as 8 pixels tall, so an 18-pixel row places it 5 pixels down.
            UiText.draw(graphics, Minecraft.getInstance().font, this.getMessage(), x + TEXT_MARGIN, y + (this.height - 8) / 2, this.selected || hovered ? TEXT_BRIGHT : TEXT);
        }

        /** Accept only the right mouse button. */
        @Override
        protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
            return buttonInfo.button() == 1;
        }
    }
}
