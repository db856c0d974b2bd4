/*
 * Shows and edits the capes of one skin. init lays out a panel with a scrolling grid on the left
 * and a preview room on the right, builds the editor's widgets hidden, then reload fills two lists
 * (built-in capes, then library capes with favourites first) and a CapeGridLayout over their
 * counts. The field editing switches every path. While it is null, drawing shows the grid, clicks
 * and scrolls hit-test it, and Done closes the screen. Once edit loads an atlas and a
 * CapeAnimationTimeline, refreshEditor swaps Done for the editor widgets, the grid ignores input
 * and the room plays the frames. Picks, favourites, elytra choices and deletes go to SkinCapes or
 * LocalAssetManager, imports and saves end in reload, and failures become toasts stacked at the
 * top right.
 */
package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.effect.BlurHandler;
import com.zentaza.mod.client.gui.util.DialogFrame;
import com.zentaza.mod.client.gui.util.MenuGuiScale;
import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.client.gui.widget.CapeEditorStyle;
import com.zentaza.mod.client.gui.widget.CapeGuideChip;
import com.zentaza.mod.client.gui.widget.CapeSwatchButton;
import com.zentaza.mod.client.gui.widget.CapeToggleSwitch;
import com.zentaza.mod.client.gui.widget.CapeToolButton;
import com.zentaza.mod.client.gui.widget.ErrorToast;
import com.zentaza.mod.client.gui.widget.ImportZone;
import com.zentaza.mod.client.services.CapeService;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.SkinCapes;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.KnownCapes;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.common.util.CapeAnimationTimeline;
import com.zentaza.mod.common.util.CapeAtlasFrames;
import com.zentaza.mod.common.util.SafeImageReader;
import com.zentaza.mod.common.util.UserFacingIOException;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The cape screen for one skin: the built-in capes and the library's capes in a sectioned grid,
 * the cape picked shown large in the room beside it. A click picks a cape for the skin; the
 * library's section ends in an import cell (click to pick PNG or GIF files, or drop them on the
 * screen); a right click opens the cape's context menu. Its "Edit" row turns the grid into the
 * editor of a library cape: the frames kept, reversed or ping-ponged, the speed, guides over the
 * frame and its backdrop, the cape playing in the room; Save writes the cape anew.
 */
@OnlyIn(Dist.CLIENT)
public class CapeSelectionScreen extends Screen implements CapeContextMenu.Actions {
    /**
     * Layout metrics in GUI units; CELL_WIDTH and CELL_HEIGHT size every tile and are also fed to
     * the grid layout, the hover tests and the scroll step, so changing them moves all of these
     * together.
     */
    private static final int MARGIN = 8;
    private static final int CELL_WIDTH = 44;
    private static final int CELL_HEIGHT = 60;
    private static final int HEADER = 14;
    private static final int SECTION_GAP = 6;
    private static final int TOOL_HEIGHT = 18;
    private static final int TOAST_GAP = 4;
    private static final int EDGE = 0xFF6E6F73;
    private static final int EDGE_PICKED = 0xFF4080FF;
    private static final int FACE = 0xFF2A2B2E;
    private static final int LABEL = 0xFFE6E6E6;
    private static final int FAVOURITE = 0xFFFFC23A;
    /**
     * Passed to FilePicker.pick when the import cell is clicked.
     */
    private static final String[] PATTERNS = {"*.png", "*.gif"};
    /**
     * ROW is the vertical pitch of the editor's four control rows and STEP the width of each arrow
     * button; drawEditor repeats the same arithmetic for its labels, so both places must change
     * together.
     */
    private static final int ROW = 20;
    private static final int STEP = 16;
    private static final int DANGER = 0xFFFF9090;
    /** What shows through the frame's clear pixels in the editor; the swatch steps through them. */
    private static final int[] BACKDROPS = {FACE, 0xFFFFFFFF, 0xFF000000, 0xFF3C8A3C};

    /** 7x7 arrows, for the editor's trim steps. */
    private static final String[] ICON_LEFT = {
        "...#...", "..##...", ".######", "#######", ".######", "..##...", "...#..."
    };
    private static final String[] ICON_RIGHT = {
        "...#...", "...##..", "######.", "#######", "######.", "...##..", "...#..."
    };

    /** 9x9 cape, for the title. */
    private static final String[] ICON_CAPE = {
        ".#######.", "#########", "#########", "#########", "#########",
        "#########", "#########", "#.#.#.#.#", "........."
    };

    /**
     * The screen that Done or a close returns to, and whose GUI scale MenuGuiScale.follow is given
     * in init.
     */
    private final Screen parent;
    /**
     * Hash of the skin that every pick, elytra choice and wearCapeIfWorn call is made for.
     */
    private final String skinHash;
    private final CapeContextMenu contextMenu = new CapeContextMenu(this);
    /**
     * Toasts still on screen, oldest first; extractRenderState drops the expired ones each frame
     * and stacks the rest downward.
     */
    private final List<ErrorToast> toasts = new ArrayList<>();
    /**
     * Grid section 0 and section 1, in display order; section(s) maps a grid section index to one
     * of these, so the grid's counts must be built from their current sizes.
     */
    private final List<CapeEntry> known = new ArrayList<>();
    private final List<CapeEntry> local = new ArrayList<>();

