package com.zentaza.mod.client.gui.widget;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// A chunky button drawn from plain fills: a dark outline encloses a bordered
// face resting on a lip; while held down the face sinks onto the lip.
// The label is drawn in the pixel font at whole screen-pixel scales.
@OnlyIn(Dist.CLIENT)
public class ConfirmButton extends Button {
    private static final int OUTLINE           = 0xFF0E0E0F;
    private static final int FACE      = 0xFF3A3B3E;
    private static final int FACE_HOVER = 0xFF4A4B4F;

    // DISABLED FACE: darker than the enabled face so a disabled button is
    // plainly distinguishable from an enabled one.
    private static final int FACE_DISABLED = 0xFF2B2C2E;

    // DISABLED BORDER: a muted step above the disabled face so the border line
    // stays visible without looking alive.
    private static final int BORDER_DISABLED = 0xFF46474A;

    private static final int BORDER            = 0xFF6E6F73;
    private static final int BORDER_HOVER = 0xFF8D8E93;
    private static final int BORDER_SELECTED = 0xFFC6C7CC;

    private static final int LIP = 0xFF1C1D1F;
    private static final int LIP_DISABLED = 0xFF161617;

    private static final int DANGER_FACE = 0xFFB83030;
    private static final int DANGER_FACE_HOVER = 0xFFD84040;
    private static final int DANGER_BORDER = 0xFFE06060;
    private static final int DANGER_BORDER_HOVER = 0xFFFF9090;
    private static final int DANGER_LIP = 0xFF5A1414;

    private static final int LIP_HEIGHT = 3;
    private static final int MAX_LABEL_SCALE = 3;
    private static final int LABEL_MARGIN = 16;
    private static final float ROOM_PER_CAPITALS = 1.6f;
    /**
     * Equals the rows renderFaceContents leaves out at the default 3-pixel lip: outline 2 + lip 3
     * + border 2 = 7. This keeps fittingWidth and heightForLabel in step with how the button
     * draws. Changing LIP_HEIGHT or MAX_LABEL_SCALE breaks that match.
     */
    private static final int FRAME_HEIGHT = 2 * MAX_LABEL_SCALE + 1;
    private static final int CAPITALS_HEIGHT = 10;
    private static final float CAPITALS_MIDDLE = 2.0f;

