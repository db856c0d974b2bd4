package com.zentaza.mod.client.gui.widget;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A two-state switch: a groove colored by the state with a square knob thrown to the right end when on.
 */
@OnlyIn(Dist.CLIENT)
public class CapeToggleSwitch extends CapeEditorButton {
	private static final int ON = 0xFF3C8A3C;
	private static final int ON_HOVER = 0xFF48A048;
	private static final int OFF = 0xFF46474A;
	private static final int OFF_HOVER = 0xFF55565B;
	private static final int KNOB = 0xFFC6C7CC;
	private static final int KNOB_HOVER = 0xFFFFFFFF;

	private final BooleanSupplier on;

	public CapeToggleSwitch(int x, int y, int width, int height, BooleanSupplier on, Component tooltip, Button.OnPress onPress) {
		super(x, y, width, height, tooltip, onPress);
		this.on = on;
	}

	@Override
	protected void draw(GuiGraphicsExtractor graphics, boolean hovered) {
		// Read once, so the groove and knob always agree within a single draw.
		boolean isOn = this.on.getAsBoolean();
		int x = getX();
		int y = getY();
		int right = x + width;
		int bottom = y + height;
		// Groove, inset two pixels from the top and bottom.
		graphics.fill(x, y + 2, right, bottom - 2, 0xFF0E0E0F);
		graphics.fill(x + 1, y + 3, right - 1, bottom - 3, isOn ? (hovered ? ON_HOVER : ON) : (hovered ? OFF_HOVER : OFF));
		// Full-height knob at the right end when on, the left end when off.
		int knobWidth = height - 4;
		int knobX = isOn ? right - knobWidth : x;
		graphics.fill(knobX, y, knobX + knobWidth, bottom, 0xFF0E0E0F);
		graphics.fill(knobX + 1, y + 1, knobX + knobWidth - 1, bottom - 1, hovered ? KNOB_HOVER : KNOB);
	}
}
