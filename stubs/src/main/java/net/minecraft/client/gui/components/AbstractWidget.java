// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a widget's place,
// size, text, state and the mouse handling the game gives it; drawing goes to the subclass.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget implements net.minecraft.client.gui.components.events.GuiEventListener {
    private int x;
    private int y;
    public int width;
    public int height;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private boolean focused;
    private Component message;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public Tooltip getTooltip() { return tooltip; }

    /**
     * Only stored: no tooltip is ever shown here, whereas the game shows it while the widget is
     * hovered or focused.
     */
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isHovered() { return isHovered; }

    public boolean isHoveredOrFocused() { return isHovered || focused; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isActive() { return visible && active; }

    /** Draws the widget; the pointer's place decides whether it is hovered. */
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && active && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Mouse button 1 (the primary button) by default. */
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        return buttonInfo.button() == 1;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || !isValidClickButton(event.buttonInfo()) || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        playDownSound();
        onClick(event, doubleClick);
        return true;
    }

    /**
     * Always false with no release callback, whereas the game's widget reports a release of a
     * valid button as handled.
     */
    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    /**
     * Never handles a drag either; the game's widget passes drags of a valid button to its drag
     * callback and returns true.
     */
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    protected void playDownSound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
    }

    // The older, decompiled names (old Forge classes). Their fields are kept apart from the state
    // above; the getters and setters use that state.

    /** WIDGETS_LOCATION */
    protected static final net.minecraft.resources.ResourceLocation f_93617_ =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/widgets.png");
    /** width */
    public int f_93618_;
    /** height */
    public int f_93619_;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    /** alpha */
    protected float f_93625_ = 1.0F;

    /** getX */
    public int m_252754_() { return getX(); }

    /** getY */
    public int m_252907_() { return getY(); }

    /** setX */
    public void m_252865_(int x) { setX(x); }

    /** setY */
    public void m_253211_(int y) { setY(y); }

    /** getWidth */
    public int m_5711_() { return getWidth(); }

    /** getHeight */
    public int m_93694_() { return getHeight(); }

    /** setWidth */
    public void m_93674_(int width) {
        this.width = width;
        this.f_93618_ = width;
    }

    /** getMessage */
    public Component m_6035_() { return getMessage(); }

    /** setMessage */
    public void m_93666_(Component message) { setMessage(message); }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) { setTooltip(tooltip); }

    /** isHovered */
    public boolean m_274382_() { return isHovered(); }

    /** renderWidget */
    protected void m_87963_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** isValidClickButton: the left button (0) */
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** defaultButtonNarrationText: the widget's text as its title */
    protected void m_168802_(NarrationElementOutput output) {
        // Adds only the bare message; the game's method wraps it as a button narration and, for an
        // active widget, adds a usage hint.
        output.add(NarratedElementType.TITLE, getMessage());
    }

    /** onClick */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** onRelease */
    public void m_7691_(double mouseX, double mouseY) {
    }
}
