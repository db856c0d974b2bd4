package com.zentaza.mod.client.gui.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout and hit-testing for a sectioned, uniform-cell grid.
 *
 * <p>Cell origins are rounded from their ideal real-number position, so the last column lands flush with the right
 * edge. Each section starts on a new row below its header.</p>
 *
 * <p>Column count is {@code width / cellWidth}, at least one.</p>
 */
public final class CapeGridLayout {
    /** Result of hit-testing a point. */
    public record Hit(int section, int index, boolean importSlot) {}

    /** One section's vertical extent and the local grid content it owns. */
    public record Section(int top, int rowsTop, int rows, int count, boolean importSlot) {
        /** Occupied cells plus the single import cell, if present. */
        public int slots() {
            return count + (importSlot ? 1 : 0);
        }
    }

    private final int width;
    private final int cellWidth;
    private final int cellHeight;
    private final int headerHeight;
    private final int sectionGap;
    private final int columns;
    private final List<Section> sections = new ArrayList<>();
    private final int contentHeight;

    /**
     * @param counts per-section occupied cell counts
     * @param importSlots whether each section has an import cell after its occupied cells
     * @param spareRows extra empty rows kept after each section's content
     */
    public CapeGridLayout(int width, int cellWidth, int cellHeight, int headerHeight, int sectionGap,
            int[] counts, boolean[] importSlots, int[] spareRows) {
        // The three arrays are parallel, one entry per section.
        if (counts.length != importSlots.length || counts.length != spareRows.length) {
            throw new IllegalArgumentException("one import flag and spare row count per section");
        }
        // The grid is at least one cell wide, so step() is never negative. This uses the unclamped
        // cellWidth.
        this.width = Math.max(cellWidth, width);
        this.cellWidth = Math.max(1, cellWidth);
        this.cellHeight = Math.max(1, cellHeight);
        this.headerHeight = headerHeight;
        this.sectionGap = sectionGap;
        // A width of 200 with 48 px cells gives 4 columns.
        this.columns = Math.max(1, this.width / this.cellWidth);

        int y = 0;
        for (int section = 0; section < counts.length; section++) {
            if (section > 0) {
                y += sectionGap;
            }
            // Negative counts count as zero.
            int slots = Math.max(0, counts[section]) + (importSlots[section] ? 1 : 0);
            // Ceiling division with at least one row even when empty: 9 slots in 4 columns is 3
            // rows, plus spares.
            int rows = Math.max(1, (slots + columns - 1) / columns) + Math.max(0, spareRows[section]);
            sections.add(new Section(y, y + headerHeight, rows, Math.max(0, counts[section]), importSlots[section]));
            // The gap is added only before later sections, so contentHeight has no trailing gap.
            y += headerHeight + rows * this.cellHeight;
        }
        this.contentHeight = y;
    }

    public int columns() {
        return columns;
    }

    public int cellWidth() {
        return cellWidth;
    }

    public int cellHeight() {
        return cellHeight;
    }

    public int contentHeight() {
        return contentHeight;
    }

    public List<Section> sections() {
        return sections;
    }

    private double step() {
        // Since columns = floor(width / cellWidth), the step is at least cellWidth and cells never
        // overlap. Width 200 with 48 px cells gives a step of about 50.67, so columns start at 0,
        // 51, 101, 152. A single column sits at 0.
        return columns > 1 ? (double) (width - cellWidth) / (columns - 1) : 0D;
    }

    /** Rounded absolute left edge of a column; the last column lands on {@code width - cellWidth}. */
    public int cellX(int column) {
        return (int) Math.round(column * step());
    }

    /** Absolute top edge of a slot, measured from the top of the whole content. */
    public int cellY(int section, int slot) {
        Section s = sections.get(section);
        // The slot is section-local and not range-checked.
        return s.rowsTop() + (slot / columns) * cellHeight;
    }

    /** Left edge of the section-local slot's cell, used to size an import affordance. */
    public int slotX(int slot) {
        return cellX(slot % columns);
    }

    /** Width from the slot's left edge to the right edge of the grid. */
    public int importWidth(int slot) {
        return width - slotX(slot);
    }

    /** The slot under the point, or {@code null}. */
    public Hit hitTest(int mouseX, int mouseY) {
        // Points beside the grid or above its top miss.
        if (mouseX < 0 || mouseX >= width || mouseY < 0) {
            return null;
        }
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            int rowsBottom = s.rowsTop() + s.rows() * cellHeight;
            // Headers and section gaps hit nothing.
            if (mouseY < s.rowsTop() || mouseY >= rowsBottom) {
                continue;
            }
            int row = (mouseY - s.rowsTop()) / cellHeight;
            for (int column = 0; column < columns; column++) {
                int x = cellX(column);
                // Points in the gaps between cells match no column.
                if (mouseX >= x && mouseX < x + cellWidth) {
                    int slot = row * columns + column;
                    if (slot < s.count()) {
                        return new Hit(i, slot, false);
                    }
                    if (s.importSlot() && slot == s.count()) {
                        return new Hit(i, slot, true);
                    }
                    // A cell beyond the import slot stops the column search, and the row rule
                    // below still applies.
                    break;
                }
            }
            // The import cell also captures the rest of its row.
            int slot = s.count();
            // With count 5 and 4 columns, the import slot is row 1, column 1, so any x from
            // cellX(1) in row 1 hits it.
            if (s.importSlot() && row == slot / columns && mouseX >= cellX(slot % columns)) {
                return new Hit(i, slot, true);
            }
            // Sections do not overlap vertically, so a miss here ends the search.
            return null;
        }
        return null;
    }

    /**
     * Index of the last section whose top is at or above the scroll position; when scrolled to the end of the
     * content, the last section starting inside the view wins instead.
     */
    public int sectionAt(double scroll, int viewHeight) {
        if (sections.isEmpty()) {
            return -1;
        }
        // Zero when the content fits, which disables the end-of-content rule.
        int maxScroll = Math.max(0, contentHeight - viewHeight);
        int current = 0;
        for (int i = 0; i < sections.size(); i++) {
            // The +1 tolerates fractional scroll positions.
            if (sections.get(i).top() <= scroll + 1) {
                current = i;
            }
        }
        // Within 1 px of the end, later sections that start inside the view win. Their tops can
        // never reach the scroll position.
        if (maxScroll > 0 && scroll >= maxScroll - 1) {
            for (int i = sections.size() - 1; i > current; i--) {
                if (sections.get(i).top() < scroll + viewHeight) {
                    return i;
                }
            }
        }
        return current;
    }
}
