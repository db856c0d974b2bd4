package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.util.UiText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A guide toggle for the cape editor toolbar: a framed face with a lip and a pixel label. A color swatch
 * leads the chip, filled when the visual is showing and an outlined frame when hidden, so the state reads
 * before the label does.
 */
@OnlyIn(Dist.CLIENT)
public class CapeGuideChip extends CapeEditorButton {
	public static final int HEIGHT = 18;

	private static final int LIP_HEIGHT = 2;
	private static final int SWATCH = 7;
	private static final int GAP = 4;
	private static final int MARGIN = 6;
	private static final int TEXT_ON = 0xFFFFFFFF;
	private static final int TEXT_OFF = 0xFF8A8A8A;

	private final String label;
	private final int color;
	private boolean shown;

	public CapeGuideChip(int x, int y, int width, String label, int color, Component tooltip, Button.OnPress onPress) {
		super(x, y, width, HEIGHT, tooltip, onPress);
		this.label = label;
		this.color = color;
	}

	/** Natural chip width for a label in the given font: swatch, gap and both margins around the text. */
	public static int width(Font font, String label) {
		// For a label 20 pixels wide: 6 + 7 + 4 + 20 + 6 = 43. An empty label drops the gap and
		// gives 19.
		return MARGIN + SWATCH + (label.isEmpty() ? 0 : GAP + font.width(label)) + MARGIN;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public boolean isShown() {
		return shown;
	}

	@Override
	protected void draw(GuiGraphicsExtractor graphics, boolean hovered) {
		draw(graphics, Minecraft.getInstance().font, getX(), getY(), width, height, label, color, shown, hovered);
	}

	/** Draws a chip at the given bounds, so it can also be drawn without a widget. */
	public static void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
			String label, int color, boolean shown, boolean hovered) {
		int right = x + width;
		int bottom = y + height;
		int face = shown ? (hovered ? 0xFF4A4B4F : 0xFF3A3B3E) : (hovered ? 0xFF35363A : 0xFF232427);
		// When shown, the border takes the swatch color, so the state reads from the frame as
		// well.
		int border = shown ? color : (hovered ? 0xFF8D8E93 : 0xFF55565B);
		graphics.fill(x, y, right, bottom, 0xFF0E0E0F);
		graphics.fill(x + 1, bottom - 1 - LIP_HEIGHT, right - 1, bottom - 1, 0xFF1C1D1F);
		graphics.fill(x + 1, y + 1, right - 1, bottom - 1 - LIP_HEIGHT, border);
		graphics.fill(x + 2, y + 2, right - 2, bottom - 2 - LIP_HEIGHT, face);
		// Centre of the face above the lip. With HEIGHT 18 this is y + 8, so the 7-pixel swatch
		// spans rows y + 5 to y + 11.
		int middle = y + (height - LIP_HEIGHT) / 2;
		int swatchX = x + MARGIN;
		int swatchY = middle - SWATCH / 2;
		if (shown) {
			graphics.fill(swatchX, swatchY, swatchX + SWATCH, swatchY + SWATCH, color);
		} else {
			// Hollow frame: the visual is hidden.
			// The top and bottom edges span the full width and the sides fill only the rows
			// between them, so no pixel is drawn twice.
			graphics.fill(swatchX, swatchY, swatchX + SWATCH, swatchY + 1, TEXT_OFF);
			graphics.fill(swatchX, swatchY + SWATCH - 1, swatchX + SWATCH, swatchY + SWATCH, TEXT_OFF);
			graphics.fill(swatchX, swatchY + 1, swatchX + 1, swatchY + SWATCH - 1, TEXT_OFF);
			graphics.fill(swatchX + SWATCH - 1, swatchY + 1, swatchX + SWATCH, swatchY + SWATCH - 1, TEXT_OFF);
		}
		if (!label.isEmpty()) {
			// The text dims along with the swatch when the visual is hidden.
			UiText.draw(graphics, font, label, swatchX + SWATCH + GAP, middle - 4, shown ? TEXT_ON : TEXT_OFF);
		}
	}
}
