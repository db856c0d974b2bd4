package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.common.data.AssetMetadata;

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
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The small hand-drawn popup menu opened for a skin entry.
 *
 * <p>
 * Its rows depend on the model it was opened for, not just a fixed list:
 * <ul>
 * <li>The favorite toggle and rename rows are always available.</li>
 * <li>Cape actions only appear for models that are not CPM models; the "remove cape" row only when
 * a cape is currently assigned.</li>
 * <li>The delete row needs a second click to confirm: the first moves the row into an "armed" state
 * rather than immediately calling the delete action.</li>
 * </ul>
 *
 * <p>
 * It handles the outside-click-to-close case itself: a click outside the menu closes it.
 */
@OnlyIn(Dist.CLIENT)
public class SkinContextMenu extends AbstractWidget
{
    /**
     * E2E runs disable the open/close animation so scripted captures are pixel-stable.
     */
    private static final boolean ANIMATED = !Boolean.getBoolean("zentaza.e2e.enabled");

    /** The actions the menu can ask its owner to perform. */
    public interface Actions
    {
        void toggleFavorite(AssetMetadata metadata);

        void rename(AssetMetadata metadata);

        void assignCape(AssetMetadata metadata);

        void removeCape(AssetMetadata metadata);

        void delete(AssetMetadata metadata);
    }

    /**
     * Layout, drawing and hit-testing all use this row height, so changing it moves all three
     * together.
     */
    private static final int ITEM_HEIGHT = 13;
    /**
     * Leaves room for the 7-wide icon drawn at x + 4.
     */
    private static final int TEXT_LEFT = 14;

    /** Open animation length: a short scale-up with a little overshoot. */
    private static final int OPEN_MILLIS = 120;

    /** Close animation length: a shrink-out that the menu waits for before really closing. */
    private static final int CLOSE_MILLIS = 100;

    private static final int OUTLINE = 0xFF0E0E0F;
    private static final int BORDER = 0xFF6E6F73;
    private static final int FACE = 0xFF3A3B3E;
    private static final int FACE_HOVER = 0xFF4A4B4F;
    private static final int TEXT = 0xFFE6E6E6;
    private static final int DANGER_TEXT = 0xFFFF9090;
    private static final int DANGER_FACE = 0xFFC03030;
    private static final int DANGER_FACE_ARMED = 0xFF9A2424;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Each icon is seven strings of seven characters.
     */
    private static final String[] ICON_STAR = {"...#...", "..###..", "#######",
                                               ".#####.", "..###..", ".##.##.", "##...##"};
    private static final String[] ICON_PEN = {".....##", "....###", "...###.", "..###..",
                                              ".###...", "###....", "##....."};
    private static final String[] ICON_TRASH = {"..###..", "#######", ".#.#.#.", ".#.#.#.",
                                                ".#.#.#.", ".#.#.#.", ".#####."};
    /** A small cape icon. */
    private static final String[] ICON_CAPE = {".#####.", "#######", "#######", "#######",
                                               "#######", "#######", "#.#.#.#"};
    /** An X: "remove the cape". */
    private static final String[] ICON_NO_CAPE = {"##...##", ".##.##.", "..###..", "..###..",
                                                  ".##.##.", "##...##", "......."};

    private final Actions actions;
    private final Minecraft mc = Minecraft.getInstance();

    private final List<Item> items = new ArrayList<>();
    @Nullable private AssetMetadata target;
    private boolean favorite;
    private boolean capeAssigned;

    /** True once the delete row has been clicked once; a second click actually deletes. */
    private boolean armed;

    /// When the open/close animation started ({@code Util.getMillis()} time); the scale is derived from
    /// it in render.
    ///
    /// `openedAt` only matters when `closingAt < 0`; `closingAt = -1` means "not closing".
    private long openedAt;
    private long closingAt = -1;

    public SkinContextMenu(Actions actions)
    {
        // Zero size until open() measures the labels.
        super(0, 0, 0, 0, Component.empty());
        this.actions = actions;
        this.visible = false;
    }

    /** True while open and not closing. */
    public boolean isOpen()
    {
        return visible && closingAt < 0;
    }

