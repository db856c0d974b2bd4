// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton (older, decompiled
// names): a widget that does its onPress when clicked; drawing does nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        m_5691_();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** updateWidgetNarration, which the older game leaves to each button */
    protected abstract void m_168797_(NarrationElementOutput output);

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        m_168797_(output);
    }
}
