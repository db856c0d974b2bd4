// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a client screen (members added as callers need them).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen implements net.minecraft.client.gui.components.events.GuiEventListener {
    // GUI: the screen's widgets in the order they were added (also the order clicks try them),
    // the focused one, and the input routing the game does for an open screen.
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the game when the screen is shown or resized: the widgets are built anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        focused = null;
        init();
        // As Architectury's hook does: listeners may add widgets to the screen just built.
        dev.architectury.event.events.client.ClientGuiEvent.INIT_POST.invoker().init(this,
                new dev.architectury.hooks.client.screen.ScreenAccess() {
                    public Screen getScreen() { return Screen.this; }

                    public <T extends AbstractWidget> T addRenderableWidget(T widget) { return Screen.this.addRenderableWidget(widget); }
                });
    }

    /** Files dropped on the window while this screen is open. */
    public void onFilesDrop(List<java.nio.file.Path> paths) {
    }

    protected void init() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /** The widgets, in the order they were added (for a dump: place, size and text of each). */
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    public AbstractWidget getFocused() {
        return focused;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    /**
     * Stand-in only: what mods' mixins inject into extractRenderStateWithTooltipAndSubtitles (set by
     * the test weave): at its head, after the screen drew itself, and at its return.
     */
    public interface RenderHook {
        void run(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
    }

    public static volatile RenderHook renderHead = (screen, graphics, mouseX, mouseY, partialTick) -> { };
    public static volatile RenderHook renderDrawn = (screen, graphics, mouseX, mouseY, partialTick) -> { };
    public static volatile RenderHook renderReturn = (screen, graphics, mouseX, mouseY, partialTick) -> { };

    /** The frame draws the open screen through this: the screen itself (tooltips and subtitles are not kept here). */
    public final void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHead.run(this, graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        renderDrawn.run(this, graphics, mouseX, mouseY, partialTick);
        renderReturn.run(this, graphics, mouseX, mouseY, partialTick);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(children)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBlurredBackground(graphics);
    }

    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }

    /** The first widget that takes the click gets the focus; a primary-button click starts a drag. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 1) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 1 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(event);
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 1 && focused.mouseDragged(event, dragX, dragY);
    }

    /** Goes to the widget under the pointer. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY)) return child.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        return false;
    }

    /** Escape (41) closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    // The older, decompiled names (old Forge classes): their own fields and widget list, set up by
    // m_6575_ (init) when the old setScreen shows the screen.

    /** title */
    protected Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;
    private final List<net.minecraft.client.gui.components.events.GuiEventListener> oldChildren = new ArrayList<>();

    /** init(Minecraft, width, height): the widgets are built anew */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96539_ = title;
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** rebuildWidgets */
    protected void m_232761_() {
        m_169413_();
        m_7856_();
    }

    /** resize */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    /** addRenderableWidget */
    protected <T extends net.minecraft.client.gui.components.events.GuiEventListener> T m_142416_(T widget) {
        oldChildren.add(widget);
        return widget;
    }

    /** clearWidgets */
    protected void m_169413_() {
        oldChildren.clear();
    }

    /** render */
    public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** renderBackground */
    public void m_280273_(net.minecraft.client.gui.GuiGraphics graphics) {
    }

    /** tick */
    public void m_86600_() {
    }

    /** removed */
    public void m_7861_() {
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** onFilesDrop */
    public void m_7400_(List<java.nio.file.Path> paths) {
    }
}