    /**
     * Opens the menu for {@code metadata}, anchored near the mouse.
     *
     * @param ownSkin      unused.
     * @param capeAssigned whether a cape is currently assigned.
     */
    public void open(AssetMetadata metadata, boolean ownSkin, boolean favorite,
                     boolean capeAssigned, int mouseX, int mouseY, int screenWidth, int screenHeight)
    {
        this.target = metadata;
        this.favorite = favorite;
        this.capeAssigned = capeAssigned;
        // A new open never starts with delete already armed from a previous target.
        this.armed = false;

        items.clear();
        items.add(Item.FAVORITE);
        items.add(Item.RENAME);
        if (!metadata.isCpmModel()) // cape-capable vs. not, a fact about the model, not the owner
        {
            items.add(Item.ASSIGN_CAPE);
            if (capeAssigned)
            {
                items.add(Item.REMOVE_CAPE);
            }
        }
        items.add(Item.DELETE);

        int textWidth = 0;
        for (String key : new String[] {"zentaza.context.favorite", "zentaza.context.unfavorite",
                "zentaza.context.rename", "zentaza.context.assign_cape", "zentaza.context.change_cape",
                "zentaza.context.remove_cape", "zentaza.context.delete", "zentaza.context.delete_confirm"})
        {
            textWidth = Math.max(textWidth, mc.font.width(Component.translatable(key)));
        }
        // Width fits the widest of every label the menu can show, not just the current ones.
        // Toggling favourite or arming delete then never resizes the panel. Widest label 60 px
        // gives 14 + 60 + 6 = 80.
        this.width = TEXT_LEFT + textWidth + 6;
        // The 4 px are the 2 px frame above and below the rows; five rows give 5 * 13 + 4 = 69.
        this.height = items.size() * ITEM_HEIGHT + 4;

        // Flip to the anchor's other side rather than running off screen, then keep at least a
        // 2-pixel margin from the top-left edges.
        int x = mouseX + this.width + 2 > screenWidth ? mouseX - this.width : mouseX;
        // A 69-high menu at mouseY 200 on a 240-high screen needs 271 > 240, so it opens upward at
        // y = 131.
        int y = mouseY + this.height + 2 > screenHeight ? mouseY - this.height : mouseY;
        // Only the top-left is clamped. A flipped menu near the top or left edge would otherwise
        // start at a negative coordinate.
        setX(Math.max(2, x));
        setY(Math.max(2, y));
        this.openedAt = Util.getMillis();
        // Resetting this cancels any shrink-out still running, so reopening mid-close shows the
        // menu at once.
        this.closingAt = -1;

        this.visible = true;
    }

    /**
     * Closes the menu. When animated, starts the shrink-out animation and stays `visible` until it
     * completes; otherwise closes immediately.
     */
    public void close()
    {
        if (!isOpen()) // already closing or hidden: don't restart the animation
        {
            return;
        }
        if (ANIMATED)
        {
            this.closingAt = Util.getMillis();
        }
        else
        {
            finishClosing();
        }
    }

    /** Finishes closing as soon as the shrink-out completes (or immediately when animation is off). */
    private void finishClosing()
    {
        this.visible = false;
        // With target null, rendering draws nothing and narration adds no title.
        this.target = null;
        this.armed = false;
        this.closingAt = -1;
    }

    private Component label(Item item)
    {
        return Component.translatable(switch (item)
        {
            case FAVORITE -> favorite ? "zentaza.context.unfavorite" : "zentaza.context.favorite";
            case RENAME -> "zentaza.context.rename";
            case ASSIGN_CAPE -> capeAssigned ? "zentaza.context.change_cape" : "zentaza.context.assign_cape";
            case REMOVE_CAPE -> "zentaza.context.remove_cape";
            case DELETE -> armed ? "zentaza.context.delete_confirm" : "zentaza.context.delete";
        });
    }

    private static String[] icon(Item item)
    {
        return switch (item)
        {
            case FAVORITE -> ICON_STAR;
            case RENAME -> ICON_PEN;
            case ASSIGN_CAPE -> ICON_CAPE;
            case REMOVE_CAPE -> ICON_NO_CAPE;
            case DELETE -> ICON_TRASH;
        };
    }

