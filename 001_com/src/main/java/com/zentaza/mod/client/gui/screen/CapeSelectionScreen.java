package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.effect.BlurHandler;
import com.zentaza.mod.client.gui.util.DialogFrame;
import com.zentaza.mod.client.gui.util.MenuGuiScale;
import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.client.gui.widget.CapeEditorStyle;
import com.zentaza.mod.client.gui.widget.CapeToolButton;
import com.zentaza.mod.client.gui.widget.ErrorToast;
import com.zentaza.mod.client.gui.widget.ImportZone;
import com.zentaza.mod.client.services.CapeService;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.SkinCapes;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.KnownCapes;
import com.zentaza.mod.common.util.UserFacingIOException;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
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
 * screen); a right click opens the cape's context menu.
 */
@OnlyIn(Dist.CLIENT)
public class CapeSelectionScreen extends Screen implements CapeContextMenu.Actions {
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
    private static final String[] PATTERNS = {"*.png", "*.gif"};

    /** 9x9 cape, for the title. */
    private static final String[] ICON_CAPE = {
        ".#######.", "#########", "#########", "#########", "#########",
        "#########", "#########", "#.#.#.#.#", "........."
    };

    private final Screen parent;
    private final String skinHash;
    private final CapeContextMenu contextMenu = new CapeContextMenu(this);
    private final List<ErrorToast> toasts = new ArrayList<>();
    private final List<CapeEntry> known = new ArrayList<>();
    private final List<CapeEntry> local = new ArrayList<>();

    private CapeGridLayout grid;
    private int panelX, panelY, panelWidth, panelHeight;
    private int gridX, gridTop, gridWidth, gridBottom;
    private int roomX, roomWidth;
    private double scroll;

    public CapeSelectionScreen(Screen parent, String skinHash) {
        super(Component.translatable("zentaza.button.cape"));
        this.parent = parent;
        this.skinHash = skinHash;
    }

    @Override
    protected void init() {
        if (minecraft != null) MenuGuiScale.follow(minecraft, this, parent);
        super.init();
        contextMenu.close();
        panelX = MARGIN;
        panelY = MARGIN;
        panelWidth = width - 2 * MARGIN;
        panelHeight = height - 2 * MARGIN;
        roomWidth = CapeEditorRoom.width(width);
        roomX = panelX + panelWidth - MARGIN - roomWidth;
        gridX = panelX + MARGIN;
        gridTop = DialogFrame.bodyTop(panelY) + 4;
        gridWidth = roomX - MARGIN - gridX;
        int toolY = DialogFrame.bodyBottom(panelY, panelHeight) - MARGIN - TOOL_HEIGHT;
        gridBottom = toolY - 4;
        int doneWidth = CapeToolButton.contentWidth(font.width(CommonComponents.GUI_DONE)) + CapeToolButton.TEXT_MARGIN;
        addRenderableWidget(new CapeToolButton(roomX + roomWidth - doneWidth, toolY, doneWidth, TOOL_HEIGHT, null,
                CommonComponents.GUI_DONE, CommonComponents.GUI_DONE, b -> onClose()));
        reload();
    }

