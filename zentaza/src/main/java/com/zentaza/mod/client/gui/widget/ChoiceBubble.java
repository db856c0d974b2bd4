package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A speech-bubble backdrop: an outlined rectangular body with a small tail on its right edge pointing at
 * {@code pointerY}. The widget is inactive and has no narration, so it is purely decorative.
 */
@OnlyIn(Dist.CLIENT)
public class ChoiceBubble extends AbstractWidget {
	/** Width in pixels of the tail beyond the body's right edge. */
	public static final int POINTER_LENGTH = 3;

	private static final int OUTLINE = 0xFF0E0E0F;
	private static final int BODY = 0xFF242527;

	private final int pointerY;

	/**
	 * @param pointerY the row the tail's tip is centered on
	 */
	public ChoiceBubble(int x, int y, int width, int height, int pointerY) {
		super(x, y, width, height, Component.empty());
		this.pointerY = pointerY;
		// Inactive, so the bubble never takes clicks or focus.
		this.active = false;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int left = getX();
		int top = getY();
		// The body stops POINTER_LENGTH short of the widget's width, which leaves room for the
		// tail inside the widget bounds.
		int right = left + this.width - POINTER_LENGTH;
		int bottom = top + this.height;
		// Body: outline and fill.
		graphics.fill(left, top, right, bottom, OUTLINE);
		graphics.fill(left + 1, top + 1, right - 1, bottom - 1, BODY);
		// Tail: columns narrowing by one pixel per side, each filled and capped with outline above and below,
		// starting over the body's right outline so the tail joins the body.
		int middle = this.pointerY;
		for (int column = 0; column < POINTER_LENGTH; column++) {
			// Column 0 sits on the body's right outline and overwrites it with fill, so the body
			// opens into the tail.
			int x = right - 1 + column;
			// Fill heights shrink by two per column: 7, 5, then 3 rows, each capped by one outline
			// row above and below.
			graphics.fill(x, middle - 3 + column, x + 1, middle + 4 - column, BODY);
			graphics.fill(x, middle - 4 + column, x + 1, middle - 3 + column, OUTLINE);
			graphics.fill(x, middle + 4 - column, x + 1, middle + 5 - column, OUTLINE);
		}

		int tip = right - 1 + POINTER_LENGTH;
		// A three-row outline column one past the last tail column closes the point at pointerY.
		graphics.fill(tip, middle - 1, tip + 1, middle + 2, OUTLINE);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
	}
}
