/*
 * Shows a right-click menu for one cape entry. Each time it opens, it rebuilds its item list from
 * the entry's flags, sizes itself to the widest label and flips to stay on screen. It draws above
 * earlier layers and passes the chosen item to the Actions callbacks. Call open before relying on
 * drawing or clicks: rendering and narration return early, and click ignores input, while no
 * target is set. The favorite and onElytra flags captured at open pick the labels and the elytra
 * icon until the next open.
 */
package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.client.gui.widget.CapeEditorStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Right-click context menu for a cape tile: favourite, wear on elytra, edit and delete.
 */
@OnlyIn(Dist.CLIENT)
class CapeContextMenu extends AbstractWidget {

    /**
     * Each row is 13 px tall, and the frame adds 2 px above and below, so three items give a
     * height of 3 * 13 + 4 = 43.
     */
    private static final int ITEM_HEIGHT = 13;
    private static final int TEXT_LEFT = 14;
    private static final int OUTLINE = 0xFF0E0E0F, BORDER = 0xFF6E6F73, FACE = 0xFF3A3B3E;
    private static final int FACE_HOVER = 0xFF4A4B4F;
    private static final int TEXT = 0xFFE6E6E6, DANGER_TEXT = 0xFFFF9090, DANGER_FACE = 0xFFC03030;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Seven rows of seven characters each, passed to CapeEditorStyle.icon; the star and link masks
     * are package-visible for other classes.
     */
    static final String[] ICON_STAR = { "...#...", "..###..", "#######", ".#####.", "..###..", ".##.##.", "##...##" };
    private static final String[] ICON_PEN = { ".....##", "....###", "...###.", "..###..", ".###...", "###....", "##....." };
    private static final String[] ICON_TRASH = { "..###..", "#######", ".#.#.#.", ".#.#.#.", ".#.#.#.", ".#.#.#.", ".#####." };
    static final String[] ICON_LINK = { ".##....", "#..#...", "#..#...", ".####..", "...#..#", "...#..#", "....##." };
    static final int ELYTRA_TEXT = 0xFFD9B8FF;

    interface Actions {
        void toggleFavorite(CapeEntry entry);

        void edit(CapeEntry entry);

        void delete(CapeEntry entry);

        void toggleElytra(CapeEntry entry);
    }

    private enum Item { FAVORITE, ELYTRA, EDIT, DELETE }

    private final Minecraft mc = Minecraft.getInstance();
    private final List<Item> items = new ArrayList<>();
    /**
     * Null while closed; isOpen, rendering and narration all test it.
     */
    @Nullable
    private CapeEntry target;
    private boolean favorite;
    private boolean onElytra;
    private final Actions actions;

    CapeContextMenu(Actions actions) {
        super(0, 0, 0, 0, Component.empty());
        this.actions = actions;
        visible = false;
    }

    boolean isOpen() {
        return visible && target != null;
    }

    /**
     * entry must be non-null because its flags are read directly. Favourite is always the first
     * item, elytra is added only when uncoveredSelf is set, and edit and delete are added only for
     * local entries that are not known. Edit also needs isEditable.
     */
    void open(CapeEntry entry, boolean favorite, boolean uncoveredSelf, boolean onElytra,
            int mouseX, int mouseY, int screenW, int screenH) {
        target = entry;
        this.favorite = favorite;
        this.onElytra = onElytra;
        items.clear();
        items.add(Item.FAVORITE);
        if (uncoveredSelf) {
            items.add(Item.ELYTRA);
        }
        if (entry.isLocal() && !entry.isKnown()) {
            if (entry.isEditable()) {
                items.add(Item.EDIT);
            }
            items.add(Item.DELETE);
        }
        int textW = 0;
        for (Item item : items) {
            textW = Math.max(textW, mc.font.width(label(item)));
        }
        // The unfavorite label is measured even when favorite is false, so the width never depends
        // on which favourite label is showing.
        textW = Math.max(textW, mc.font.width(Component.translatable("zentaza.context.unfavorite")));
        // With the widest text at 60 px, the width is 14 + 60 + 6 = 80, leaving the first 14 px
        // for the icon.
        width = TEXT_LEFT + textW + 6;
        height = items.size() * ITEM_HEIGHT + 4;
        // The menu opens left of or above the pointer when it plus a 2 px margin would pass the
        // screen edge. For example, with mouseX 300, width 80 and screenW 350, 382 > 350 gives x =
        // 220.
        int x = mouseX + width + 2 > screenW ? mouseX - width : mouseX;
        int y = mouseY + height + 2 > screenH ? mouseY - height : mouseY;
        // Clamping to 2 keeps a flipped menu from leaving the top-left edge, although a menu
        // taller than the screen can still overflow the bottom.
        setX(Math.max(2, x));
        setY(Math.max(2, y));
        visible = true;
    }

