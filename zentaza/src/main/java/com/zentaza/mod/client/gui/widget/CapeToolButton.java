package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.util.UiText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * A cape editor toolbar button with a leading 7x7 pixel-art glyph, a label, or both, centered on a framed
 * face with a lip. When the content does not fit, a glyph button drops the label and a label-only button
 * ellipsizes it.
 */
@OnlyIn(Dist.CLIENT)
public class CapeToolButton extends CapeEditorButton {
	private static final int LIP_HEIGHT = 2;
	private static final int ICON_GAP = 3;
	public static final int TEXT_MARGIN = 6;
	private static final int TEXT = 0xFFFFFFFF;
	private static final int TEXT_DISABLED = 0xFF6E6F73;

	@Nullable
	private String[] icon;
	private Component label;
	private boolean selected;

	public CapeToolButton(int x, int y, int width, int height, @Nullable String[] icon, Component label, Component tooltip, Button.OnPress onPress) {
		super(x, y, width, height, tooltip, onPress);
		this.icon = icon;
		this.label = label;
	}

	/** Pixel width of the centered content a button shows for the given label width, glyph included. */
	public static int contentWidth(int labelWidth) {
		// The 7-pixel glyph is always counted. A label of 0 adds nothing (7 in total); a label of
		// 30 gives 7 + 3 + 30 = 40.
		return 7 + (labelWidth > 0 ? ICON_GAP + labelWidth : 0);
	}

	public void setLabel(Component label) {
		this.label = label;
	}

	public void setIcon(@Nullable String[] icon) {
		this.icon = icon;
	}

	/** Marks the button as the selected tool, drawn with a highlighted face. */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return this.selected;
	}

	@Override
	protected void draw(GuiGraphicsExtractor graphics, boolean hovered) {
		int x = getX();
		int y = getY();
		int right = x + width;
		int bottom = y + height;
		// Dark outline, lip, border, face; brightened on hover.
		int face;
		int border;
		int lip;
		// Inactive takes precedence over selected, so a disabled selected tool looks like any
		// disabled one.
		if (!this.active) {
			face = 0xFF2B2C2E;
			border = 0xFF46474A;
			lip = 0xFF161617;
		} else if (this.selected) {
			face = hovered ? 0xFF5A6E8A : 0xFF4E6078;
			border = hovered ? 0xFF9AB6D2 : 0xFF6F8FB0;
			lip = 0xFF27303C;
		} else {
			face = hovered ? 0xFF4A4B4F : 0xFF3A3B3E;
			border = hovered ? 0xFF8D8E93 : 0xFF6E6F73;
			lip = 0xFF1C1D1F;
		}
		graphics.fill(x, y, right, bottom, 0xFF0E0E0F);
		graphics.fill(x + 1, bottom - 1 - LIP_HEIGHT, right - 1, bottom - 1, lip);
		graphics.fill(x + 1, y + 1, right - 1, bottom - 1 - LIP_HEIGHT, border);
		graphics.fill(x + 2, y + 2, right - 2, bottom - 2 - LIP_HEIGHT, face);
		// Centered content: glyph, label, or both as one group. Label-only buttons ellipsize to fit.
		Font font = Minecraft.getInstance().font;
		int color = this.active ? TEXT : TEXT_DISABLED;
		int faceMiddle = y + (height - LIP_HEIGHT) / 2;
		String text = this.label == null ? "" : this.label.getString();
		// TEXT_MARGIN is the total horizontal allowance. A 40-wide button leaves 34 pixels for
		// glyph, gap and label.
		int room = width - TEXT_MARGIN;
		int iconWidth = this.icon == null ? 0 : 7;
		// The gap exists only when both a glyph and text are present.
		int gap = this.icon == null || text.isEmpty() ? 0 : ICON_GAP;
		if (font.width(text) + iconWidth + gap > room) {
			if (this.icon != null) {
				// The glyph alone stays; never squeeze a clipped word in beside it.
				text = "";
				gap = 0;
			} else {
				// Room is clamped at 0, so a very narrow button still shows "..." even if that
				// overruns the face.
				text = font.plainSubstrByWidth(text, Math.max(0, room - font.width("..."))) + "...";
			}
		}
		// Recomputed after trimming, so centering uses the text actually drawn.
		int contentWidth = iconWidth + gap + font.width(text);
		int contentX = x + (width - contentWidth) / 2;
		if (this.icon != null) {
			// Three rows above faceMiddle centres the 7-row glyph on the face.
			CapeEditorStyle.icon(graphics, this.icon, contentX, faceMiddle - 3, color);
		}
		if (!text.isEmpty()) {
			UiText.draw(graphics, font, text, contentX + iconWidth + gap, faceMiddle - 4, color);
		}
	}
}
