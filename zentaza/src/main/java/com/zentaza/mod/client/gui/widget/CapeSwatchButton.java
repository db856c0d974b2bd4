/*
 * Draws a square button that previews a color read from a supplier on every draw, framed by a dark
 * outline and a border that lightens on hover, with a translucent dark veil over the color while
 * the button is inactive.
 */
package com.zentaza.mod.client.gui.widget;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A small square button that previews a color, veiled while inactive.
 */
@OnlyIn(Dist.CLIENT)
public class CapeSwatchButton extends CapeEditorButton {
	private static final int BORDER = 0xFF8D8E93;
	private static final int BORDER_HOVER = 0xFFFFFFFF;
	private static final int BORDER_DISABLED = 0xFF46474A;
	/**
	 * Alpha 0xB0 keeps the veil partly see-through, so the color still shows, dimmed, underneath.
	 */
	private static final int DISABLED_VEIL = 0xB0161617;

	private final IntSupplier argb;

	public CapeSwatchButton(int x, int y, int size, IntSupplier argb, Component tooltip, Button.OnPress onPress) {
		// Width and height are both size, so the button is always square.
		super(x, y, size, size, tooltip, onPress);
		this.argb = argb;
	}

	@Override
	protected void draw(GuiGraphicsExtractor graphics, boolean hovered) {
		int x = getX();
		int y = getY();
		int right = x + width;
		int bottom = y + height;
		// Dark outline, a one-pixel frame, then the color chip filling the inside.
		graphics.fill(x, y, right, bottom, 0xFF0E0E0F);
		// The inactive check comes first, so a disabled button keeps its dim border even when
		// hovered.
		graphics.fill(x + 1, y + 1, right - 1, bottom - 1, !active ? BORDER_DISABLED : hovered ? BORDER_HOVER : BORDER);
		// Read on every draw, so the chip follows color changes without rebuilding the button.
		graphics.fill(x + 2, y + 2, right - 2, bottom - 2, this.argb.getAsInt());
		if (!active) {
			// Drawn after the chip, so the veil lies over it.
			graphics.fill(x + 2, y + 2, right - 2, bottom - 2, DISABLED_VEIL);
		}
	}
}