    /// Index of the row under `(mouseX, mouseY)`, or -1.
    private int itemAt(double mouseX, double mouseY)
    {
        // The 2 px frame on the left, right and top never counts as a row.
        if (mouseX < getX() + 2 || mouseX >= getX() + width - 2 || mouseY < getY() + 2)
        {
            return -1;
        }
        // Rows start 2 px below the top edge. With getY() = 10, mouseY = 30 gives (30 - 10 - 2) /
        // 13 = 1, the second row. A click in the bottom frame yields items.size() and is rejected
        // below.
        int index = (int)((mouseY - getY() - 2) / ITEM_HEIGHT);
        return index < items.size() ? index : -1;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks)
    {
        if (target == null)
        {
            return;
        }
        final int x = getX();
        final int y = getY();
        final long now = Util.getMillis();

        // Scale = 1 when settled; while opening it eases in with a little overshoot; while closing
        // it shrinks to nothing. It's applied around the panel's top-left corner.
        float scale = 1.0f;
        if (closingAt >= 0)
        {
            // p runs from 0 to 1 over CLOSE_MILLIS; at p = 0.5 the scale is 1 - 0.25 = 0.75.
            double p = (now - closingAt) / (double)CLOSE_MILLIS;
            if (p >= 1.0)
            {
                // The close only completes here, from rendering. If the widget stops being
                // rendered mid-animation, it stays visible with closingAt set.
                finishClosing();
                // This return comes before the transform is pushed, so push and pop stay paired.
                return;
            }
            // Ease-in quadratic shrink: slow at first, then speeding up.
            scale = (float)(1.0 - p * p);
        }
        else if (ANIMATED && now - openedAt < OPEN_MILLIS)
        {
            // The open scale starts from a base of 0.85 and the eased term adds the rest. When
            // ANIMATED is false, scale stays 1 from the first frame.
            scale = 0.85f + 0.15f * (float)SkinListMotion.outBack((now - openedAt) / (double)OPEN_MILLIS, 2.0);
        }
        // Push and pop only when scaled, and always both; a settled menu draws untransformed.
        final boolean transformed = scale != 1.0f;
        if (transformed)
        {
            GuiTransform.push(graphics, x, y, 0f, 0f, scale, 0f);
        }

        // Hand-drawn frame: outline, border, face.
        graphics.fill(x, y, x + width, y + height, OUTLINE);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, BORDER);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, FACE);

        // During close the rows don't show a hover bar.
        final int hovered = closingAt >= 0 ? -1 : itemAt(mouseX, mouseY);
        for (int i = 0; i < items.size(); i++)
        {
            Item item = items.get(i);
            int rowY = y + 2 + i * ITEM_HEIGHT;
            boolean danger = item == Item.DELETE;
            boolean lit = i == hovered || (danger && armed);
            if (lit)
            {
                // Two states for delete: hovered, and armed but not hovered (waiting to be confirmed).
                int face = danger ? (armed && i != hovered ? DANGER_FACE_ARMED : DANGER_FACE) : FACE_HOVER;
                graphics.fill(x + 2, rowY, x + width - 2, rowY + ITEM_HEIGHT, face);
            }
            int color = danger ? (lit ? WHITE : DANGER_TEXT) : TEXT;
            SkinEntry.drawIcon(graphics, icon(item), x + 4, rowY + 3, color, true);
            UiText.draw(graphics, mc.font, label(item), x + TEXT_LEFT, rowY + 3, color);
        }
        if (transformed)
        {
            GuiTransform.pop(graphics);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean focused)
    {
        double mouseX = GuiCompat.mouseX(event);
        double mouseY = GuiCompat.mouseY(event);
        int button = GuiCompat.mouseButton(event);
        // While the shrink-out runs, isOpen() is false, so clicks fall through to whatever lies
        // beneath instead of hitting a vanishing row.
        if (!isOpen() || target == null)
        {
            return false;
        }

        int index = itemAt(mouseX, mouseY);
        // Unlike itemAt, this counts the whole panel including its frame, so a frame click is
        // eaten rather than closing the menu.
        boolean inside = mouseX >= getX() && mouseX < getX() + width
            && mouseY >= getY() && mouseY < getY() + height;

        if (!inside)
        {
            close();
            // Only a button-1 click outside is consumed.
            return button == 1;
        }

        if (index < 0 || button != 1)
        {
            return true; // inside but not on a row, or some other button: eat it so it can't leak through.
        }

        // Capture the target before any close(): with animation off, close() clears target at
        // once, so reading the field after it would pass null to the action.
        AssetMetadata metadata = target;
        switch (items.get(index))
        {
            case FAVORITE:
                playClick();
                close();
                actions.toggleFavorite(metadata);
                break;
            case RENAME:
                playClick();
                close();
                actions.rename(metadata);
                break;
            case ASSIGN_CAPE:
                playClick();
                close();
                actions.assignCape(metadata);
                break;
            case REMOVE_CAPE:
                playClick();
                close();
                actions.removeCape(metadata);
                break;
            case DELETE:
                // Arming lasts until the menu closes or reopens; moving the pointer off the row
                // does not disarm it.
                if (!armed)
                {
                    playClick();
                    armed = true; // no destruction here: the row changes colour and waits for the second click
                    break;
                }
                // The confirming click plays no sound, and the menu starts closing before delete
                // runs.
                close();
                actions.delete(metadata);
                break;
        }
        return true;
    }

    private void playClick()
    {
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput)
    {
        if (target != null)
        {
            narrationElementOutput.add(NarratedElementType.TITLE, Component.literal(target.friendlyName()));
        }
    }

    /**
     * Rows appear in this order; REMOVE_CAPE is only added after ASSIGN_CAPE.
     */
    private enum Item { FAVORITE, RENAME, ASSIGN_CAPE, REMOVE_CAPE, DELETE }
}
