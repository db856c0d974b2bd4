/*
 * A scrollable list widget that lays skin entries out either as one column of full-width rows or
 * as a fixed-column grid of square tiles. It draws them with animations and a scrollbar and
 * forwards clicks, favorites and deletion marks to the owning screen. Slot positions come only
 * from the entry index: contentX and rowOffset give content coordinates, and tileX and tileY add
 * the widget origin and subtract the scroll amount. Animation brackets a list rebuild:
 * rememberLayout snapshots each entry's drawn position keyed by metadata hash, the caller
 * repopulates the entries, and animateChanges turns the differences into glides, arrivals and
 * falling departures. Each render discards finished motions and expired departures.
 */
package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.common.data.AssetMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class SkinListWidget extends AbstractWidget {
    public static final int GAP = 4;
    public static final int ROW_HEIGHT = 42;
    public static final int ROW_GAP = 3;
    public static final int SCROLLBAR_GAP = 3;
    public static final int SCROLLBAR_WIDTH = 3;
    private static final int MIN_THUMB_HEIGHT = 12;

    /**
     * Boolean.getBoolean is true only when the system property is set to "true"; in that case
     * rememberLayout, celebrateFavorite and prepareDeparture return immediately.
     */
    private static final boolean ANIMATED = !Boolean.getBoolean("zentaza.e2e.enabled");

    private final PlayerSkinMenuScreen parentScreen;
    private final int tileSize;
    private final int columns;
    private final boolean rows;
    /**
     * Order is layout: an entry's index alone determines its slot.
     */
    private final List<SkinEntry> entries = new ArrayList<>();
    @Nullable
    private SkinEntry selected;
    @Nullable
    private SkinEntry hoveredEntry;
    /**
     * Content pixels scrolled past the top; setScrollAmount keeps it within 0..maxScroll.
     */
    private double scrollAmount;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the grab point, so the thumb stays under the cursor while
     * it is dragged.
     */
    private double scrollbarGrabOffset;

    /**
     * Animation state for one hash. A start time of -1 means that phase is inactive, and
     * fromX/fromY is the old position relative to the new slot, which the glide shrinks to 0.
     */
    private static final class Motion {
        float fromX;
        float fromY;
        long glideStart = -1L;
        boolean closingGap;
        long arrivalStart = -1L;
        long favoriteStart = -1L;
    }

    /**
     * Content coordinates (scroll not applied) and width captured when the entry vanished, so it
     * can still be drawn falling after leaving entries.
     */
    private record Departure(SkinEntry entry, int contentX, int contentY, int width, long start) {
    }

    /**
     * Keyed by metadata hash rather than by entry object, so state survives entries being rebuilt
     * as new SkinEntry instances.
     */
    private final Map<String, Motion> motions = new HashMap<>();
    private final List<Departure> departures = new ArrayList<>();
    @Nullable
    private Map<String, float[]> rememberedPositions;
    @Nullable
    private Map<String, SkinEntry> rememberedEntries;
    /**
     * Entry width at snapshot time, given to departures, because row width changes when the
     * scrollbar appears or disappears.
     */
    private int rememberedWidth;

    public SkinListWidget(PlayerSkinMenuScreen parentScreen, Minecraft mc, int x, int y, int height,
            int tileSize, int columns, boolean rows) {
        super(x, y, widthFor(tileSize, columns), height, Component.translatable("zentaza.menu.skins"));
        this.parentScreen = parentScreen;
        this.tileSize = tileSize;
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Example: tileSize 40 and 3 columns give a 128px grid plus 3 + 3 for the scrollbar, 134px;
     * rows mode uses the same total width.
     */
    public static int widthFor(int tileSize, int columns) {
        return gridWidthFor(tileSize, columns) + SCROLLBAR_GAP + SCROLLBAR_WIDTH;
    }

    public static int gridWidthFor(int tileSize, int columns) {
        return columns * tileSize + (columns - 1) * GAP;
    }

    public void addSkinEntry(AssetMetadata metadata) {
        this.entries.add(new SkinEntry(this, metadata));
    }

    /**
     * Motions and departures are left intact so that animateChanges can still use them after the
     * rebuild.
     */
    public void clearSkinEntries() {
        this.entries.clear();
        this.selected = null;
        this.hoveredEntry = null;
        this.scrollAmount = 0.0;
    }

    /**
     * The recorded position includes any running glide or arrival offset, so an interrupted
     * animation resumes from where the entry is currently drawn rather than jumping.
     */
    public void rememberLayout() {
        if (!ANIMATED) {
            return;
        }
        long now = Util.getMillis();
        this.rememberedPositions = new HashMap<>();
        this.rememberedEntries = new HashMap<>();
        this.rememberedWidth = entryWidth();
        for (int i = 0; i < entries.size(); i++) {
            SkinEntry entry = entries.get(i);
            String hash = entry.getMetadata().hash();
            float[] offset = offset(motions.get(hash), now);
            rememberedPositions.put(hash, new float[] {
                    contentX(i) + offset[0],
                    rowOffset(i) + offset[1]
            });
            rememberedEntries.put(hash, entry);
        }
    }

    /**
     * The snapshot is taken and nulled up front, so each snapshot is used at most once; with no
     * snapshot, as when ANIMATED is false, nothing changes.
     */
    public void animateChanges() {
        Map<String, float[]> before = this.rememberedPositions;
        Map<String, SkinEntry> beforeEntries = this.rememberedEntries;
        this.rememberedPositions = null;
        this.rememberedEntries = null;
        if (before == null || beforeEntries == null) {
            return;
        }
        long now = Util.getMillis();
        // Copied before clearing so a favorite pulse in progress can be carried over to the
        // rebuilt motion.
        Map<String, Motion> previous = new HashMap<>(this.motions);
        this.motions.clear();
        List<String> listed = new ArrayList<>();
        for (SkinEntry entry : entries) {
            listed.add(entry.getMetadata().hash());
        }
        // Any removal makes every moved entry wait the gap delay, letting the departing entry
        // start falling before the others slide into its place.
        boolean closingGap = false;
        for (Map.Entry<String, float[]> old : before.entrySet()) {
            if (!listed.contains(old.getKey())) {
                SkinEntry gone = beforeEntries.get(old.getKey());
                gone.depart();
                departures.add(new Departure(gone, Math.round(old.getValue()[0]), Math.round(old.getValue()[1]),
                        rememberedWidth, now));
                closingGap = true;
            }
        }
        // A hash that is new gets an arrival; a surviving one that moved more than half a pixel
        // glides from its old spot. For example, with 40px tiles in 3 columns, index 3 (0, 44)
        // moving to index 2 (88, 0) gives fromX -88 and fromY 44.
        for (int i = 0; i < entries.size(); i++) {
            String hash = listed.get(i);
            Motion carried = previous.get(hash);
            Motion motion = new Motion();
            float[] was = before.get(hash);
            if (was == null) {
                motion.arrivalStart = now;
            } else {
                motion.fromX = was[0] - contentX(i);
                motion.fromY = was[1] - rowOffset(i);
                if (Math.abs(motion.fromX) > 0.5F || Math.abs(motion.fromY) > 0.5F) {
                    motion.glideStart = now;
                    motion.closingGap = closingGap;
                }
                // Only the favorite pulse is carried; any old glide or arrival is replaced, since
                // the snapshot already folded its offset into the starting position.
                if (carried != null) {
                    motion.favoriteStart = carried.favoriteStart;
                }
            }
            // Motions with no active phase are not stored, keeping isAnimating false for still
            // entries.
            if (motion.glideStart >= 0 || motion.arrivalStart >= 0 || motion.favoriteStart >= 0) {
                motions.put(hash, motion);
            }
        }
    }

    /**
     * Takes over animation state from a widget being replaced, but only in the same layout mode,
     * because offsets and departure geometry are in that mode's coordinates. Passing the same
     * instance would duplicate every departure.
     */
    public void continueAnimations(SkinListWidget previous) {
        if (previous == this || previous.rows != rows) {
            return;
        }
        motions.putAll(previous.motions);
        departures.addAll(previous.departures);
    }

    public void celebrateFavorite(String hash) {
        if (!ANIMATED) {
            return;
        }
        // Creates the motion if needed, and restarts the pulse if one is already running.
        motions.computeIfAbsent(hash, key -> new Motion()).favoriteStart = Util.getMillis();
    }

    public void prepareDeparture(Collection<String> hashes) {
        if (!ANIMATED) {
            return;
        }
        for (SkinEntry entry : entries) {
            if (hashes.contains(entry.getMetadata().hash())) {
                entry.prepareDeparture();
            }
        }
    }

    public boolean isAnimating() {
        return !motions.isEmpty() || !departures.isEmpty();
    }

    /**
     * Sums the glide and arrival offsets; the favorite pulse adds only scale, applied in
     * renderEntry.
     */
    private float[] offset(@Nullable Motion motion, long now) {
        if (motion == null) {
            return new float[] {0.0F, 0.0F};
        }
        float dx = 0.0F;
        float dy = 0.0F;
        if (motion.glideStart >= 0) {
            long elapsed = now - motion.glideStart;
            dx += SkinListMotion.glide(motion.fromX, elapsed, motion.closingGap);
            dy += SkinListMotion.glide(motion.fromY, elapsed, motion.closingGap);
        }
        if (motion.arrivalStart >= 0) {
            SkinListMotion.Pose arrival = SkinListMotion.arrival(rows, now - motion.arrivalStart,
                    entryWidth(), entryHeight());
            dx += arrival.dx();
            dy += arrival.dy();
        }
        return new float[] {dx, dy};
    }

    /**
     * Ends each phase once its duration has passed and reports whether none remain. The favorite
     * phase lasts FAVORITE_FRAME_MILLIS, the longest of its effects.
     */
    private static boolean settle(Motion motion, long now) {
        if (motion.glideStart >= 0 && SkinListMotion.glideDone(now - motion.glideStart, motion.closingGap)) {
            motion.glideStart = -1;
        }
        if (motion.arrivalStart >= 0 && now - motion.arrivalStart >= SkinListMotion.ARRIVAL_MILLIS) {
            motion.arrivalStart = -1;
        }
        if (motion.favoriteStart >= 0
                && now - motion.favoriteStart >= SkinListMotion.FAVORITE_FRAME_MILLIS) {
            motion.favoriteStart = -1;
        }
        return motion.glideStart < 0 && motion.arrivalStart < 0 && motion.favoriteStart < 0;
    }

    public List<SkinEntry> children() {
        return Collections.unmodifiableList(entries);
    }

    @Nullable
    public SkinEntry getSelected() {
        return selected;
    }

    public void setSelected(@Nullable SkinEntry entry) {
        this.selected = entry;
    }

    /**
     * Scrolls the least needed. With height 150 and an entry at top 200 that is 42 tall, scroll 0
     * becomes 92 so its bottom aligns with the viewport.
     */
    public void makeVisible(SkinEntry entry) {
        int index = entries.indexOf(entry);
        if (index < 0) {
            return;
        }
        int top = rowOffset(index);
        if (top < scrollAmount) {
            setScrollAmount(top);
        } else if (top + entryHeight() > scrollAmount + height) {
            setScrollAmount(top + entryHeight() - height);
        }
    }

    public void onSkinSelected(SkinEntry entry) {
        parentScreen.onSkinClicked(entry);
    }

    public int entryTileSize() {
        return tileSize;
    }

    @Nullable
    public SkinEntry getHoveredEntry() {
        return hoveredEntry;
    }

    private int entryWidth() {
        return rows ? viewportWidth() : tileSize;
    }

    /**
     * The grid always leaves the scrollbar column free; rows take the full width unless scrolling
     * is possible.
     */
    private int viewportWidth() {
        if (!rows) {
            return gridWidthFor(tileSize, columns);
        }
        return maxScroll() > 0 ? width - SCROLLBAR_GAP - SCROLLBAR_WIDTH : width;
    }

    private int entryHeight() {
        return rows ? ROW_HEIGHT : tileSize;
    }

    private int gap() {
        return rows ? ROW_GAP : GAP;
    }

    private int perRow() {
        return rows ? 1 : columns;
    }

    private int stride() {
        return entryHeight() + gap();
    }

    private int rowOffset(int index) {
        return (index / perRow()) * stride();
    }

    /**
     * Ceiling division over the row count, with the trailing gap dropped. Seven entries in 3
     * columns of 40px give 3 rows: 3 × 44 − 4 = 128. An empty list gives 0.
     */
    public int contentHeight() {
        int rowCount = (entries.size() + perRow() - 1) / perRow();
        return Math.max(0, rowCount * stride() - gap());
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - height);
    }

    private void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(maxScroll(), amount));
    }

    private int tileX(int index) {
        return getX() + contentX(index);
    }

    /**
     * Rows mode has perRow 1, so this is always 0 there.
     */
    private int contentX(int index) {
        return (index % perRow()) * (tileSize + GAP);
    }

    private int tileY(int index) {
        return getY() + rowOffset(index) - (int) Math.round(scrollAmount);
    }

    private int scrollbarX() {
        return getX() + width - SCROLLBAR_WIDTH;
    }

    private boolean isInViewport(double mouseX, double mouseY) {
        return mouseX >= getX() && mouseX < getX() + viewportWidth()
                && mouseY >= getY() && mouseY < getY() + height;
    }

    /**
     * Allows 2px of slack on each side of the 3px bar, and only counts when the content can
     * scroll.
     */
    private boolean isOnScrollbar(double mouseX, double mouseY) {
        int x = scrollbarX();
        return maxScroll() > 0
                && mouseX >= x - 2 && mouseX < x + SCROLLBAR_WIDTH + 2
                && mouseY >= getY() && mouseY < getY() + height;
    }

    /**
     * Proportional to the visible fraction, between 12px and the full height; for example, height
     * 100 with content 400 gives 25.
     */
    private int thumbHeight() {
        int content = Math.max(1, contentHeight());
        return Math.max(MIN_THUMB_HEIGHT, Math.min(height, height * height / content));
    }

    /**
     * Maps scroll 0..maxScroll onto thumb tops 0..height − thumbHeight.
     */
    private int thumbY() {
        int max = maxScroll();
        return getY() + (max == 0 ? 0 : (int) Math.round(scrollAmount * (height - thumbHeight()) / max));
    }

    /**
     * Scroll is re-clamped first because the content or height may have changed. Departures are
     * drawn first so they sit behind the list, then entries clipped to the viewport. Favorite
     * entries are deferred to a second pass with a scissor enlarged by FAVORITE_OVERFLOW, so the
     * scaled tile and growing frame can spill past the edges over their neighbours. The scrollbar
     * is drawn last.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        setScrollAmount(scrollAmount);
        hoveredEntry = null;
        boolean mouseInside = isInViewport(mouseX, mouseY) && !draggingScrollbar;
        long now = Util.getMillis();

        renderDepartures(graphics, mouseX, mouseY, now);

        graphics.enableScissor(getX(), getY(), getX() + viewportWidth(), getY() + height);
        List<Integer> favorites = new ArrayList<>();
        for (int i = 0; i < this.entries.size(); i++) {
            SkinEntry entry = this.entries.get(i);
            Motion motion = motions.get(entry.getMetadata().hash());
            // Settled motions are dropped here before the visibility test, so a finished entry can
            // be culled this same frame.
            if (motion != null && settle(motion, now)) {
                motions.remove(entry.getMetadata().hash());
                motion = null;
            }
            int y = tileY(i);
            // Only entries without motion are culled, since an animation offset can carry an
            // off-screen slot into view.
            if (motion == null && (y + entryHeight() <= getY() || y >= getY() + height)) {
                continue;
            }
            int x = tileX(i);
            // The hover test uses the resting slot, not the animated position.
            boolean hovered = mouseInside
                    && mouseX >= x && mouseX < x + entryWidth()
                    && mouseY >= y && mouseY < y + entryHeight();
            if (hovered) {
                this.hoveredEntry = entry;
            }
            if (motion != null && motion.favoriteStart >= 0) {
                favorites.add(i);
            } else {
                renderEntry(graphics, entry, x, y, motion, now, mouseX, mouseY, hovered);
            }
        }
        graphics.disableScissor();

        if (!favorites.isEmpty()) {
            int margin = SkinListMotion.FAVORITE_OVERFLOW;
            graphics.enableScissor(getX() - margin, getY() - margin,
                    getX() + viewportWidth() + margin, getY() + height + margin);
            for (int i : favorites) {
                SkinEntry entry = entries.get(i);
                renderEntry(graphics, entry, tileX(i), tileY(i),
                        motions.get(entry.getMetadata().hash()), now,
                        mouseX, mouseY, entry == hoveredEntry);
            }
            graphics.disableScissor();
        }

        if (maxScroll() > 0) {
            int x = scrollbarX();
            graphics.fill(x, getY(), x + SCROLLBAR_WIDTH, getY() + height, 0x40FFFFFF);
            boolean thumbLit = draggingScrollbar || isOnScrollbar(mouseX, mouseY);
            int thumbY = thumbY();
            graphics.fill(x, thumbY, x + SCROLLBAR_WIDTH, thumbY + thumbHeight(),
                    thumbLit ? 0xFFFFFFFF : 0xFFB0B0B0);
        }
    }

    private void renderEntry(GuiGraphicsExtractor graphics, SkinEntry entry, int x, int y,
            @Nullable Motion motion, long now, int mouseX, int mouseY, boolean hovered) {
        if (motion == null) {
            drawEntry(graphics, entry, x, y, mouseX, mouseY, hovered);
            return;
        }
        float[] offset = offset(motion, now);
        // -1 marks that no favorite pulse is running.
        long favoriteElapsed = motion.favoriteStart >= 0 ? now - motion.favoriteStart : -1L;
        float scale = favoriteElapsed >= 0
                ? SkinListMotion.favorite(favoriteElapsed).scale()
                : 1.0F;
        int w = entryWidth();
        int h = entryHeight();
        GuiTransform.push(graphics, x + w / 2.0F, y + h / 2.0F,
                offset[0], offset[1], scale, 0.0F);
        // Star scale is applied only for this draw and then reset, so later draws of the entry
        // start at 1.
        entry.setStarScale(favoriteElapsed >= 0 ? SkinListMotion.starScale(favoriteElapsed) : 1.0F);
        drawEntry(graphics, entry, x, y, mouseX, mouseY, hovered);
        entry.setStarScale(1.0F);
        if (favoriteElapsed >= 0) {
            // At the start of the pulse the alpha is round(255 × 0.75) = 191, on the favorite
            // colour's RGB.
            int flash = Math.round(255.0F * SkinListMotion.favoriteFlash(favoriteElapsed));
            if (flash > 0) {
                graphics.fill(x, y, x + w, y + h, (flash << 24) | (SkinListMotion.FAVORITE_COLOR & 0xFFFFFF));
            }
            int frame = Math.round(255.0F * SkinListMotion.favoriteFrameAlpha(favoriteElapsed));
            if (frame > 0) {
                // Four 1px lines form a rectangle outline g pixels outside the entry. At 0 ms g is
                // 2 with alpha 255, and it grows while fading out by 600 ms.
                int g = Math.round(SkinListMotion.favoriteFrameGrowth(favoriteElapsed));
                int color = (frame << 24) | (SkinListMotion.FAVORITE_COLOR & 0xFFFFFF);
                graphics.fill(x - g, y - g, x + w + g, y - g + 1, color);
                graphics.fill(x - g, y + h + g - 1, x + w + g, y + h + g, color);
                graphics.fill(x - g, y - g + 1, x - g + 1, y + h + g - 1, color);
                graphics.fill(x + w + g - 1, y - g + 1, x + w + g, y + h + g - 1, color);
            }
        }
        GuiTransform.pop(graphics);
    }

    private void drawEntry(GuiGraphicsExtractor graphics, SkinEntry entry, int x, int y,
            int mouseX, int mouseY, boolean hovered) {
        if (rows) {
            entry.renderRow(graphics, x, y, entryWidth(), entryHeight(),
                    mouseX, mouseY, hovered, entry == selected);
        } else {
            entry.render(graphics, x, y, tileSize, mouseX, mouseY, hovered, entry == selected);
        }
    }

    private void renderDepartures(GuiGraphicsExtractor graphics, int mouseX, int mouseY, long now) {
        if (departures.isEmpty()) {
            return;
        }
        // Clipped to the viewport's sides but extended to the bottom of the GUI-scaled window, so
        // falling entries can leave the list downward.
        int bottom = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        graphics.enableScissor(getX(), getY(), getX() + viewportWidth(), bottom);
        Iterator<Departure> iterator = departures.iterator();
        while (iterator.hasNext()) {
            Departure departure = iterator.next();
            long elapsed = now - departure.start();
            SkinListMotion.Pose pose = SkinListMotion.departure(elapsed);
            int x = getX() + departure.contentX();
            // Uses the current scroll, so a departure tracks the list if it scrolls mid-fall.
            int y = getY() + departure.contentY() - (int) Math.round(scrollAmount);
            // Dropped after DEPARTURE_MAX_MILLIS, or once the fall has carried it past the window
            // bottom by more than an entry height.
            if (elapsed >= SkinListMotion.DEPARTURE_MAX_MILLIS
                    || y + pose.dy() - entryHeight() > bottom) {
                iterator.remove();
                continue;
            }
            int w = departure.width();
            int h = entryHeight();
            GuiTransform.push(graphics, x + w / 2.0F, y + h / 2.0F,
                    pose.dx(), pose.dy(), pose.scale(), pose.degrees());
            if (rows) {
                departure.entry().renderRow(graphics, x, y, w, h, mouseX, mouseY, false, false);
            } else {
                departure.entry().render(graphics, x, y, tileSize, mouseX, mouseY, false, false);
            }
            GuiTransform.pop(graphics);
        }
        graphics.disableScissor();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean focused) {
        double mouseX = GuiCompat.mouseX(event);
        double mouseY = GuiCompat.mouseY(event);
        int button = GuiCompat.mouseButton(event);
        if (!this.visible) {
            return false;
        }
        // Button code 3 opens the context menu for the entry whose resting slot contains the
        // cursor; code 1 handles the scrollbar and selection. Other codes are ignored.
        if (button == 3) {
            if (!isInViewport(mouseX, mouseY)) {
                return false;
            }
            for (int i = 0; i < this.entries.size(); i++) {
                int x = tileX(i);
                int y = tileY(i);
                if (mouseX >= x && mouseX < x + entryWidth()
                        && mouseY >= y && mouseY < y + entryHeight()) {
                    parentScreen.openSkinContextMenu(this.entries.get(i).getMetadata(),
                            (int) mouseX, (int) mouseY);
                    return true;
                }
            }
            return false;
        }
        if (button != 1) {
            return false;
        }
        // Grabbing the thumb keeps the grab point; clicking the track centres the thumb on the
        // cursor and jumps there at once.
        if (isOnScrollbar(mouseX, mouseY)) {
            this.draggingScrollbar = true;
            int thumbY = thumbY();
            boolean onThumb = mouseY >= thumbY && mouseY < thumbY + thumbHeight();
            this.scrollbarGrabOffset = onThumb ? mouseY - thumbY : thumbHeight() / 2.0;
            dragScrollbarTo(mouseY);
            return true;
        }
        if (!isInViewport(mouseX, mouseY)) {
            return false;
        }
        for (int i = 0; i < this.entries.size(); i++) {
            int x = tileX(i);
            int y = tileY(i);
            if (mouseX >= x && mouseX < x + entryWidth()
                    && mouseY >= y && mouseY < y + entryHeight()) {
                return this.entries.get(i).click();
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double mouseY = GuiCompat.mouseY(event);
        if (this.draggingScrollbar) {
            dragScrollbarTo(mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean wasDragging = this.draggingScrollbar;
        this.draggingScrollbar = false;
        return wasDragging;
    }

    /**
     * Converts thumb top to scroll. For example, height 100, thumb 25 and maxScroll 300 make the
     * track 75, so a thumb top of 30 gives scroll 120. When the thumb fills the height there is no
     * track and nothing moves.
     */
    private void dragScrollbarTo(double mouseY) {
        int track = this.height - thumbHeight();
        if (track <= 0) {
            return;
        }
        double thumbTop = mouseY - this.scrollbarGrabOffset - getY();
        setScrollAmount(thumbTop / track * maxScroll());
    }

    /**
     * One wheel notch moves half a stride, 22.5px in rows mode, and closes any open context menu
     * first; a positive deltaY scrolls toward the top.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (this.visible && maxScroll() != 0 && isMouseOver(mouseX, mouseY)) {
            parentScreen.closeSkinContextMenu();
            setScrollAmount(this.scrollAmount - deltaY * stride() / 2.0);
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, this.getMessage());
        if (selected != null) {
            narrationElementOutput.add(NarratedElementType.USAGE, Component.literal(selected.getSortName()));
        }
    }

    public void toggleFavorite(SkinEntry entry) {
        parentScreen.toggleFavorite(entry.getMetadata());
    }

    /**
     * The scroll is re-clamped because maxScroll depends on the height.
     */
    public void setViewportHeight(int height) {
        if (this.height != height) {
            this.height = height;
            setScrollAmount(this.scrollAmount);
        }
    }

    public boolean isDeleteMode() {
        return parentScreen.isDeleteMode();
    }

    public boolean isMarked(SkinEntry entry) {
        return parentScreen.isMarkedForDeletion(entry.getMetadata());
    }

    public void toggleMarked(SkinEntry entry) {
        parentScreen.toggleMarkedForDeletion(entry.getMetadata());
    }
}