    private static final FontDescription FONT =
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("zentaza", "confirm"));

    private boolean selected;
    private boolean danger;
    private float labelScale = 1f;

    public ConfirmButton(int x, int y, int width, int height,
                         Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    public void setSelected(boolean selected) { this.selected = selected; }

    protected int lipHeight() { return LIP_HEIGHT; }

    public void setDanger(boolean danger) { this.danger = danger; }

    public boolean isDanger() { return danger; }

    public void setLabelScale(float labelScale) {
        this.labelScale = labelScale;
    }

    // Label size in screen pixels per font pixel: at least one GUI pixel, at
    // most MAX_LABEL_SCALE GUI pixels, otherwise as much as the room allows.
    private static int labelPixels(int chromeHeight, double guiScale) {
        // Rounding keeps the smallest size a whole number of screen pixels. At GUI scale 2 with 13
        // rows of room, fitting is floor(13 * 2 / 16) = 1, and it is raised to 2.
        int smallest = (int) Math.round(guiScale);
        // The 1e-4 stops an exact ratio such as 24 * 2 / 16 = 3 from flooring to 2 through
        // rounding error.
        int fitting = (int) Math.floor((double) chromeHeight * guiScale / LABEL_MARGIN + 1e-4);
        return Math.max(smallest, Math.min(MAX_LABEL_SCALE * smallest, fitting));
    }

    /**
     * Clamped to 1 so the smallest label size never rounds to zero screen pixels.
     */
    private static double guiScale() {
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        return Math.max(1.0, guiScale);
    }

    /**
     * Uses the same chrome allowance as the draw path, so the width matches what a button of this
     * height renders. At scale 2 and height 20 the label is drawn at one GUI pixel per font pixel.
     */
    public static int fittingWidth(Font font, Component message, int height) {
        double guiScale = guiScale();
        int labelPixels = labelPixels(height - FRAME_HEIGHT, guiScale);
        // Width of the label at the size a button of this height draws it, plus margin.
        return (int) Math.ceil(font.width(labelText(message)) * labelPixels / guiScale) + LABEL_MARGIN;
    }

    /**
     * Inverse of labelPixels. The room per label pixel is LABEL_MARGIN, so a button this tall
     * draws the label at the requested size. At scale 2 with 1.5 requested, the label is 3 screen
     * pixels, room is 24 and height is 31, and labelPixels(24, 2) gives 3 back.
     */
    public static int heightForLabel(float guiPixelsPerFontPixel) {
        double guiScale = guiScale();
        int labelPixels = Math.max((int) Math.round(guiScale), (int) Math.round(guiScale * guiPixelsPerFontPixel));
        int room = (int) Math.ceil(LABEL_MARGIN * labelPixels / guiScale - 1e-4);
        return room + FRAME_HEIGHT;
    }

    // Pixel font helpers for callers drawing their own labels.
    public static Component pixelText(Component text) { return labelText(text); }
    public static float pixelCapitalsMiddle() { return CAPITALS_MIDDLE; }

    /**
     * Locale.ROOT keeps the case mapping independent of the player's locale. The message is
     * flattened to plain text, so its own colours and styles are dropped.
     */
    private static Component labelText(Component message) {
        // The pixel font label is always drawn in capitals.
        return Component.literal(message.getString().toUpperCase(Locale.ROOT))
                .withStyle(style -> style.withFont(FONT));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = getX(), top = getY();
        int right = left + width, bottom = top + height;
        // A disabled button never shows hover or press.
        boolean hovered = active && isHovered();
        boolean pressed = hovered && isLeftMouseDown();
        int lip = lipHeight();
        int push = pressed ? lip : 0; // the click pushes it down to meet the lip

        guiGraphics.fill(left, top, right, bottom, OUTLINE);
        int innerLeft = left + 1, innerRight = right - 1;
        int innerBottom = bottom - 1;
        // When pressed, the face moves down by the lip and its bottom reaches innerBottom,
        // covering the lip strip, which is then not drawn.
        int faceTop = top + 1 + push, faceBottom = innerBottom - lip + push;
        if (!pressed) {
            int lipColor = !active ? LIP_DISABLED : danger ? DANGER_LIP : LIP;
            guiGraphics.fill(innerLeft, faceBottom, innerRight, innerBottom, lipColor);
        }
        // Disabled outranks danger, and a danger button ignores selected.
        int face, border;
        if (!active) {
            face = FACE_DISABLED; border = BORDER_DISABLED;
        } else if (danger) {
            face = hovered ? DANGER_FACE_HOVER : DANGER_FACE;
            border = hovered ? DANGER_BORDER_HOVER : DANGER_BORDER;
        } else {
            face = hovered ? FACE_HOVER : FACE;
            // A selected border outranks the hover border.
            border = selected ? BORDER_SELECTED : hovered ? BORDER_HOVER : BORDER;
        }
        // The border colour fills the whole face, then the face colour is inset one pixel, leaving
        // a one-pixel border ring.
        guiGraphics.fill(innerLeft, faceTop, innerRight, faceBottom, border);
        guiGraphics.fill(innerLeft + 1, faceTop + 1, innerRight - 1, faceBottom - 1, face);
        renderFaceContents(guiGraphics, faceTop, faceBottom);
    }

    // Centered label in the pixel font, sized by whole multiples of a screen
    // pixel while it fits and squeezed to the available width otherwise.
    // Subclasses override this to draw other face contents.
    protected void renderFaceContents(GuiGraphicsExtractor guiGraphics, int faceTop, int faceBottom) {
        Minecraft minecraft = Minecraft.getInstance();
        Component label = labelText(getMessage());
        // At least 1 so an empty label cannot make the width squeeze below divide by zero.
        int textWidth = Math.max(1, minecraft.font.width(label));

        int faceHeight = faceBottom - faceTop;
        int maxTextWidth = width - LABEL_MARGIN;
        double guiScale = guiScale();
        int preferred = (int) Math.round(guiScale);
        // Subtracting 2 drops the face's border rows, which matches FRAME_HEIGHT at the default
        // lip.
        int maxScale = labelPixels(faceHeight - 2, guiScale);
        int minScale = preferred;
        // A labelScale below 1 shrinks the largest size, and minScale is capped so it never
        // exceeds maxScale. Example: 6 at 0.5 gives 3, and with preferred 2 the floor stays 2.
        if (labelScale < 1f) {
            maxScale = Math.max(1, Math.round(maxScale * labelScale));
            minScale = Math.min(preferred, maxScale);
        }
        // Steps down one screen pixel at a time until the label fits or reaches minScale.
        int scale = maxScale;
        while (scale > minScale && textWidth * scale / guiScale > maxTextWidth) scale--;

        float buttonScale = (float) (scale / guiScale);
        // Still too wide at the smallest whole size, so the label is squeezed fractionally to
        // exactly the available width.
        if (textWidth * buttonScale > maxTextWidth) {
            buttonScale = maxTextWidth / (float) textWidth;
        }
        // Integer screen positions keep the crisp scale from shimmering too.
        float textLeft = Math.round(getX() + (width - textWidth * buttonScale) / 2f);
        // Puts the capitals' middle, CAPITALS_MIDDLE font pixels below the glyph top, on the
        // face's middle row.
        float textTop = Math.round(faceTop + faceHeight / 2f - CAPITALS_MIDDLE * buttonScale);
        int color = active ? 0xFFFFFFFF : 0xFFA8A8A8;
        // Push and pop must stay paired so this scale does not leak into later drawing.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(textLeft, textTop);
        guiGraphics.pose().scale(buttonScale, buttonScale);
        guiGraphics.text(minecraft.font, label, 0, 0, color, true);
        guiGraphics.pose().popMatrix();
    }

    /**
     * Reads the live left-button state, not the click event, so the pressed look follows the held
     * mouse.
     */
    private static boolean isLeftMouseDown() {
        return Minecraft.getInstance().mouseHandler.isLeftPressed();
    }

    // Only mouse button 1 activates this button.
    @Override
    protected boolean isValidClickButton(MouseButtonInfo mouseButtonEvent) {
        return mouseButtonEvent.button() == 1;
    }
}
