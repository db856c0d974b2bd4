/*
 * Shows a centred dialog whose body is an import tile that opens a file picker; picked files and
 * files dropped on the screen both go through importSkins. importSkins turns SkinImporter's
 * outcome into toasts, which build up in a list and stack down the top-right corner until each one
 * expires. Each frame draws the parent screen behind a blur and a dim layer, then the panel and
 * its widgets, then the toasts. MenuGuiScale.follow runs on init and MenuGuiScale.leave runs on
 * removal. A click outside the panel or on the close button returns to the parent.
 */
package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.effect.BlurHandler;
import com.zentaza.mod.client.gui.util.DialogFrame;
import com.zentaza.mod.client.gui.util.MenuGuiScale;
import com.zentaza.mod.client.gui.widget.DialogCloseButton;
import com.zentaza.mod.client.gui.widget.ErrorToast;
import com.zentaza.mod.client.gui.widget.ImportTileButton;
import com.zentaza.mod.client.importing.SkinImporter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Dialog for bringing skins into the library: files dropped on it, or picked after a click on the
 * drop zone, are imported; each file that is not taken gets a toast with the reason.
 */
@OnlyIn(Dist.CLIENT)
public class UploadScreen extends Screen {
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 170;
    private static final int MARGIN = 8;
    private static final int TOAST_GAP = 4;
    private static final String[] PATTERNS = {"*.png", "*.jpg", "*.jpeg", "*.cpmmodel"};

    private final Screen parent;
    private final List<ErrorToast> toasts = new ArrayList<>();
    private int panelX, panelY;

    public UploadScreen(Screen parent) {
        super(Component.translatable("zentaza.screen.upload.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (minecraft != null) MenuGuiScale.follow(minecraft, this, parent);
        super.init();
        // Integer division centres the panel, flooring an odd remainder; a 420-wide window gives
        // panelX (420 - 300) / 2 = 60.
        panelX = (width - PANEL_WIDTH) / 2;
        panelY = (height - PANEL_HEIGHT) / 2;
        int top = DialogFrame.bodyTop(panelY) + MARGIN;
        // The tile fills the body inside an 8-pixel margin: 284 wide, and from bodyTop + 8 down to
        // bodyBottom - 8.
        addRenderableWidget(new ImportTileButton(panelX + MARGIN, top, PANEL_WIDTH - 2 * MARGIN,
                DialogFrame.bodyBottom(panelY, PANEL_HEIGHT) - MARGIN - top,
                b -> FilePicker.pick(title.getString(), "Skins", PATTERNS, this::importFiles)));
        // The close button sits in the header's right end, centred on the header band.
        addRenderableWidget(new DialogCloseButton(panelX + PANEL_WIDTH - DialogCloseButton.SIZE - 5,
                panelY + (DialogFrame.HEADER_HEIGHT - DialogCloseButton.SIZE) / 2 + 1, CommonComponents.GUI_DONE,
                b -> onClose()));
    }

    @Override
    public void onFilesDrop(List<Path> paths) {
        importFiles(paths);
    }

    private void importFiles(List<Path> files) {
        // Each batch is appended, so toasts from earlier imports stay above newer ones until they
        // expire.
        toasts.addAll(importSkins(files));
    }

    /** Imports skin files into the library: a toast for each file not taken, and one for those taken. */
    static List<ErrorToast> importSkins(List<Path> files) {
        // Three files where one is a default skin and two import give one ERROR toast, then one
        // SUCCESS toast carrying the count 2. An empty list gives no toasts.
        SkinImporter.Outcome outcome = SkinImporter.importSkins(files);
        List<ErrorToast> told = new ArrayList<>();
        for (Component problem : outcome.problems()) {
            told.add(new ErrorToast(problem, ErrorToast.Kind.ERROR));
        }
        if (!outcome.imported().isEmpty()) {
            told.add(new ErrorToast(Component.translatable("zentaza.import.done", outcome.imported().size()),
                    ErrorToast.Kind.SUCCESS));
        }
        return told;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // Parent, blur, dim overlay, then the panel, as the other dialogs draw.
        if (parent != null) BlurHandler.renderParent(parent, graphics, partialTicks);
        BlurHandler.renderBlur(graphics);
        graphics.fill(0, 0, width, height, 0x60000000);
        DialogFrame.draw(graphics, font, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, DialogFrame.Accent.UPLOAD,
                DialogFrame.ICON_UPLOAD, title);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        // Expired toasts are dropped before the layout pass, so the ones left close up without
        // gaps.
        toasts.removeIf(ErrorToast::isExpired);
        int top = MARGIN;
        for (ErrorToast toast : toasts) {
            toast.render(graphics, width - MARGIN - ErrorToast.WIDTH, top);
            // Toasts stack downward from y = 8, each one placed 4 pixels below the previous
            // toast's height.
            top += toast.height() + TOAST_GAP;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = GuiCompat.mouseX(event);
        double my = GuiCompat.mouseY(event);
        // A click outside the panel closes the dialog.
        if (mx < panelX || mx > panelX + PANEL_WIDTH || my < panelY || my > panelY + PANEL_HEIGHT) {
            onClose();
            return true;
        }
        // Clicks inside the panel reach the tile and the close button.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void removed() {
        if (minecraft != null) MenuGuiScale.leave(minecraft, this);
        super.removed();
        // The blur is cleaned up after the superclass's removal steps.
        BlurHandler.cleanup();
    }

    @Override
    public void onClose() {
        // Shows the parent again; with a null parent, setScreen(null) leaves no screen open.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the dialog is open.
        return false;
    }

    /** Left empty: the parent, blur and dim layer are drawn in extractRenderState. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Also left empty, so only BlurHandler's blur is drawn behind the panel.
     */
    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }
}