    void close() {
        visible = false;
        target = null;
    }

    private Component label(Item item) {
        return Component.translatable(switch (item) {
            case FAVORITE -> favorite ? "zentaza.context.unfavorite" : "zentaza.context.favorite";
            case ELYTRA -> onElytra ? "zentaza.context.elytra_same_as_cape"
                    : "zentaza.context.wear_on_elytra";
            case EDIT -> "zentaza.context.edit_cape";
            case DELETE -> "zentaza.context.delete";
        });
    }

    private String[] icon(Item item) {
        return switch (item) {
            case FAVORITE -> ICON_STAR;
            case ELYTRA -> onElytra ? ICON_LINK : CapeEditorStyle.ICON_WINGS;
            case EDIT -> ICON_PEN;
            case DELETE -> ICON_TRASH;
        };
    }

    /** Draws the menu on a new stratum, above everything drawn before. */
    void drawOnTop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Starting a new stratum before drawing is what places the menu over tiles drawn earlier
        // in the same frame.
        g.nextStratum();
        extractWidgetRenderState(g, mouseX, mouseY, 0F);
    }

    /** Index of the item under the point, or -1. */
    private int itemAt(double mouseX, double mouseY) {
        // The 2 px frame on the sides and top counts as no item. The bottom needs no check because
        // a point there divides to items.size(), which the next line rejects.
        if (mouseX < getX() + 2 || mouseX >= getX() + width - 2 || mouseY < getY() + 2) return -1;
        // For a point 30 px below the top: (30 - 2) / 13 = 2, the third item.
        int i = (int) ((mouseY - getY() - 2D) / ITEM_HEIGHT);
        return i < items.size() ? i : -1;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (target == null) return;
        int x = getX();
        int y = getY();
        g.fill(x, y, x + width, y + height, OUTLINE);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, BORDER);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, FACE);
        // The hovered row gets its own fill before its icon and text are drawn on top.
        int hovered = itemAt(mouseX, mouseY);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            int iy = y + 2 + i * ITEM_HEIGHT;
            boolean danger = item == Item.DELETE;
            boolean hover = i == hovered;
            if (hover) {
                g.fill(x + 2, iy, x + width - 2, iy + ITEM_HEIGHT,
                        danger ? DANGER_FACE : FACE_HOVER);
            }
            // Delete is red, the elytra item has its own tint; both turn white on hover
            int color = danger ? (hover ? WHITE : DANGER_TEXT)
                    : item == Item.ELYTRA ? (hover ? WHITE : ELYTRA_TEXT) : TEXT;
            CapeEditorStyle.icon(g, icon(item), x + 4, iy + 3, color);
            UiText.draw(g, mc.font, label(item), x + TEXT_LEFT, iy + 3, color);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        return click(GuiCompat.mouseX(click), GuiCompat.mouseY(click), GuiCompat.mouseButton(click));
    }

    /**
     * Handles a click while the menu is open.
     *
     * @return whether the click was consumed
     */
    boolean click(double mouseX, double mouseY, int buttonID) {
        if (!isOpen()) return false;
        // A click outside closes the menu but is consumed only when it is a right-click (button
        // 1), so other buttons fall through to the widgets underneath.
        boolean inside = mouseX >= getX() && mouseX < getX() + width
                && mouseY >= getY() && mouseY < getY() + height;
        if (!inside) {
            close();
            return buttonID == 1;
        }
        int index = itemAt(mouseX, mouseY);
        // Clicks on the frame or with any button other than right are swallowed and leave the menu
        // open.
        if (index < 0 || buttonID != 1) return true;
        // The entry is saved first because close sets target to null.
        CapeEntry entry = target;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
        // Closing before the callback runs means a callback that calls open again leaves the menu
        // open.
        close();
        switch (items.get(index)) {
            case FAVORITE -> actions.toggleFavorite(entry);
            case ELYTRA -> actions.toggleElytra(entry);
            case EDIT -> actions.edit(entry);
            case DELETE -> actions.delete(entry);
        }
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        if (target != null) {
            // Only the entry's name is narrated, not the item labels.
            narration.add(NarratedElementType.TITLE, Component.literal(target.getFriendlyName()));
        }
    }
}