    /**
     * Rebuilt by every reload from the list sizes; both hit tests and drawing read it, so the
     * lists and the grid change together only through reload.
     */
    private CapeGridLayout grid;
    private int panelX, panelY, panelWidth, panelHeight;
    private int gridX, gridTop, gridWidth, gridBottom;
    private int roomX, roomWidth;
    /**
     * How far the grid content is shifted up, clamped to 0..maxScroll by reload and mouseScrolled;
     * it survives init because reload clamps it instead of resetting it.
     */
    private double scroll;

    // The editor: the cape open in it (null while picking), its atlas and the timeline of the edit.
    @Nullable
    private CapeEntry editing;
    /**
     * The full atlas read in edit, frames stacked vertically frameHeight tall each; it is null
     * whenever editing is null.
     */
    private BufferedImage source;
    private int frameHeight;
    private CapeAnimationTimeline timeline;
    /**
     * Wall-clock start of the edit, so the playing frame comes from elapsed milliseconds rather
     * than from ticks.
     */
    private long editStart;
    /**
     * Index into BACKDROPS, cycled by the swatch and wrapped with modulo so it stays in range.
     */
    private int backdrop;
    /**
     * Kept so refreshEditor can hide it while editing, when Save and Cancel take its place in the
     * tool row.
     */
    private CapeToolButton done;
    /**
     * Kept as fields so a rebuilt init can pass their shown state on through guide, and so
     * drawEditor knows which outlines to draw.
     */
    private CapeGuideChip capeGuide, elytraGuide;
    /** The editor's widgets, each with when it is active; they show only while editing. */
    private final Map<AbstractWidget, BooleanSupplier> editorWidgets = new LinkedHashMap<>();

    /**
     * Only stores the arguments; the layout and the lists are built in init, which runs again on
     * every resize.
     */
    public CapeSelectionScreen(Screen parent, String skinHash) {
        super(Component.translatable("zentaza.button.cape"));
        this.parent = parent;
        this.skinHash = skinHash;
    }

    @Override
    protected void init() {
        // Called before super.init and before any layout arithmetic; removed pairs it with
        // MenuGuiScale.leave.
        if (minecraft != null) MenuGuiScale.follow(minecraft, this, parent);
        super.init();
        // A menu left open across a re-layout would point at old coordinates, so init closes it.
        contextMenu.close();
        panelX = MARGIN;
        panelY = MARGIN;
        panelWidth = width - 2 * MARGIN;
        panelHeight = height - 2 * MARGIN;
        // The room takes its width from CapeEditorRoom and sits flush right inside the panel
        // margin, and the grid gets what is left: a width of 400 with a room of 120 gives
        // panelWidth 384, roomX 264, gridX 16 and gridWidth 240.
        roomWidth = CapeEditorRoom.width(width);
        roomX = panelX + panelWidth - MARGIN - roomWidth;
        gridX = panelX + MARGIN;
        gridTop = DialogFrame.bodyTop(panelY) + 4;
        gridWidth = roomX - MARGIN - gridX;
        // The tool row sits one margin above the dialog body's bottom and the grid stops four
        // pixels above it; Save, Cancel and Done all share this y.
        int toolY = DialogFrame.bodyBottom(panelY, panelHeight) - MARGIN - TOOL_HEIGHT;
        gridBottom = toolY - 4;
        // Done is right-aligned to the room's right edge, with its width taken from its label
        // text.
        int doneWidth = CapeToolButton.contentWidth(font.width(CommonComponents.GUI_DONE)) + CapeToolButton.TEXT_MARGIN;
        done = addRenderableWidget(new CapeToolButton(roomX + roomWidth - doneWidth, toolY, doneWidth, TOOL_HEIGHT, null,
                CommonComponents.GUI_DONE, CommonComponents.GUI_DONE, b -> onClose()));
        // Must come after done exists, because initEditor ends in refreshEditor, which sets
        // done.visible; reload then needs only the layout fields set above.
        initEditor(toolY);
        reload();
    }