    /** Reads the capes anew: built-in ones first, then the library's, favourites leading each. */
    private void reload() {
        LocalAssetManager library = LocalAssetManager.getInstance();
        known.clear();
        local.clear();
        for (KnownCapes cape : KnownCapes.values()) {
            known.add(CapeEntry.known(cape));
        }
        List<CapeEntry> rest = new ArrayList<>();
        for (AssetMetadata cape : library.getAllCapes()) {
            (library.isFavorite(cape.hash()) ? local : rest).add(CapeEntry.local(cape));
        }
        local.addAll(rest);
        grid = new CapeGridLayout(Math.max(CELL_WIDTH, gridWidth), CELL_WIDTH, CELL_HEIGHT, HEADER, SECTION_GAP,
                new int[] {known.size(), local.size()}, new boolean[] {false, true}, new int[] {0, 0});
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private double maxScroll() {
        return Math.max(0, grid.contentHeight() - (gridBottom - gridTop));
    }

    private List<CapeEntry> section(int section) {
        return section == 0 ? known : local;
    }

    /** The cape the skin wears, or the built-in "no cape". */
    private String picked() {
        String cape = SkinCapes.assigned(skinHash);
        return cape == null ? SkinCapes.NO_CAPE : cape;
    }

    private static String favouriteKey(CapeEntry entry) {
        return entry.isLocal() ? entry.getMetadata().hash() : entry.id();
    }

    // Picking and importing

    private void pick(CapeEntry entry) {
        KnownCapes cape = entry.getKnown();
        SkinCapes.assign(skinHash, cape != null && cape.isNoCape() ? null : entry.id());
        PlayerSkinMenuScreen.wearCapeIfWorn(skinHash);
    }

    @Override
    public void onFilesDrop(List<Path> paths) {
        importCapes(paths);
    }

    private void importCapes(List<Path> files) {
        int imported = 0;
        for (Path file : files) {
            String name = String.valueOf(file.getFileName());
            try {
                LocalAssetManager.getInstance().importCape(file);
                imported++;
            } catch (UserFacingIOException e) {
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

    private void toast(Component message, ErrorToast.Kind kind) {
        toasts.add(new ErrorToast(message, kind));
    }

    // The context menu's actions

    @Override
    public void toggleFavorite(CapeEntry entry) {
        LocalAssetManager library = LocalAssetManager.getInstance();
        library.setFavorite(favouriteKey(entry), !library.isFavorite(favouriteKey(entry)));
        reload();
    }

    /** No editor is built for local capes yet; the row does nothing. */
    @Override
    public void edit(CapeEntry entry) {
    }

    @Override
    public void delete(CapeEntry entry) {
        if (entry.isLocal() && LocalAssetManager.getInstance().delete(entry.getMetadata().hash())) {
            // A skin whose cape went wears none; the stale id stays hidden in the library.
            PlayerSkinMenuScreen.wearCapeIfWorn(skinHash);
            reload();
        }
    }

    /** Wears this cape on the elytra, or, when it is there already, lets the elytra follow the cape again. */
    @Override
    public void toggleElytra(CapeEntry entry) {
        boolean onElytra = entry.id().equals(SkinCapes.assignedElytra(skinHash));
        SkinCapes.assignElytra(skinHash, onElytra ? null : entry.id());
        PlayerSkinMenuScreen.wearCapeIfWorn(skinHash);
    }

    // Drawing

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        BlurHandler.blurBehindMenu(graphics);
        graphics.fill(0, 0, width, height, 0x60000000);
        DialogFrame.draw(graphics, font, panelX, panelY, panelWidth, panelHeight, DialogFrame.Accent.EDIT,
                ICON_CAPE, title);
        String picked = picked();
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
        drawRoom(graphics, picked);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        contextMenu.drawOnTop(graphics, mouseX, mouseY);
        toasts.removeIf(ErrorToast::isExpired);
        int toastTop = MARGIN;
        for (ErrorToast toast : toasts) {
            toast.render(graphics, width - MARGIN - ErrorToast.WIDTH, toastTop);
            toastTop += toast.height() + TOAST_GAP;
        }
    }

    private void drawTile(GuiGraphicsExtractor graphics, CapeEntry entry, int x, int y, String picked,
            int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + CELL_WIDTH && mouseY >= y && mouseY < y + CELL_HEIGHT;
        int edge = entry.id().equals(picked) ? EDGE_PICKED : EDGE;
        CapeTileArt.card(graphics, x, y, CELL_WIDTH, CELL_HEIGHT, hovered ? CapeTileArt.lighter(edge) : edge, FACE);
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
        int roomTop = gridTop;
        CapeTileArt.card(graphics, roomX, roomTop, roomWidth, gridBottom - roomTop, EDGE, FACE);
        float scale = CapeEditorRoom.playerScale(roomWidth, (gridBottom - roomTop) / 2.0F);
        int h = Math.round(scale * 1.6F);
        int w = h * 10 / 16;
        CapeEntry entry = entryOf(picked);
        if (entry != null) {
            drawCape(graphics, entry, roomX + (roomWidth - w) / 2, roomTop + (gridBottom - roomTop - h) / 2, w, h);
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

    private String fit(String text, int room) {
        return font.width(text) <= room ? text : font.plainSubstrByWidth(text, Math.max(0, room - font.width("…"))) + "…";
    }

    // Input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (contextMenu.mouseClicked(event, doubleClick)) return true;
        if (super.mouseClicked(event, doubleClick)) return true;
        double mouseX = GuiCompat.mouseX(event);
        double mouseY = GuiCompat.mouseY(event);
        int button = GuiCompat.mouseButton(event);
        if (mouseX < gridX || mouseX >= gridX + gridWidth || mouseY < gridTop || mouseY >= gridBottom) return false;
        CapeGridLayout.Hit hit = grid.hitTest((int) mouseX - gridX, (int) (mouseY - gridTop + scroll));
        if (hit == null) return false;
        if (hit.importSlot()) {
            if (button == 1) FilePicker.pick(title.getString(), "Capes", PATTERNS, this::importCapes);
            return true;
        }
        CapeEntry entry = section(hit.section()).get(hit.index());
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
        if (mouseX >= gridX && mouseX < gridX + gridWidth && mouseY >= gridTop && mouseY < gridBottom) {
            contextMenu.close();
            scroll = Math.max(0, Math.min(maxScroll(), scroll - deltaY * CELL_HEIGHT / 2.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        if (minecraft != null) MenuGuiScale.leave(minecraft, this);
        super.removed();
        BlurHandler.cleanup();
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }
}
