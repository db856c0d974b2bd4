/*
 * Draws a centered 300 by 100 panel with a title, a message and two buttons over the previous
 * screen, which stays visible behind a blur and a dark tint. Layout is worked out in the widget
 * setup method and repeated in the render method from the same width and height, so panel and
 * buttons line up. Every answer, including closing, goes through the callback, and the blur is
 * cleaned up when the screen is removed.
 */
package com.zentaza.mod.features.gui.client;

import com.zentaza.mod.features.gui.client.effect.BlurHandler;
import com.zentaza.mod.features.gui.client.widget.ButtonFactory;
import com.zentaza.mod.features.gui.client.widget.DangerButton;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Asks before something is deleted. The callback gets true for Delete and false for Cancel or
 * Escape; it decides which screen opens next.
 */
public class DeletionConfirmScreen extends Screen {
    private final Screen parent;
    private final Component message;
    private final Consumer<Boolean> callback;
    private final boolean dangerous;

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 100;
    private static final int PANEL_BG = 0xB0000000;
    private static final int MESSAGE_COLOR = 0xAAAAAA;

    /**
     * @param dangerous true draws the Delete button red, for deletions that cannot be undone.
     */
    public DeletionConfirmScreen(Screen parent, Component title, Component message, Consumer<Boolean> callback, boolean dangerous) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.callback = callback;
        this.dangerous = dangerous;
    }

    @Override
    protected void m_7856_() {
        // With a width of 854, panelX is (854 - 300) / 2 = 277; buttons sit 30 px above the panel
        // bottom, leaving 10 px below them.
        int panelX = (this.f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (this.f_96544_ - PANEL_HEIGHT) / 2;
        int buttonY = panelY + PANEL_HEIGHT - 30;
        Component deleteText = Component.m_237113_("Delete");
        Button.OnPress confirm = button -> callback.accept(true);
        // Either button kind gets the same position, size and handler; only its look changes.
        this.m_142416_(dangerous
                ? new DangerButton(panelX + 20, buttonY, 120, 20, deleteText, confirm)
                : ButtonFactory.createPrimary(panelX + 20, buttonY, 120, 20, deleteText, confirm));
        // PANEL_WIDTH - 140 puts this 120 px button 20 px from the right edge, mirroring Delete on
        // the left.
        this.m_142416_(ButtonFactory.createStyled(panelX + PANEL_WIDTH - 140, buttonY, 120, 20,
                Component.m_237115_("gui.cancel"), button -> callback.accept(false)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (this.parent != null) {
            // The parent is drawn with the mouse off-screen, so none of its widgets look hovered.
            this.parent.m_88315_(graphics, -1, -1, partialTicks);
        }
        graphics.m_280262_();
        BlurHandler.renderBlur();
        // A partly transparent black fill over the whole screen darkens the blurred parent.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x60000000);

        int panelX = (this.f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (this.f_96544_ - PANEL_HEIGHT) / 2;
        graphics.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, PANEL_BG);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 10, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, this.message, this.f_96543_ / 2, panelY + 30, MESSAGE_COLOR);
        // Widgets are drawn last, so the buttons appear on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void m_7379_() {
        // Super is not called, so what follows a close is left to the callback.
        callback.accept(false);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        BlurHandler.cleanup();
    }
}