    /**
     * Rebuilds every editor widget on each init; the map is cleared first so only this layout's
     * widgets get toggled. Four rows run down from rowY to the grid's bottom: trim arrows, toggle
     * switches, speed, then guides and the backdrop swatch, with a left column at gridX and a
     * right one at the grid's midpoint.
     */
    private void initEditor(int toolY) {
        editorWidgets.clear();
        int rowY = gridBottom - 4 * ROW;
        int endX = gridX + gridWidth / 2;
        // The arrows' rules allow start earlier only while start > 0, start later only while start
        // < end, end earlier only while end > start and end later only below the last source
        // frame, so while they are obeyed 0 <= start <= end < sourceFrameCount holds.
        editorWidget(new CapeToolButton(gridX, rowY, STEP, TOOL_HEIGHT, ICON_LEFT, Component.empty(),
                Component.translatable("zentaza.cape.editor.start_earlier"), change(() -> timeline.setStart(timeline.start() - 1))),
                () -> timeline.start() > 0);
        editorWidget(new CapeToolButton(gridX + STEP + 2, rowY, STEP, TOOL_HEIGHT, ICON_RIGHT, Component.empty(),
                Component.translatable("zentaza.cape.editor.start_later"), change(() -> timeline.setStart(timeline.start() + 1))),
                () -> timeline.start() < timeline.end());
        editorWidget(new CapeToolButton(endX, rowY, STEP, TOOL_HEIGHT, ICON_LEFT, Component.empty(),
                Component.translatable("zentaza.cape.editor.end_earlier"), change(() -> timeline.setEnd(timeline.end() - 1))),
                () -> timeline.end() > timeline.start());
        editorWidget(new CapeToolButton(endX + STEP + 2, rowY, STEP, TOOL_HEIGHT, ICON_RIGHT, Component.empty(),
                Component.translatable("zentaza.cape.editor.end_later"), change(() -> timeline.setEnd(timeline.end() + 1))),
                () -> timeline.end() < timeline.sourceFrameCount() - 1);
        // Switches sit three pixels into the second row so they line up with the labels drawEditor
        // draws at rowY + ROW + 5.
        int switchY = rowY + ROW + 3;
        editorWidget(new CapeToggleSwitch(gridX, switchY, 24, 12, () -> timeline.isReversed(),
                Component.translatable("zentaza.cape.editor.reverse"), change(() -> timeline.setReversed(!timeline.isReversed()))),
                () -> true);
        editorWidget(new CapeToggleSwitch(endX, switchY, 24, 12, () -> timeline.isPingPong(),
                Component.translatable("zentaza.cape.editor.ping_pong"), change(() -> timeline.setPingPong(!timeline.isPingPong()))),
                () -> true);
        int speedY = rowY + 2 * ROW;
        // The two speed buttons leave a 40-wide gap, and drawEditor centres the speed label in it
        // at gridX + STEP + 20.
        editorWidget(new CapeToolButton(gridX, speedY, STEP, TOOL_HEIGHT, null, Component.literal("-"),
                Component.translatable("zentaza.cape.editor.slower"), change(() -> timeline.slowDown())), () -> timeline.canSlowDown());
        editorWidget(new CapeToolButton(gridX + STEP + 40, speedY, STEP, TOOL_HEIGHT, null, Component.literal("+"),
                Component.translatable("zentaza.cape.editor.faster"), change(() -> timeline.speedUp())), () -> timeline.canSpeedUp());
        int guideY = rowY + 3 * ROW;
        // The elytra chip is placed after the cape chip's width and the swatch after the elytra
        // chip's, since chip widths follow their translated labels; passing in the old chip keeps
        // its shown state across a resize.
        capeGuide = editorWidget(guide(gridX, guideY, "zentaza.cape.editor.guide.cape", EDGE_PICKED, capeGuide), () -> true);
        elytraGuide = editorWidget(guide(capeGuide.getX() + capeGuide.getWidth() + 4, guideY, "zentaza.cape.editor.guide.elytra",
                CapeContextMenu.ELYTRA_TEXT, elytraGuide), () -> true);
        editorWidget(new CapeSwatchButton(elytraGuide.getX() + elytraGuide.getWidth() + 4, guideY + 2, 14, () -> BACKDROPS[backdrop],
                Component.translatable("zentaza.cape.editor.backdrop"), change(() -> backdrop = (backdrop + 1) % BACKDROPS.length)),
                () -> true);
        // Save and Cancel are right-aligned to the room's edge, Cancel four pixels left of Save;
        // Save is active only while the output fits the frame limit, the same condition
        // drawEditor's warning checks.
        Component save = Component.translatable("zentaza.cape.editor.save");
        int saveWidth = CapeToolButton.contentWidth(font.width(save)) + CapeToolButton.TEXT_MARGIN;
        int cancelWidth = CapeToolButton.contentWidth(font.width(CommonComponents.GUI_CANCEL)) + CapeToolButton.TEXT_MARGIN;
        editorWidget(new CapeToolButton(roomX + roomWidth - saveWidth, toolY, saveWidth, TOOL_HEIGHT, null, save, save,
                b -> saveEdit()), () -> timeline.fitsFrameLimit());
        editorWidget(new CapeToolButton(roomX + roomWidth - saveWidth - 4 - cancelWidth, toolY, cancelWidth, TOOL_HEIGHT, null,
                CommonComponents.GUI_CANCEL, CommonComponents.GUI_CANCEL, b -> closeEditor()), () -> true);
        // With no cape open, which is the usual state after init, this hides every editor widget
        // and shows Done; an edit left open across a resize stays open, because editing is not
        // reset, and its widgets show again.
        refreshEditor();
    }

    /** A guide chip that shows or hides its outline over the frame; a rebuilt one keeps the state. */
    private CapeGuideChip guide(int x, int y, String key, int color, @Nullable CapeGuideChip before) {
        // The label is measured as a plain string to size the chip; the click flips only the
        // chip's own state, which drawEditor reads each frame.
        String label = Component.translatable(key).getString();
        CapeGuideChip chip = new CapeGuideChip(x, y, CapeGuideChip.width(font, label), label, color,
                Component.translatable(key), b -> ((CapeGuideChip) b).setShown(!((CapeGuideChip) b).isShown()));
        chip.setShown(before != null && before.isShown());
        return chip;
    }

