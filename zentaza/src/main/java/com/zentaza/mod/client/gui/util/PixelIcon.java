package com.zentaza.mod.client.gui.util;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A multi-color pixel-art icon: a character grid with a shared palette, drawn as unit fills plus an optional
 * one-pixel drop shadow. {@link DialogFrame}'s bitmap icons draw the same way in a single color through the
 * {@link #white} factory.
 */
@OnlyIn(Dist.CLIENT)
public final class PixelIcon {
	private static final int SHADOW = 0xFF2A2A2A;
	/**
	 * Character i of the keys picks PENCIL_COLORS[i], so both must keep the same order and length.
	 * Characters not in the keys, such as '.', are transparent.
	 */
	private static final String PENCIL_KEYS = "OGWwLYDMmPp";
	private static final int[] PENCIL_COLORS = {
		0xFF2B1E1E, // O  outline
		0xFF000000, // G  graphite tip
		0xFFF6CF95, // W  wood highlight
		0xFFD9A562, // w  wood shadow
		0xFFFFF08A, // L  body highlight
		0xFFFFC83A, // Y  body face
		0xFFE88A1E, // D  body shadow
		0xFFE4E6EE, // M  ferrule highlight
		0xFFA3A7B5, // m  ferrule shadow
		0xFFFF9DB4, // P  eraser face
		0xFFE8668A, // p  eraser shadow
	};

	/** 12x12 pencil, tip down-left, no shadow. */
	public static final PixelIcon PENCIL = new PixelIcon(new String[] {
		"........OO..",
		".......OPPO.",
		"......OMPPpO",
		".....OLMMppO",
		"....OLYYmmO.",
		"...OLYYDDO..",
		"..OLYYDDO...",
		".OLYYDDO....",
		"OWWYDDO.....",
		"OWWwDO......",
		"GWwwO.......",
		"GGOO........",
	}, PENCIL_KEYS, PENCIL_COLORS, 0);

	/** 10x10 pencil for compact buttons. */
	public static final PixelIcon PENCIL_COMPACT = new PixelIcon(new String[] {
		"......OO..",
		".....OPPO.",
		"....OMPPpO",
		"...OLMMppO",
		"..OLYYmmO.",
		".OLYYDDO..",
		"OWYYDDO...",
		"OWWDDO....",
		"GWwwO.....",
		"GGOO......",
	}, PENCIL_KEYS, PENCIL_COLORS, 0);

	private final String[] rows;
	private final String keys;
	private final int[] colors;
	/**
	 * Zero means no shadow, so fully transparent black can never be used as a shadow color.
	 */
	private final int shadow;

	private PixelIcon(String[] rows, String keys, int[] colors, int shadow) {
		this.rows = rows;
		this.keys = keys;
		this.colors = colors;
		this.shadow = shadow;
	}

	/** Single white silhouette: '#' marks pixels, everything else is transparent; drawn with a drop shadow. */
	public static PixelIcon white(String[] rows) {
		return new PixelIcon(rows, "#", new int[] { 0xFFFFFFFF }, SHADOW);
	}

	public int width() {
		// Width is read from the first row only, so every row should have its length. An empty
		// grid measures 0 by 0.
		return rows.length == 0 ? 0 : rows[0].length();
	}

	public int height() {
		return rows.length;
	}

	/** Draw at top-left ({@code x}, {@code y}): the one-pixel shadow first, if any, then the colored pixels over it. */
	public void draw(GuiGraphicsExtractor graphics, int x, int y) {
		// The shadow pass runs first and sits one pixel right and one down, so the colored pixels
		// cover all of it except the offset edge.
		if (shadow != 0) {
			for (int row = 0; row < rows.length; row++) {
				for (int column = 0; column < rows[row].length(); column++) {
					if (keys.indexOf(rows[row].charAt(column)) >= 0) {
						graphics.fill(x + column + 1, y + row + 1, x + column + 2, y + row + 2, shadow);
					}
				}
			}
		}
		for (int row = 0; row < rows.length; row++) {
			for (int column = 0; column < rows[row].length(); column++) {
				int key = keys.indexOf(rows[row].charAt(column));
				if (key >= 0) {
					graphics.fill(x + column, y + row, x + column + 1, y + row + 1, colors[key]);
				}
			}
		}
	}
}
