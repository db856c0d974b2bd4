// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSelectionList (older,
// decompiled names): a scrolling list of entries, one of them selected.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(0, y0, width, y1 - y0, Component.empty());
        this.itemHeight = itemHeight;
    }

    /** children */
    public List<E> m_6702_() {
        return children;
    }

    /** addEntry: the index the entry got */
    protected int m_7085_(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    /** clearEntries */
    protected void m_93516_() {
        children.clear();
        selected = null;
    }

    /** getSelected */
    public E m_93511_() {
        return selected;
    }

    /** setSelected */
    public void m_6987_(E entry) {
        this.selected = entry;
    }

    /** getScrollAmount */
    public double m_93517_() {
        return scrollAmount;
    }

    /** setScrollAmount: kept within the list's scrollable height */
    public void m_93410_(double amount) {
        // Unlike the game's list, which also counts a header and keeps a 4-pixel margin, the limit
        // is rows times itemHeight minus the height: 10 rows of 20 in a 120-high list stop at 80,
        // not 84.
        double max = Math.max(0, children.size() * itemHeight - getHeight());
        this.scrollAmount = Math.max(0, Math.min(amount, max));
    }

    /** ensureVisible: scrolls just enough to show the entry */
    protected void m_93494_(E entry) {
        // Scrolls flush to the entry, where the game's list keeps about one row of margin.
        int top = children.indexOf(entry) * itemHeight;
        if (top < scrollAmount) m_93410_(top);
        else if (top + itemHeight > scrollAmount + getHeight()) m_93410_(top + itemHeight - getHeight());
    }

    /** setRenderBackground */
    public void m_93488_(boolean renderBackground) {
    }

    /** setRenderTopAndBottom */
    public void m_93496_(boolean renderTopAndBottom) {
    }

    /** setLeftPos */
    public void m_93507_(int left) {
        setX(left);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /** render */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);
    }
}