    /**
     * Registers the widget as renderable and records its rule; the widget is returned so callers
     * can keep or measure it.
     */
    private <T extends AbstractWidget> T editorWidget(T widget, BooleanSupplier activeWhen) {
        editorWidgets.put(widget, activeWhen);
        return addRenderableWidget(widget);
    }

    /** A change to the edit, after which the buttons show what they can still do. */
    private Button.OnPress change(Runnable change) {
        // Runs the edit first and refreshEditor second, so a button that just made itself
        // pointless, such as start earlier reaching frame 0, turns inactive at once.
        return b -> {
            change.run();
            refreshEditor();
        };
    }

    /**
     * visible follows editing alone, while active also asks each widget's rule; the rules
     * dereference timeline, and the && keeps them from running unless editing is set, which is
     * also the only time timeline is non-null.
     */
    private void refreshEditor() {
        done.visible = editing == null;
        editorWidgets.forEach((widget, activeWhen) -> {
            widget.visible = editing != null;
            widget.active = editing != null && activeWhen.getAsBoolean();
        });
    }

    /** Reads the capes anew: built-in ones first, then the library's, favourites leading each. */
    private void reload() {
        // Both lists are rebuilt in full, so the entries carry fresh metadata after imports, saves
        // and deletes.
        LocalAssetManager library = LocalAssetManager.getInstance();
        known.clear();
        local.clear();
        // Built-in capes keep the enum's order; favourite state does not reorder them here.
        for (KnownCapes cape : KnownCapes.values()) {
            known.add(CapeEntry.known(cape));
        }
        // Non-favourite library capes collect in rest and are appended after the favourites, so
        // each group keeps the library's order.
        List<CapeEntry> rest = new ArrayList<>();
        for (AssetMetadata cape : library.getAllCapes()) {
            (library.isFavorite(cape.hash()) ? local : rest).add(CapeEntry.local(cape));
        }
        local.addAll(rest);
        // The grid is at least one cell wide even when the room leaves it less; the arrays give
        // each section's count, whether it ends in an import cell (only the library's) and zero
        // for the third per-section setting.
        grid = new CapeGridLayout(Math.max(CELL_WIDTH, gridWidth), CELL_WIDTH, CELL_HEIGHT, HEADER, SECTION_GAP,
                new int[] {known.size(), local.size()}, new boolean[] {false, true}, new int[] {0, 0});
        // Clamped rather than reset, so a resize or a reload after an import keeps the view where
        // it was unless the content got shorter.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /**
     * Content height minus the visible grid height, never below 0: content 300 high in a grid 200
     * high scrolls at most 100.
     */
    private double maxScroll() {
        return Math.max(0, grid.contentHeight() - (gridBottom - gridTop));
    }

    private List<CapeEntry> section(int section) {
        return section == 0 ? known : local;
    }

    /** The cape the skin wears, or the built-in "no cape". */
    private String picked() {
        // Mapping null to SkinCapes.NO_CAPE gives the tiles and the room a non-null id to compare
        // against.
        String cape = SkinCapes.assigned(skinHash);
        return cape == null ? SkinCapes.NO_CAPE : cape;
    }

    /**
     * Library capes are keyed by bare hash and built-in ones by their known: id, the same keys
     * used by toggleFavorite, drawTile and the context menu.
     */
    private static String favouriteKey(CapeEntry entry) {
        return entry.isLocal() ? entry.getMetadata().hash() : entry.id();
    }

    // Picking and importing

    private void pick(CapeEntry entry) {
        // The no-cape entry clears the assignment by storing null instead of its id, and any other
        // entry stores its id; wearCapeIfWorn then applies it if the skin is worn.
        KnownCapes cape = entry.getKnown();
        SkinCapes.assign(skinHash, cape != null && cape.isNoCape() ? null : entry.id());
        PlayerSkinMenuScreen.wearCapeIfWorn(skinHash);
    }

    @Override
    public void onFilesDrop(List<Path> paths) {
        importCapes(paths);
    }

    /**
     * Each file is imported on its own, so a bad file adds only its own error toast; the success
     * toast and reload come once at the end, and only when at least one file got in.
     */
    private void importCapes(List<Path> files) {
        int imported = 0;
        for (Path file : files) {
            // String.valueOf because Path.getFileName returns null for a path with no name
            // elements.
            String name = String.valueOf(file.getFileName());
            try {
                LocalAssetManager.getInstance().importCape(file);
                imported++;
            } catch (UserFacingIOException e) {
                // A UserFacingIOException carries its own translation key and arguments, shown
                // after the file name; any other failure is logged with its stack trace and shown
                // as a generic message.
                toast(Component.literal(name + ": ").append(Component.translatable(e.translationKey(), e.args())), ErrorToast.Kind.ERROR);
            } catch (IOException | RuntimeException e) {
                ZentaZaInfo.LOGGER.warn("Unable to import the cape {}", file, e);
                toast(Component.translatable("zentaza.import.failed", name), ErrorToast.Kind.ERROR);
            }
        }
        if (imported > 0) {
            toast(Component.translatable("zentaza.import.done", imported), ErrorToast.Kind.SUCCESS);
            reload();
        }
    }

    /**
     * Toasts are only queued here; extractRenderState draws them and drops them once expired.
     */
    private void toast(Component message, ErrorToast.Kind kind) {
        toasts.add(new ErrorToast(message, kind));
    }

    // The context menu's actions

    @Override
    public void toggleFavorite(CapeEntry entry) {
        // Writes the negation of the current state under the key favouriteKey gives; reload then
        // reorders the library section, so a cape just made a favourite moves to the front.
        LocalAssetManager library = LocalAssetManager.getInstance();
        library.setFavorite(favouriteKey(entry), !library.isFavorite(favouriteKey(entry)));
        reload();
    }

    /** Opens a library cape in the editor: its atlas, split by its frame timing, and a timeline of the edit. */
    @Override
    public void edit(CapeEntry entry) {
        String hash = entry.getMetadata().hash();
        LocalAssetManager library = LocalAssetManager.getInstance();
        try {
            // The full-quality PNG is decoded to find the frame height; a missing texture or an
            // unreadable picture becomes an IOException, so one catch handles every failure and
            // editing stays null.
            byte[] png = library.loadTexture(hash, TextureQuality.FULL);
            BufferedImage picture = png == null ? null : SafeImageReader.readPng(png);
            if (picture == null) throw new IOException("No picture for the cape " + hash);
            AnimationMetadata timing = library.getAnimationMetadata(hash);
            // With no timing the cape counts as one frame, so frameHeight is the whole picture
            // height; otherwise the height is divided evenly, as a 64x512 atlas of 16 frames gives
            // 32, and Math.max keeps it at least 1.
            int frames = timing == null ? 1 : timing.frameCount();
            timeline = new CapeAnimationTimeline(frames, timing);
            frameHeight = Math.max(1, picture.getHeight() / frames);
            source = picture;
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.warn("Unable to open the cape {} in the editor", hash, e);
            toast(Component.translatable("zentaza.cape.editor.failed"), ErrorToast.Kind.ERROR);
            return;
        }
        // Set only after the try succeeds, so the editor does not open on a failed load; editStart
        // restarts playback timing from now.
        editing = entry;
        editStart = System.currentTimeMillis();
        refreshEditor();
    }

    /**
     * Dropping source and timeline together with editing keeps them non-null only while a cape is
     * open.
     */
    private void closeEditor() {
        editing = null;
        source = null;
        timeline = null;
        refreshEditor();
    }

    /** Writes the timeline's frames, each a 2:1 cape frame, as the cape's new atlas and timing. */
    private void saveEdit() {
        // Each output frame is a capeW by capeW/2 slot stacked in the new atlas, and sequence
        // lists in play order which source frame fills each slot, so reversal and ping-pong are
        // baked into the image: a 64-wide source with sequence [0,1,2,1] gives a 64x128 atlas.
        String hash = editing.getMetadata().hash();
        try {
            int capeW = source.getWidth();
            int capeH = capeW / 2;
            int[] sequence = timeline.sequence();
            BufferedImage atlas = new BufferedImage(capeW, capeH * sequence.length, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = atlas.createGraphics();
            for (int i = 0; i < sequence.length; i++) {
                // Reads source frame sequence[i] from its offset of sequence[i] * frameHeight and
                // draws it into the slot that starts at i * capeH.
                CapeAtlasFrames.drawFrame(g, source, sequence[i] * frameHeight, frameHeight, i * capeH, capeW, capeH,
                        0, 0, capeW, capeH);
            }
            // Released once all frames are drawn, before the atlas is handed to saveEditedCape.
            g.dispose();
            LocalAssetManager.getInstance().saveEditedCape(hash, atlas, timeline.toMetadata());
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.warn("Unable to save the edited cape {}", hash, e);
            toast(Component.translatable("zentaza.cape.editor.failed"), ErrorToast.Kind.ERROR);
            return;
        }
        // On success the toast comes first, then the editor closes, the lists reload with the new
        // metadata, and wearCapeIfWorn re-applies the cape if the skin is worn.
        toast(Component.translatable("zentaza.cape.editor.saved"), ErrorToast.Kind.SUCCESS);
        closeEditor();
        reload();
        PlayerSkinMenuScreen.wearCapeIfWorn(skinHash);
    }

    @Override
    public void delete(CapeEntry entry) {
        // delete's result gates the follow-up: built-in entries and failed deletes change nothing.
        if (entry.isLocal() && LocalAssetManager.getInstance().delete(entry.getMetadata().hash())) {
            // A skin whose cape went wears none; the stale id stays hidden in the library.
            PlayerSkinMenuScreen.wearCapeIfWorn(skinHash);
            reload();
        }
    }

    /** Wears this cape on the elytra, or, when it is there already, lets the elytra follow the cape again. */
    @Override
    public void toggleElytra(CapeEntry entry) {
        // Compared by id, so choosing the same cape twice goes back to null, while choosing a
        // different cape replaces the old elytra id.
        boolean onElytra = entry.id().equals(SkinCapes.assignedElytra(skinHash));
        SkinCapes.assignElytra(skinHash, onElytra ? null : entry.id());
        PlayerSkinMenuScreen.wearCapeIfWorn(skinHash);
    }

    // Drawing

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // The order matters: blur and dim first, then the dialog, the grid or editor and the room;
        // the widgets come through super so buttons sit above the panel, and the context menu and
        // toasts go over everything.
        BlurHandler.blurBehindMenu(graphics);
        graphics.fill(0, 0, width, height, 0x60000000);
        DialogFrame.draw(graphics, font, panelX, panelY, panelWidth, panelHeight, DialogFrame.Accent.EDIT,
                ICON_CAPE, editing != null ? Component.translatable("zentaza.context.edit_cape") : title);
        // Read once per frame and shared by the grid and the room, so both agree on which cape is
        // picked.
        String picked = picked();
        if (editing != null) {
            drawEditor(graphics);
        } else {
            drawGrid(graphics, picked, mouseX, mouseY);
        }
        drawRoom(graphics, picked);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        contextMenu.drawOnTop(graphics, mouseX, mouseY);
        // Expired toasts are removed before layout so the rest close the gap; each sits below the
        // one before it by that toast's height plus TOAST_GAP.
        toasts.removeIf(ErrorToast::isExpired);
        int toastTop = MARGIN;
        for (ErrorToast toast : toasts) {
            toast.render(graphics, width - MARGIN - ErrorToast.WIDTH, toastTop);
            toastTop += toast.height() + TOAST_GAP;
        }
    }

    private void drawGrid(GuiGraphicsExtractor graphics, String picked, int mouseX, int mouseY) {
        // Scissored to the grid so scrolled tiles and headers clip at its edges; every y is the
        // layout's content y shifted up by the rounded scroll.
        graphics.enableScissor(gridX, gridTop, gridX + gridWidth, gridBottom);
        int top = gridTop - (int) Math.round(scroll);
        for (int s = 0; s < grid.sections().size(); s++) {
            CapeGridLayout.Section section = grid.sections().get(s);
            UiText.draw(graphics, font, Component.translatable(s == 0 ? "zentaza.cape.section.known"
                    : "zentaza.cape.section.local"), gridX, top + section.top() + 3, LABEL);
            List<CapeEntry> entries = section(s);
            for (int i = 0; i < entries.size(); i++) {
                drawTile(graphics, entries.get(i), gridX + grid.slotX(i), top + grid.cellY(s, i), picked, mouseX, mouseY);
            }
            // The import cell takes the slot after the section's last entry, at a width the layout
            // chooses, and its hover uses the same rectangle test as the tiles.
            if (section.importSlot()) {
                int slot = section.count();
                int x = gridX + grid.slotX(slot);
                int y = top + grid.cellY(s, slot);
                int w = grid.importWidth(slot);
                boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + CELL_HEIGHT;
                ImportZone.draw(graphics, font, x, y, w, CELL_HEIGHT, Component.translatable("zentaza.dropzone.capes.main"),
                        Component.translatable("zentaza.dropzone.skins.click"), hovered);
            }
        }
        graphics.disableScissor();
    }

    /** The frame playing now over its backdrop, the guides shown, and the lines beside the editor's controls. */
    private void drawEditor(GuiGraphicsExtractor graphics) {
        // Repeats initEditor's row and column arithmetic so the labels land beside their controls.
        // The view is a 2:1 box above the controls, as tall as both the free space and half the
        // grid width allow: gridWidth 240 with 150 free gives viewH 120 and viewW 240.
        int rowY = gridBottom - 4 * ROW;
        int endX = gridX + gridWidth / 2;
        int viewH = Math.max(0, Math.min(rowY - 4 - gridTop, gridWidth / 2));
        int viewW = viewH * 2;
        // The backdrop is filled first so it shows through the frame's clear pixels, then the
        // whole 64x32 layout is stretched over it.
        graphics.fill(gridX, gridTop, gridX + viewW, gridTop + viewH, BACKDROPS[backdrop]);
        drawEdited(graphics, 0, 0, 64, 32, gridX, gridTop, viewW, viewH);
        // The cape's own box and the elytra's, in the 64x32 cape layout.
        if (capeGuide.isShown()) outline(graphics, gridX, gridTop, viewW, viewH, 0, 0, 22, 17, EDGE_PICKED);
        if (elytraGuide.isShown()) outline(graphics, gridX, gridTop, viewW, viewH, 22, 0, 46, 22, CapeContextMenu.ELYTRA_TEXT);
        // Start and end are shown one-based, as frame numbers out of sourceFrameCount.
        UiText.draw(graphics, font, Component.translatable("zentaza.cape.editor.start", timeline.start() + 1),
                gridX + 2 * STEP + 6, rowY + 5, LABEL);
        UiText.draw(graphics, font, Component.translatable("zentaza.cape.editor.end", timeline.end() + 1,
                timeline.sourceFrameCount()), endX + 2 * STEP + 6, rowY + 5, LABEL);
        UiText.draw(graphics, font, Component.translatable("zentaza.cape.editor.reverse"), gridX + 28, rowY + ROW + 5, LABEL);
        UiText.draw(graphics, font, Component.translatable("zentaza.cape.editor.ping_pong"), endX + 28, rowY + ROW + 5, LABEL);
        UiText.drawCentered(graphics, font, timeline.speedLabel(), gridX + STEP + 20, rowY + 2 * ROW + 5, LABEL);
        // Shown while the output exceeds MAX_FRAMES, the same condition that keeps Save inactive.
        if (!timeline.fitsFrameLimit()) {
            UiText.draw(graphics, font, Component.translatable("zentaza.cape.editor.too_many", timeline.outputFrameCount(),
                    CapeAnimationTimeline.MAX_FRAMES), endX, rowY + 2 * ROW + 5, DANGER);
        }
    }

    /**
     * A part of the edited cape's frame playing now, given in the 64x32 cape layout, stretched
     * over x, y, w, h.
     */
    private void drawEdited(GuiGraphicsExtractor graphics, int u, int v, int regionW, int regionH, int x, int y, int w, int h) {
        // The texture is looked up by the cape's id and source supplies only sizes: the 64x32
        // layout is scaled by width/64 and frameHeight/32, then offset to the playing frame. A
        // 128-wide source with 64-high frames scales by 2, so region 1,1,10,16 of frame 3 reads
        // 20x32 from u 2, v 194. Nothing is drawn until a texture exists.
        Identifier texture = CapeService.getInstance().getCapeLocation(null, editing.id());
        if (texture == null) return;
        int frame = timeline.sourceFrameAt(System.currentTimeMillis() - editStart);
        float scaleX = source.getWidth() / 64F;
        float scaleY = frameHeight / 32F;
        GuiCompat.blit(graphics, texture, x, y, w, h, u * scaleX, frame * frameHeight + v * scaleY,
                Math.max(1, Math.round(regionW * scaleX)), Math.max(1, Math.round(regionH * scaleY)),
                source.getWidth(), source.getHeight());
    }

    /** A one-pixel frame around the part u0, v0 to u1, v1 of the 64x32 layout drawn at x, y, w, h. */
    private static void outline(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int u0, int v0, int u1, int v1,
            int color) {
        // Layout coordinates map to the screen by proportion; top and bottom are drawn full width
        // and the sides only between them, so no corner is filled twice.
        int left = x + u0 * w / 64;
        int top = y + v0 * h / 32;
        int right = x + u1 * w / 64;
        int bottom = y + v1 * h / 32;
        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top + 1, left + 1, bottom - 1, color);
        graphics.fill(right - 1, top + 1, right, bottom - 1, color);
    }

