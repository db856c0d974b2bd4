package com.zentaza.mod.client.gui.util;

import com.zentaza.mod.client.gui.widget.ConfirmButton;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The framed face used by editor dialogs: a shared outer frame and lip with a per-dialog accent strip, a
 * pixel icon and pixel-styled title in the header, {@link ConfirmButton}s styled at a slightly smaller
 * {@link #BUTTON_LABEL_SCALE}, and the body-region helpers dialogs lay their fields out against.
 */
@OnlyIn(Dist.CLIENT)
public final class DialogFrame {
	/** Header band height, so a dialog can compute where its body begins. */
	public static final int HEADER_HEIGHT = 26;

	/** Scale applied to the confirm buttons' label. */
	public static final float BUTTON_LABEL_SCALE = 0.8f;

	/**
	 * Height of the dark lip band along the bottom; the border, face and body region all end above
	 * it.
	 */
	public static final int LIP_HEIGHT = 3;
	private static final int OUTLINE = 0xFF0E0E0F;
	private static final int BORDER = 0xFF6E6F73;
	private static final int FACE = 0xFF2E2F32;
	private static final int LIP = 0xFF1C1D1F;
	private static final int TITLE_COLOR = 0xFFFFFFFF;

	private DialogFrame() {
	}

	/** Per-dialog accent: the header strip plus the line just under it in one hue family. */
	public enum Accent {
		DANGER(0xFF7A2020, 0xFFE04040),
		EDIT(0xFF1F3A6E, 0xFF4080FF),
		UPLOAD(0xFF1F5A2A, 0xFF40C060),
		SETTINGS(0xFF2E3A4A, 0xFF6F8FB0);

		final int strip;
		final int line;

		Accent(int strip, int line) {
			this.strip = strip;
			this.line = line;
		}
	}

	/** 9x9 trash bin. */
	public static final String[] ICON_BIN = {
		"..#####..",
		"#########",
		".#######.",
		".#.#.#.#.",
		".#.#.#.#.",
		".#.#.#.#.",
		".#.#.#.#.",
		".#.#.#.#.",
		".#######.",
	};

	/** Alias of {@link PixelIcon#PENCIL}. */
	public static final PixelIcon ICON_PENCIL = PixelIcon.PENCIL;

	/** 9x9 gear. */
	public static final String[] ICON_GEAR = {
		"....#....",
		".#.###.#.",
		"..#####..",
		".##...##.",
		"###...###",
		".##...##.",
		"..#####..",
		".#.###.#.",
		"....#....",
	};

	/** 9x9 upload arrow. */
	public static final String[] ICON_UPLOAD = {
		"....#....",
		"...###...",
		"..#####..",
		".#######.",
		"...###...",
		"...###...",
		"...###...",
		".........",
		"#########",
	};

	/** A {@link ConfirmButton} restyled at the dialogs' slightly smaller label scale. */
	public static ConfirmButton button(int x, int y, int width, int height, Component label, Button.OnPress onPress) {
		ConfirmButton button = new ConfirmButton(x, y, width, height, label, onPress);
		button.setLabelScale(BUTTON_LABEL_SCALE);
		return button;
	}

	/** Draw the frame plus a pixel title with a white bitmap icon. */
	public static void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
			Accent accent, String[] icon, Component title) {
		// The white factory treats '#' as the only drawn pixel and adds a drop shadow, so bitmap
		// icons get a shadow while PixelIcon arguments keep their own.
		draw(graphics, font, x, y, width, height, accent, PixelIcon.white(icon), title, FACE);
	}

	/** Draw the frame plus a pixel title with a multi-color icon. */
	public static void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
			Accent accent, PixelIcon icon, Component title) {
		draw(graphics, font, x, y, width, height, accent, icon, title, FACE);
	}

	/** Draw the frame with an explicit face. */
	public static void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
			Accent accent, String[] icon, Component title, int face) {
		draw(graphics, font, x, y, width, height, accent, PixelIcon.white(icon), title, face);
	}

	/**
	 * Draw the frame with an explicit face: the outline, lip and border, then the flat face with the accent
	 * strip and line over the header, then the icon and pixel title.
	 */
	public static void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
			Accent accent, PixelIcon icon, Component title, int face) {
		int right = x + width;
		int bottom = y + height;
		// Each fill paints over the one before, so the order matters: the outline covers the whole
		// box and every later layer is inset to leave a one-pixel rim of it. The lip and border
		// split the inner area at bottom - 1 - LIP_HEIGHT.
		graphics.fill(x, y, right, bottom, OUTLINE);
		graphics.fill(x + 1, bottom - 1 - LIP_HEIGHT, right - 1, bottom - 1, LIP);
		graphics.fill(x + 1, y + 1, right - 1, bottom - 1 - LIP_HEIGHT, BORDER);
		graphics.fill(x + 2, y + 2, right - 2, bottom - 2 - LIP_HEIGHT, face);
		// The accent line is the last header row, so the body starts right under it. For y = 0:
		// strip rows 2 to 24, line row 25, bodyTop 26.
		int lineY = y + HEADER_HEIGHT - 1;
		graphics.fill(x + 2, y + 2, right - 2, lineY, accent.strip);
		graphics.fill(x + 2, lineY, right - 2, lineY + 1, accent.line);
		// Centre of the header between the strip top and the line. For y = 0 this is (2 + 25) / 2
		// = 13, so a 9-row icon starts at row 13 - 4 = 9.
		int middle = (y + 2 + lineY) / 2;
		int iconX = x + 10;
		int iconY = middle - icon.height() / 2;
		icon.draw(graphics, iconX, iconY);
		Component text = ConfirmButton.pixelText(title);
		int textX = iconX + icon.width() + 6;
		// Half a pixel is added before subtracting the capitals' middle, so rounding puts the
		// title's capitals on the same row as the icon's centre.
		int textY = Math.round(middle + 0.5f - ConfirmButton.pixelCapitalsMiddle());
		graphics.text(font, text, textX, textY, TITLE_COLOR, true);
	}

	/** Top of the body region under the header. */
	public static int bodyTop(int y) {
		return y + HEADER_HEIGHT;
	}

	/** Bottom of the body region above the lip. */
	public static int bodyBottom(int y, int height) {
		// Matches the face's bottom edge in draw. For y = 0 and height 100 this is 100 - 2 - 3 =
		// 95.
		return y + height - 2 - LIP_HEIGHT;
	}

}
