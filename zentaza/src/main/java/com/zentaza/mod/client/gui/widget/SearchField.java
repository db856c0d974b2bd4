package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Search box drawn as a flat well instead of the vanilla border.
 *
 * <p>Hover and focus recolour the border. The text is inset horizontally and shifted down so the
 * single line sits centred in the well, and the suggestion is shortened with an ellipsis when it
 * does not fit.
 */
@OnlyIn(Dist.CLIENT)
public class SearchField extends EditBox {
    /**
     * The outermost 1 px frame, drawn around the border.
     */
    private static final int OUTLINE = 0xFF0E0E0F;

    /** The well border colours. */
    static final int BORDER = 0xFF6E6F73;

    static final int BORDER_HOVER = 0xFF8D8E93;
    static final int BORDER_FOCUSED = 0xFFC6C7CC;

    static final int BORDER_DISABLED = 0xFF46474A;

    /** The well interior. */
    static final int WELL = 0xFF1E1F21;

    static final int WELL_HOVER = 0xFF2A2B2E;

    /** Shade along the top edge of the well. */
    private static final int WELL_SHADE = 0xFF151617;

    /** Height of the shade at the top of the well. */
    private static final int SHADE_HEIGHT = 2;

    /** Horizontal inset of the text from the well's edges. */
    private static final int TEXT_PADDING = 8;

    /**
     * The single text line's height, used to centre it in the well.
     */
    private static final int LINE_HEIGHT = 8;

    private final Font font;
    @Nullable
    private String fullSuggestion;

    public SearchField(Font font, int x, int y, int width, int height, Component narration) {
        // The edit box is narrowed by the padding on both sides. For example, x 10 with width 100
        // gives a box at 18 with width 84. Drawing widens it back out.
        super(font, x + TEXT_PADDING, y, width - 2 * TEXT_PADDING, height, narration);
        this.font = font;
        // The vanilla border is off; drawWell draws the frame instead.
        setBordered(false);
    }

    @Override
    public void setSuggestion(@Nullable String suggestion) {
        // Keep the untruncated hint: the visible one is re-fitted to the live width every frame.
        this.fullSuggestion = suggestion;
        super.setSuggestion(suggestion);
    }

    /**
     * The longest prefix of the suggestion that fits after the typed text, ending in an ellipsis
     * when cut. {@code null} and the empty suggestion pass through untouched.
     */
    @Nullable
    private String fittedSuggestion() {
        // These pass through untouched, so the edit box shows them as given.
        if (fullSuggestion == null || fullSuggestion.isEmpty()) {
            return fullSuggestion;
        }

        // Space left for the hint after the typed text.
        int room = width - font.width(getValue()) - 2;

        if (font.width(fullSuggestion) <= room) {
            return fullSuggestion;
        }

        int ellipsis = font.width("...");

        // When even the ellipsis does not fit, the hint is hidden rather than shown as a bare
        // "...".
        if (room <= ellipsis) {
            return "";
        }

        return font.plainSubstrByWidth(fullSuggestion, room - ellipsis) + "...";
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }

        // The well spans the padding again, so it covers the full bounds given to the constructor.
        int left = getX() - TEXT_PADDING;
        int right = getX() + width + TEXT_PADDING;
        int top = getY();
        int bottom = top + height;
        // Hover counts across the whole well, padding included, with the right and bottom edges
        // excluded.
        boolean hovered = mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;

        // Focus outranks hover.
        int border = isFocused() ? BORDER_FOCUSED : (hovered ? BORDER_HOVER : BORDER);

        drawWell(graphics, left, top, right, bottom, border, WELL);

        // Re-fit the hint from the full text each frame, since the typed text may have changed.
        super.setSuggestion(fittedSuggestion());

        // Centre the text line vertically, one pixel lower.
        int shift = (height - LINE_HEIGHT) / 2 + 1;

        graphics.pose().pushMatrix();
        graphics.pose().translate(0, shift);
        // The mouse is shifted by the same amount, so the superclass's hover and cursor logic
        // match the moved drawing.
        super.extractWidgetRenderState(graphics, mouseX, mouseY - shift, partialTick);
        graphics.pose().popMatrix();
    }

    /** Outline, then the border, well fill and top shade inside it. */
    static void drawWell(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int border, int well) {
        // Each fill is 1 px inside the previous one and paints over it. The shade then overlays
        // the top two rows of the well.
        graphics.fill(left, top, right, bottom, OUTLINE);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, border);
        graphics.fill(left + 2, top + 2, right - 2, bottom - 2, well);
        graphics.fill(left + 2, top + 2, right - 2, top + 2 + SHADE_HEIGHT, WELL_SHADE);
    }
}