    private void drawTile(GuiGraphicsExtractor graphics, CapeEntry entry, int x, int y, String picked,
            int mouseX, int mouseY) {
        // A picked tile gets the blue edge, and a hovered one a lighter version of whichever edge
        // it has.
        boolean hovered = mouseX >= x && mouseX < x + CELL_WIDTH && mouseY >= y && mouseY < y + CELL_HEIGHT;
        int edge = entry.id().equals(picked) ? EDGE_PICKED : EDGE;
        CapeTileArt.card(graphics, x, y, CELL_WIDTH, CELL_HEIGHT, hovered ? CapeTileArt.lighter(edge) : edge, FACE);
        // The cape art is 20x32, centred near the top; the name, cut with an ellipsis to fit, sits
        // 14 above the bottom, the star marks a favourite at the top right and the wings mark the
        // elytra's cape at the top left.
        drawCape(graphics, entry, x + (CELL_WIDTH - 20) / 2, y + 6, 20, 32);
        UiText.drawCentered(graphics, font, fit(entry.getFriendlyName(), CELL_WIDTH - 4), x + CELL_WIDTH / 2,
                y + CELL_HEIGHT - 14, LABEL);
        if (LocalAssetManager.getInstance().isFavorite(favouriteKey(entry))) {
            CapeEditorStyle.icon(graphics, CapeContextMenu.ICON_STAR, x + CELL_WIDTH - 10, y + 3, FAVOURITE);
        }
        if (entry.id().equals(SkinCapes.assignedElytra(skinHash))) {
            CapeEditorStyle.icon(graphics, CapeEditorStyle.ICON_WINGS, x + 3, y + 3, CapeContextMenu.ELYTRA_TEXT);
        }
    }

