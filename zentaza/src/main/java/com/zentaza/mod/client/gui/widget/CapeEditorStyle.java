package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Pixel glyphs of the cape editor: seven strings of seven characters, '#' for a lit pixel, drawn
 * like the skin menu's icons with a one-pixel shade down and to the right.
 */
@OnlyIn(Dist.CLIENT)
public final class CapeEditorStyle {

	/** A pair of spread elytra wings. */
	public static final String[] ICON_WINGS = { "##...##", "###.###", "#######", "###.###", "##...##", "#.....#", "#.....#" };

	private CapeEditorStyle() {
	}

	/** Draws a glyph with its top-left pixel at x, y. */
	public static void icon(GuiGraphicsExtractor graphics, String[] rows, int x, int y, int argb) {
		// The shade is each channel divided by four, opaque; the colour pass covers its overlap.
		int shade = 0xFF000000 | ((argb >> 2) & 0x3F3F3F);
		for (int pass = 0; pass < 2; pass++) {
			int offset = 1 - pass;
			int color = pass == 0 ? shade : argb;
			for (int row = 0; row < rows.length; row++) {
				for (int col = 0; col < rows[row].length(); col++) {
					if (rows[row].charAt(col) != '#') continue;
					graphics.fill(x + col + offset, y + row + offset, x + col + offset + 1, y + row + offset + 1, color);
				}
			}
		}
	}
}
