package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Base of the cape editor's toolbar buttons: the tooltip is also the button's message (what is
 * narrated), only mouse button 1 presses it, and subclasses draw the whole face themselves.
 */
@OnlyIn(Dist.CLIENT)
public abstract class CapeEditorButton extends Button {

	protected CapeEditorButton(int x, int y, int width, int height, Component tooltip, Button.OnPress onPress) {
		super(x, y, width, height, tooltip, onPress, DEFAULT_NARRATION);
		setTooltip(Tooltip.create(tooltip));
	}

	/** Draws the button; hovered is already false while the button is inactive. */
	protected abstract void draw(GuiGraphicsExtractor graphics, boolean hovered);

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		draw(graphics, active && isHovered());
	}

	@Override
	protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
		return buttonInfo.button() == 1;
	}
}