    /** The cape's outer face, the first frame of its atlas; "no cape" gets a dashed outline. */
    private void drawCape(GuiGraphicsExtractor graphics, CapeEntry entry, int x, int y, int w, int h) {
        // Samples the 10x16 region at 1,1 of a 64x32 layout; the texture height given to blit is
        // 32 per frame, so on an animated atlas that region falls in frame 0.
        KnownCapes known = entry.getKnown();
        if (known != null && known.isNoCape()) {
            CapeTileArt.dashedOutline(graphics, x, y, w, h, EDGE);
            return;
        }
        Identifier texture = CapeService.getInstance().getCapeLocation(null, entry.id());
        if (texture == null) return;
        int frames = entry.isLocal() ? Math.max(1, entry.getMetadata().frameCount()) : 1;
        GuiCompat.blit(graphics, texture, x, y, w, h, 1, 1, 10, 16, 64, 32 * frames);
    }

    /** The room beside the grid: the picked cape at the size the room allows. */
    private void drawRoom(GuiGraphicsExtractor graphics, String picked) {
        // The room card spans the grid's height; the player scale from CapeEditorRoom gives a cape
        // 1.6 times the scale high and 10/16 of that wide, centred in the card, so scale 50 gives
        // a cape 80 high and 50 wide.
        int roomTop = gridTop;
        CapeTileArt.card(graphics, roomX, roomTop, roomWidth, gridBottom - roomTop, EDGE, FACE);
        float scale = CapeEditorRoom.playerScale(roomWidth, (gridBottom - roomTop) / 2.0F);
        int h = Math.round(scale * 1.6F);
        int w = h * 10 / 16;
        int x = roomX + (roomWidth - w) / 2;
        int y = roomTop + (gridBottom - roomTop - h) / 2;
        // While editing, the open cape shows whatever is picked; otherwise the picked id is looked
        // up in both lists, and an id found in neither, such as that of a deleted library cape,
        // shows nothing.
        CapeEntry entry = editing != null ? editing : entryOf(picked);
        if (entry != null) {
            // While editing, the outer face of the frame playing now.
            if (editing != null) {
                drawEdited(graphics, 1, 1, 10, 16, x, y, w, h);
            } else {
                drawCape(graphics, entry, x, y, w, h);
            }
            UiText.drawCentered(graphics, font, fit(entry.getFriendlyName(), roomWidth - 8), roomX + roomWidth / 2,
                    gridBottom - 14, LABEL);
        }
    }

