// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field with
// a cursor, a length limit, a grey suggestion and a responder told of every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    // Key numbering of the game's input (see KeyEvent): Backspace, Delete, Right, Left, Home, End.
    private static final int BACKSPACE = 42, DELETE = 76, RIGHT = 79, LEFT = 80, HOME = 74, END = 77;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private String suggestion;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }

    public String getSuggestion() { return suggestion; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    /** Puts the text in at the cursor, cut to the length limit. */
    public void insertText(String text) {
        // This stub has no text selection. Minecraft's EditBox replaces the selected text and
        // strips characters that are not allowed before fitting the rest.
        String room = text.length() > maxLength - value.length() ? text.substring(0, Math.max(0, maxLength - value.length())) : text;
        value = value.substring(0, cursor) + room + value.substring(cursor);
        cursor += room.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused() || Character.isISOControl(event.codepoint())) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only six keys are handled here. Minecraft's EditBox also handles selection, clipboard
        // keys and moving by word.
        if (!isActive() || !isFocused()) return false;
        switch (event.key()) {
            case BACKSPACE -> { if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; changed(); } }
            case DELETE -> { if (cursor < value.length()) { value = value.substring(0, cursor) + value.substring(cursor + 1); changed(); } }
            case LEFT -> cursor = Math.max(0, cursor - 1);
            case RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case HOME -> cursor = 0;
            case END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The cursor is measured from the widget's left edge alone. Minecraft's EditBox also
        // allows for the scrolled-off text and the border inset.
        cursor = Math.min(value.length(), font.plainSubstrByWidth(value, (int) event.x() - getX()).length());
    }

    @Override
    protected void playDownSound() {
    }

    /**
     * This draws nothing, whereas Minecraft's EditBox draws its border, text, cursor and
     * suggestion.
     */
    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(value));
    }

    // The older, decompiled names (old Forge classes).

    /** getValue */
    public String m_94155_() { return getValue(); }

    /** setValue */
    public void m_94144_(String text) { setValue(text); }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) { setResponder(responder); }

    /** setEditable: the stand-in's box is always editable */
    public void m_94186_(boolean editable) { }
}