    @Nullable
    private CapeEntry entryOf(String id) {
        for (List<CapeEntry> entries : List.of(known, local)) {
            for (CapeEntry entry : entries) {
                if (entry.id().equals(id)) return entry;
            }
        }
        return null;
    }

    /**
     * Returns the text unchanged when it fits, otherwise cuts it to leave room for the ellipsis,
     * never to a negative width.
     */
    private String fit(String text, int room) {
        return font.width(text) <= room ? text : font.plainSubstrByWidth(text, Math.max(0, room - font.width("…"))) + "…";
    }

    // Input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // An open context menu gets the click first, then the screen's widgets, so buttons win
        // over the grid; while editing the grid takes no clicks.
        if (contextMenu.mouseClicked(event, doubleClick)) return true;
        if (super.mouseClicked(event, doubleClick)) return true;
        if (editing != null) return false;
        double mouseX = GuiCompat.mouseX(event);
        double mouseY = GuiCompat.mouseY(event);
        int button = GuiCompat.mouseButton(event);
        // Outside the grid's visible rectangle nothing is hit, which also keeps clicks off tiles
        // that the scissor clips away.
        if (mouseX < gridX || mouseX >= gridX + gridWidth || mouseY < gridTop || mouseY >= gridBottom) return false;
        // The hit test works in content coordinates: x from the grid's left, y from its top plus
        // the scroll.
        CapeGridLayout.Hit hit = grid.hitTest((int) mouseX - gridX, (int) (mouseY - gridTop + scroll));
        if (hit == null) return false;
        if (hit.importSlot()) {
            // Button 1 on the import cell opens the file picker, whose callback runs importCapes;
            // any other button on it is consumed without effect.
            if (button == 1) FilePicker.pick(title.getString(), "Capes", PATTERNS, this::importCapes);
            return true;
        }
        CapeEntry entry = section(hit.section()).get(hit.index());
        // Button 3 opens the context menu at the pointer with the entry's favourite and elytra
        // state and the screen size; button 1 picks the cape, and other buttons are consumed.
        if (button == 3) {
            contextMenu.open(entry, LocalAssetManager.getInstance().isFavorite(favouriteKey(entry)), true,
                    entry.id().equals(SkinCapes.assignedElytra(skinHash)), (int) mouseX, (int) mouseY, width, height);
            return true;
        }
        if (button == 1) pick(entry);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolls only over the grid and only outside the editor; an open context menu is closed
        // since its tile moves. One notch of deltaY moves half a cell, 30 units.
        if (editing == null && mouseX >= gridX && mouseX < gridX + gridWidth && mouseY >= gridTop && mouseY < gridBottom) {
            contextMenu.close();
            scroll = Math.max(0, Math.min(maxScroll(), scroll - deltaY * CELL_HEIGHT / 2.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    @Override
    public void removed() {
        // Undoes the scale that init followed, then releases the blur that extractRenderState
        // used.
        if (minecraft != null) MenuGuiScale.leave(minecraft, this);
        super.removed();
        BlurHandler.cleanup();
    }

    @Override
    public void onClose() {
        // A close while editing only leaves the editor and drops the edit; a second close returns
        // to the parent.
        if (editing != null) {
            closeEditor();
            return;
        }
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * Left empty so the blur and dim drawn in extractRenderState are the only background.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }
}
