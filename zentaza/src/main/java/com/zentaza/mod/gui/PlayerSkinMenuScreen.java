/*
 * Builds and runs a skin picker screen: a centered panel with a username box and add button, a
 * list of saved skins, import, website and cape buttons, and, when a preview widget is supplied,
 * model buttons, a rotate button and the preview itself. calculateAdaptiveDimensions sizes
 * everything before m_7856_ places the widgets, and refreshSkinList then fills the list from the
 * config and writes it back. User actions go to SkinMenuLogicHandler, which calls back into the
 * public setters and updateAllWidgets. Typing schedules a delayed preview that m_86600_ fires
 * after SEARCH_DELAY ticks, and closing saves pending changes, restores the GUI scale and returns
 * to the parent.
 */
package com.zentaza.mod.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.LocalSkinManager;
import com.zentaza.mod.gui.list.SkinEntry;
import com.zentaza.mod.gui.list.SkinList;
import com.zentaza.mod.gui.logic.SkinMenuLogicHandler;
import com.zentaza.mod.gui.utils.GuiScaleManager;
import com.zentaza.mod.gui.widgets.LinkButton;
import com.zentaza.mod.util.KnownCapes;
import com.zentaza.mod.util.SkinData;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Skin management screen with a saved skin list, optional player preview and adaptive layout.
 */
public class PlayerSkinMenuScreen extends Screen {
    /**
     * Screen shown again by m_7379_ on close; when it is a TitleScreen, its panorama is reused as
     * this screen's background.
     */
    private final Screen parent;
    /**
     * Optional preview; when null, m_7856_ gives the list the full inner panel width and skips the
     * model buttons, rotate button and preview placement, and updatePreview loads nothing.
     */
    @Nullable
    private final PlayerWidget playerWidget;
    private final SkinMenuLogicHandler logicHandler;
    /**
     * True only when the parent is a TitleScreen; it selects the panorama background in m_88315_
     * and is passed on to CapeSelectionScreen.
     */
    private final boolean renderPanorama;

    private EditBox usernameBox;
    private SkinList skinList;
    private Button applyButton;
    private Button addButton;
    private Button classicModelButton;
    private Button slimModelButton;
    private Button capeSelectionButton;
    private Button rotateButton;

    /**
     * Set by setLoadingState; while true the apply, add and model buttons are made inactive and
     * the apply button shows loadingMessage instead of its normal label.
     */
    private boolean isApplyingSkin = false;
    private String loadingMessage = "";

    /**
     * Countdown in ticks for the delayed preview: schedulePreviewUpdate sets it to SEARCH_DELAY,
     * m_86600_ lowers it once per tick and acts when it reaches zero, and updatePreviewImmediately
     * sets it to 0 so a pending countdown cannot fire a second load.
     */
    private int searchDelayTicks = 0;
    private static final int SEARCH_DELAY = 10;
    /**
     * Username last sent to the preview; m_86600_ skips the delayed update when the box equals it
     * ignoring case, so retyping the same name does not reload the skin.
     */
    private String lastPreviewedUsername = "";

    /**
     * Tooltip requested during the current frame through setTooltip; cleared at the start of
     * m_88315_ and drawn after the widgets.
     */
    private Tooltip nextTooltip;
    /**
     * Raised by setUsernameBoxValue around its own write so that text set by code is not forwarded
     * to the logic handler as a user edit.
     */
    private boolean suppressUsernameChangeEvent = false;

    /**
     * Either the title screen's own panorama, read by reflection, or a new renderer on the game's
     * panorama textures; also handed to CapeSelectionScreen so both screens share the background.
     */
    private PanoramaRenderer panorama;

    // --- Adaptive Layout Constants ---
    private static final int MIN_PANEL_WIDTH = 340;
    /**
     * Panel width starts as f_96543_ times PANEL_WIDTH_RATIO, with these limits as lower and upper
     * bounds and the upper bound also at most f_96543_ minus 40.
     */
    private static final int MAX_PANEL_WIDTH = 500;
    private static final int MIN_PANEL_HEIGHT = 280;
    private static final float PANEL_WIDTH_RATIO = 0.5F;
    private static final float PANEL_HEIGHT_RATIO = 0.8F;
    /**
     * The two side ratios add up to 0.95 of panelWidth and are used only when a preview widget
     * exists.
     */
    private static final float LEFT_PANEL_RATIO = 0.6F;
    private static final float RIGHT_PANEL_RATIO = 0.35F;

    // --- Base sizing and spacing before scaling ---
    private static final int PADDING = 6;
    /**
     * Unscaled sizes; calculateAdaptiveDimensions multiplies them by getScaleFactor and floors
     * them at 4, 2 and 16, with the component height also capped at 24.
     */
    private static final int SPACING = 4;
    private static final int COMPONENT_HEIGHT = 20;

    // --- Dynamic layout variables that adapt to available space ---
    private int panelWidth, panelHeight;
    /**
     * Recomputed on every layout pass by calculateAdaptiveDimensions and m_7856_, and read by
     * m_88315_ to draw the panel and title.
     */
    private int panelX, panelY;
    private int leftPanelWidth, rightPanelWidth;
    private int scaledPadding, scaledSpacing, scaledComponentHeight;

    // --- Icon Button Textures ---
    private static final ResourceLocation DISCORD_ICON = ResourceLocation.fromNamespaceAndPath("zentaza", "textures/gui/discord_icon.png");
    /**
     * Icons for the three LinkButtons placed in the panel's top-right corner, each paired with one
     * of the URL constants below.
     */
    private static final ResourceLocation CURSEFORGE_ICON = ResourceLocation.fromNamespaceAndPath("zentaza", "textures/gui/curseforge_icon.png");
    private static final ResourceLocation MODRINTH_ICON = ResourceLocation.fromNamespaceAndPath("zentaza", "textures/gui/modrinth_icon.png");

    private static final String DISCORD_URL = "https://chat.example/invite";
    private static final String CURSEFORGE_URL = "https://downloads.example/mod-page";
    private static final String MODRINTH_URL = "https://mods.example/mod-page";

    private boolean firstInit = true;

    /**
     * Creates the logic handler bound to this screen and picks the background: for a TitleScreen
     * parent it reads the private panorama field by reflection so the same background continues,
     * and on any exception it logs an error and builds a new renderer instead.
     */
    public PlayerSkinMenuScreen(Screen parent, @Nullable PlayerWidget playerWidget) {
        super(Component.m_237113_("Change Player Skin"));
        this.parent = parent;
        this.playerWidget = playerWidget;
        this.logicHandler = new SkinMenuLogicHandler(this);
        this.renderPanorama = parent instanceof TitleScreen;
        if (this.renderPanorama) {
            try {
                Field panoramaField = TitleScreen.class.getDeclaredField("panorama");
                panoramaField.setAccessible(true);
                this.panorama = (PanoramaRenderer) panoramaField.get(parent);
            } catch (Exception e) {
                ZentaZa.LOGGER.error("Could not get panorama from TitleScreen, creating a new one.", e);
                this.panorama = new PanoramaRenderer(new CubeMap(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/title/background/panorama")));
            }
        } else {
            this.panorama = new PanoramaRenderer(new CubeMap(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/title/background/panorama")));
        }
    }

    @Override
    protected void m_7856_() {
        // On the first m_7856_ the menu GUI scale is applied; when setMenuGuiScale returns true
        // the method returns before building any widget, so the layout comes from a later call,
        // and firstInit is cleared first so that call goes straight through.
        if (this.firstInit) {
            this.firstInit = false;
            if (GuiScaleManager.setMenuGuiScale(GuiScaleManager.getOptimalMenuScale())) {
                return;
            }
        }
        super.m_7856_();

        boolean hasGeckoPreview = (this.playerWidget != null);

        // Calculate adaptive dimensions first
        calculateAdaptiveDimensions();

        // Centers the panel; at 854 by 480 with a scale factor of 1.0 the panel is 427 by 384, so
        // panelX is 213 and panelY is 48.
        this.panelX = (this.f_96543_ - this.panelWidth) / 2;
        this.panelY = (this.f_96544_ - this.panelHeight) / 2;

        if (hasGeckoPreview) {
            // With a preview the left side takes 60% and the right 35%, e.g. panelWidth 427 gives
            // 256 and 149; without one the left side spans the panel minus both paddings.
            this.leftPanelWidth = (int) (this.panelWidth * LEFT_PANEL_RATIO);
            this.rightPanelWidth = (int) (this.panelWidth * RIGHT_PANEL_RATIO);
        } else {
            this.leftPanelWidth = this.panelWidth - (this.scaledPadding * 2);
            this.rightPanelWidth = 0;
        }

        // Adaptive component sizing
        int topSectionHeight = this.scaledPadding + this.scaledComponentHeight + this.scaledPadding + this.scaledComponentHeight + this.scaledSpacing;
        int bottomSectionHeight;

        // Below the list there are three button rows with a preview (model row, four-button row,
        // done) and two without; with the same values that is 74 or 50.
        if (hasGeckoPreview) {
            bottomSectionHeight = (this.scaledComponentHeight * 3) + (this.scaledSpacing * 2) + this.scaledPadding;
        } else {
            bottomSectionHeight = (this.scaledComponentHeight * 2) + this.scaledSpacing + this.scaledPadding;
        }

        // The skin list gets whatever height remains; for panelHeight 384 that is 254 with a
        // preview and 278 without.
        int listHeight = this.panelHeight - topSectionHeight - bottomSectionHeight;
        int componentX = this.panelX + this.scaledPadding;
        // First row below the title; the username box and add button share this y.
        int yPos = this.panelY + this.scaledPadding + this.scaledComponentHeight + this.scaledPadding;

        int addButtonWidth = this.scaledComponentHeight;
        // The add button is square, its side equal to the component height, and the box fills the
        // rest of the left side, e.g. 256 - 20 - 4 = 232.
        int usernameBoxWidth = this.leftPanelWidth - addButtonWidth - this.scaledSpacing;
        this.usernameBox = new EditBox(this.f_96547_, componentX, yPos, usernameBoxWidth, this.scaledComponentHeight, Component.m_237113_("Skin Username"));
        this.usernameBox.m_94151_(this::onUsernameBoxChanged);
        m_142416_(this.usernameBox);

        this.addButton = m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> this.logicHandler.addOrUpdateSkinInList())
                .m_252987_(componentX + usernameBoxWidth + this.scaledSpacing, yPos, addButtonWidth, this.scaledComponentHeight)
                .m_253136_());

        yPos += this.scaledComponentHeight + this.scaledSpacing;
        // The list starts one spacing below the username row and is as wide as the left side.
        this.skinList = new SkinList(this, this.f_96541_, this.leftPanelWidth, listHeight, yPos, 40);
        this.skinList.m_93488_(false);
        this.skinList.m_93496_(false);
        this.skinList.m_93507_(componentX);
        m_142416_(this.skinList);

        // Bottom rows are placed upward from the panel's inner bottom edge: the done button first,
        // then the four-button row, then the model row when a preview exists.
        int bottomY = this.panelY + this.panelHeight - this.scaledPadding;
        int fullWidthX = this.panelX + this.scaledPadding;
        int fullComponentWidth = this.panelWidth - (this.scaledPadding * 2);

        bottomY -= this.scaledComponentHeight;
        // The done button closes through m_7379_, so pending changes are saved on the way out.
        this.applyButton = m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(fullWidthX, bottomY, fullComponentWidth, this.scaledComponentHeight).m_253136_());
        bottomY -= (this.scaledComponentHeight + this.scaledSpacing);

        // Four equal buttons with three gaps; an inner width of 415 gives (415 - 12) / 4 = 100,
        // with the leftover pixels dropped by integer division.
        int fourButtonWidth = (fullComponentWidth - (this.scaledSpacing * 3)) / 4;
        m_142416_(Button.m_253074_(Component.m_237113_("Import Skin"), button -> openFileDialog())
                .m_252987_(fullWidthX, bottomY, fourButtonWidth, this.scaledComponentHeight).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("HD Skin Website"), button -> Util.m_137581_().m_137646_("https://mcskins.top/128x128/"))
                .m_252987_(fullWidthX + (fourButtonWidth + this.scaledSpacing), bottomY, fourButtonWidth, this.scaledComponentHeight).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Skin Website"), button -> Util.m_137581_().m_137646_("https://laby.net/skins?order=trending_30d"))
                .m_252987_(fullWidthX + (fourButtonWidth + this.scaledSpacing) * 2, bottomY, fourButtonWidth, this.scaledComponentHeight).m_253136_());
        // Opens the cape picker seeded with the current cape id; the chosen cape comes back
        // through logicHandler.setCape, and the label is filled in later by updateCapeButtonText.
        this.capeSelectionButton = m_142416_(Button.m_253074_(Component.m_237119_(), b -> this.f_96541_.m_91152_(new CapeSelectionScreen(this, this.logicHandler.getCurrentSkinData().getCapeUsername(), this.logicHandler::setCape, this.renderPanorama, this.panorama)))
                .m_252987_(fullWidthX + (fourButtonWidth + this.scaledSpacing) * 3, bottomY, fourButtonWidth, this.scaledComponentHeight).m_253136_());

        if (hasGeckoPreview) {
            bottomY -= (this.scaledComponentHeight + this.scaledSpacing);

            // The model buttons sit directly above the cape button and split its width in two,
            // e.g. (100 - 4) / 2 = 48 each.
            int modelButtonsX = fullWidthX + (fourButtonWidth + this.scaledSpacing) * 3;
            int modelButtonsTotalWidth = fourButtonWidth;
            int modelButtonWidth = (modelButtonsTotalWidth - this.scaledSpacing) / 2;

            this.classicModelButton = m_142416_(Button.m_253074_(Component.m_237113_("Classic"), b -> this.logicHandler.setModel("default"))
                    .m_252987_(modelButtonsX, bottomY, modelButtonWidth, this.scaledComponentHeight).m_253136_());
            this.slimModelButton = m_142416_(Button.m_253074_(Component.m_237113_("Slim"), b -> this.logicHandler.setModel("slim"))
                    .m_252987_(modelButtonsX + modelButtonWidth + this.scaledSpacing, bottomY, modelButtonWidth, this.scaledComponentHeight).m_253136_());

            // Adaptive widget sizing
            int availableHeightForWidget = this.classicModelButton.m_252907_() - yPos - this.scaledPadding;
            int widgetSize = Math.min(144, Math.min(availableHeightForWidget, this.rightPanelWidth));

            // The preview is centered on the middle of the cape-button column, and the horizontal
            // position is then shifted 20 further right below.
            int rightPanelCenterX = modelButtonsX + modelButtonsTotalWidth / 2;
            int widgetX = rightPanelCenterX - (widgetSize / 2);
            int yPaddingAboveButtons = -35; // negative values go downwards
            // Subtracting the negative yPaddingAboveButtons adds 35, so widgetY is the button top
            // minus widgetSize plus 60, and the preview's box ends 60 below the top of the model
            // buttons.
            int widgetY = this.classicModelButton.m_252907_() - widgetSize + 25 - yPaddingAboveButtons;

            this.playerWidget.m_252865_(widgetX + 20);
            this.playerWidget.m_253211_(widgetY);
            this.playerWidget.m_93674_(widgetSize);
            this.playerWidget.setHeight(widgetSize);
            m_142416_(this.playerWidget);

            int rotateButtonSize = 20;
            // The rotate button is a fixed 20-pixel square at the panel's inner right edge, one
            // spacing above the model buttons, and does not follow scaledComponentHeight.
            int rightPanelEdgeX = panelX + panelWidth - scaledPadding;
            int rotateButtonX = rightPanelEdgeX - rotateButtonSize;
            int rotateButtonY = this.classicModelButton.m_252907_() - rotateButtonSize - this.scaledSpacing;

            // Narration returns the default supplier's value unchanged.
            Button.CreateNarration createNarration = Supplier::get;
            this.rotateButton = m_142416_(new Button(rotateButtonX, rotateButtonY, rotateButtonSize, rotateButtonSize,
                    Component.m_237113_("\u21ba"), b -> this.playerWidget.toggleRotation(), createNarration) {
                // Draws the label enlarged by scale: the PoseStack is moved to a point near the
                // button's middle (width / 1.8 across, height / 4 down) and scaled, and the text
                // is drawn centered on that origin by offsetting half its width and half the font
                // height.
                @Override
                public void m_280139_(GuiGraphics pGuiGraphics, Font pFont, int pColor) {
                    Component message = m_6035_();
                    PoseStack poseStack = pGuiGraphics.m_280168_();

                    poseStack.m_85836_();

                    float scale = 2.8F;
                    float textWidth = pFont.m_92852_(message);

                    poseStack.m_252880_(this.m_252754_() + this.m_5711_() / 1.8f, this.m_252907_() + this.m_93694_() / 4.0f, 0.0f);
                    poseStack.m_85841_(scale,scale,1.0f);
                    pGuiGraphics.m_280430_(pFont, message,(int) (-textWidth / 2.0f),(int) (-pFont.f_92710_ / 2.0f + 1.0f),pColor);

                    poseStack.m_85849_();
                }
            });
            this.rotateButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Rotate Preview")));
        }

        // Three square link buttons run right to left from the panel's inner top-right corner,
        // each one button width plus a spacing left of the previous one.
        int buttonSize = this.scaledComponentHeight;
        int linkButtonY = this.panelY + this.scaledPadding;
        int discordButtonX = this.panelX + this.panelWidth - buttonSize - this.scaledPadding;
        m_142416_(new LinkButton(discordButtonX, linkButtonY, buttonSize, buttonSize, DISCORD_ICON, DISCORD_URL, Component.m_237113_("Join our Discord!")));
        int curseforgeButtonX = discordButtonX - buttonSize - this.scaledSpacing;
        m_142416_(new LinkButton(curseforgeButtonX, linkButtonY, buttonSize, buttonSize, CURSEFORGE_ICON, CURSEFORGE_URL, Component.m_237113_("Visit our CurseForge page")));
        int modrinthButtonX = curseforgeButtonX - buttonSize - this.scaledSpacing;
        m_142416_(new LinkButton(modrinthButtonX, linkButtonY, buttonSize, buttonSize, MODRINTH_ICON, MODRINTH_URL, Component.m_237113_("Visit our Modrinth page")));

        // Fills the list, then selects the entry matching the current skin's username and hands
        // that selection to the logic handler.
        refreshSkinList();
        selectSkinInList(this.logicHandler.getCurrentSkinData().getUsername());
    }

    /**
     * Calculate adaptive dimensions based on available screen space.
     */
    private void calculateAdaptiveDimensions() {
        // Calculate base panel size
        this.panelWidth = Mth.m_14045_((int) (this.f_96543_ * PANEL_WIDTH_RATIO), MIN_PANEL_WIDTH, Math.min(MAX_PANEL_WIDTH, this.f_96543_ - 40));
        // Example at 854 by 480: width 427 lies within 340 to 500 and height 384 within 280 to
        // 440, so both ratio values are kept.
        this.panelHeight = Mth.m_14045_((int) (this.f_96544_ * PANEL_HEIGHT_RATIO), MIN_PANEL_HEIGHT, this.f_96544_ - 40);

        // Calculate scale factor based on both screen size and GUI scale
        float scaleFactor = getScaleFactor();

        // Scale all spacing values proportionally
        this.scaledPadding = Math.max(4, (int)(PADDING * scaleFactor));
        // Example with a factor of 0.75: padding (int) 4.5 = 4, spacing 3, and component height 15
        // raised to 16; these values must be set before the minimum checks below use them.
        this.scaledSpacing = Math.max(2, (int)(SPACING * scaleFactor));
        this.scaledComponentHeight = Math.max(16, Math.min(24, (int)(COMPONENT_HEIGHT * scaleFactor)));

        // Ensure panel can fit all components
        int minRequiredHeight = calculateMinRequiredHeight();
        // A panel shorter than the components need grows to that minimum but stays at least 20
        // short of f_96544_; at 854 by 480 the minimum is 300, so 384 is kept.
        if (this.panelHeight < minRequiredHeight) {
            this.panelHeight = Math.min(minRequiredHeight, this.f_96544_ - 20);
        }

        // Ensure minimum width for all components
        int minRequiredWidth = calculateMinRequiredWidth();
        // Width works the same way; for padding 6 and spacing 4 the minimum is 396, so 427 is
        // kept, and both minimums are counted for the two-panel layout even without a preview.
        if (this.panelWidth < minRequiredWidth) {
            this.panelWidth = Math.min(minRequiredWidth, this.f_96543_ - 20);
        }
    }

    /**
     * Get a scaling factor based on screen size and GUI scale.
     */
    private float getScaleFactor() {
        // guiScale is truncated to an int, and only the values 1, 3 and 4 change the factor.
        int guiScale = (int) this.f_96541_.m_91268_().m_85449_();

        // Reference resolution
        float referenceWidth = 854f;
        float referenceHeight = 480f;

        // Calculate scale based on screen size
        float screenScale = Math.min(this.f_96543_ / referenceWidth, this.f_96544_ / referenceHeight);

        // Adjust for GUI scale
        float guiScaleFactor = 1.0f;
        // Example: 854 by 480 gives screenScale 1.0, which becomes 1.25 at guiScale 3 or 0.75 at
        // guiScale 1, and the result is then bounded to 0.75 through 1.5.
        if (guiScale == 1) {
            guiScaleFactor = 0.75f; // Scale down for small GUI
        } else if (guiScale == 3 || guiScale == 4) {
            guiScaleFactor = 1.25f; // Scale up for large GUI
        }

        // Combine both factors
        float finalScale = screenScale * guiScaleFactor;

        // Ensure scale is within reasonable bounds
        return Mth.m_14036_(finalScale, 0.75f, 1.5f);
    }

    /**
     * Calculate minimum height required for all components.
     */
    private int calculateMinRequiredHeight() {
        // Counts four paddings, seven component rows, four spacings and a 120-pixel list; with
        // padding 6, height 20 and spacing 4 that is 24 + 140 + 16 + 120 = 300.
        int minHeight = this.scaledPadding * 4;
        minHeight += this.scaledComponentHeight * 7;
        minHeight += this.scaledSpacing * 4;
        minHeight += 120; // Minimum skin list height

        return minHeight;
    }

    /**
     * Calculate minimum width required for components.
     */
    private int calculateMinRequiredWidth() {
        // Right panel needs space for player widget (at least 120px)
        int rightPanelMinWidth = 120 + this.scaledPadding;
        // Left panel needs space for text fields and skin list (at least 250px)
        int leftPanelMinWidth = 250 + (this.scaledPadding * 2) + this.scaledSpacing;

        // Total minimum width is the sum of both panels plus the separator space
        return leftPanelMinWidth + rightPanelMinWidth + this.scaledSpacing;
    }

    public SkinList getSkinList() { return skinList; }
    public boolean isApplyingSkin() { return isApplyingSkin; }
    public String getUsernameBoxValue() { return usernameBox.m_94155_(); }
    /**
     * Writes the box with the suppress flag raised, so any change callback the write triggers is
     * ignored by onUsernameBoxChanged.
     */
    public void setUsernameBoxValue(String value) { suppressUsernameChangeEvent = true; usernameBox.m_94144_(value); suppressUsernameChangeEvent = false; }
    @Nullable public SkinEntry getSelectedEntry() { return skinList.m_93511_(); }
    public void setSelectedEntry(@Nullable SkinEntry entry) { skinList.m_6987_(entry); }
    /**
     * Returns the first match in list order, which is the sorted order built by refreshSkinList,
     * or null when nothing matches.
     */
    @Nullable public SkinEntry findEntry(Predicate<SkinEntry> predicate) { return skinList.m_6702_().stream().filter(predicate).findFirst().orElse(null); }
    public void setTooltip(Tooltip tooltip) { this.nextTooltip = tooltip; }
    public Font getFont() { return this.f_96547_; }
    /**
     * Dropped file paths go straight to the logic handler.
     */
    public void m_7400_(List<Path> paths) { logicHandler.handleFileDrop(paths); }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes through m_7379_ so pending changes are saved and the GUI scale restored
        // before leaving.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The decrement happens only while the counter is positive, so the update fires once, on
        // the tick it reaches zero; scheduled at 10, it fires on the tenth tick, and a new
        // schedulePreviewUpdate in between restarts the count. A blank box or a name equal to the
        // last preview, ignoring case, skips it.
        if (searchDelayTicks > 0 && --searchDelayTicks == 0 && !usernameBox.m_94155_().isBlank() && !usernameBox.m_94155_().equalsIgnoreCase(lastPreviewedUsername)) {
            updatePreview();
        }
    }

    public void schedulePreviewUpdate() { searchDelayTicks = SEARCH_DELAY; }
    public void onSkinSelected(@Nullable SkinEntry entry) { logicHandler.onSkinSelected(entry); }
    public void onUsernameBoxChanged(String username) { if (!suppressUsernameChangeEvent) logicHandler.onUsernameBoxChanged(username); }
    public void removeSkinFromList(SkinData skinData) { logicHandler.removeSkinFromList(skinData); }
    /**
     * Does nothing when no entry is selected; otherwise the selected entry's skin data is renamed.
     */
    public void renameSkinFile(String newName) { if (getSelectedEntry() != null) logicHandler.renameLocalSkin(getSelectedEntry().getSkinData(), newName); }

    /**
     * Refreshes the GUI list from the saved skins in the config and syncs local skin names back to it.
     */
    public void refreshSkinList() {
        // Copied so the active skin can be appended without changing the config's own list.
        List<String> savedSkins = new ArrayList<>(Config.SAVED_SKINS.get());
        SkinData activeSkinFromConfig = SkinData.fromString(Config.ACTIVE_SKIN.get());
        // A non-blank active skin missing from the saved list, compared by username ignoring case,
        // is appended, so it shows in the list and is also written into the saved config below.
        if (!activeSkinFromConfig.getUsername().isBlank()) {
            boolean activeSkinIsSaved = savedSkins.stream().anyMatch(s -> SkinData.fromString(s).getUsername().equalsIgnoreCase(activeSkinFromConfig.getUsername()));
            if (!activeSkinIsSaved) {
                savedSkins.add(activeSkinFromConfig.toEncodedString());
            }
        }

        this.skinList.clear();

        // Maps "local_skin:" plus each skin asset's hash to its friendly name; if two assets share
        // a hash, the first name wins.
        Map<String, String> localSkinNames = LocalSkinManager.INSTANCE.discoverLocalAssets()
                .stream()
                .filter(a -> "skin".equals(a.type()))
                .collect(Collectors.toMap(a -> "local_skin:" + a.hash(), LocalSkinManager.LocalAsset::friendlyName, (n1, n2) -> n1));

        List<String> updatedConfigListForSync = new ArrayList<>();
        // Each entry's encoded string is recorded before sorting, so the config keeps the saved
        // order while the list is sorted by sort name ignoring case.
        savedSkins.stream()
                .map(SkinData::fromString)
                .map(sd -> {
                    // A saved local skin whose stored friendly name differs from the name found by
                    // discoverLocalAssets gets a new SkinData with that name; all other entries
                    // pass through unchanged.
                    if (sd.getUsername().startsWith("local_skin:")) {
                        String name = localSkinNames.get(sd.getUsername());
                        if (name != null && !name.equals(sd.getFriendlyName())) {
                            return new SkinData(sd.getUsername(), sd.getModel(), sd.getCapeUsername(), name);
                        }
                    }
                    return sd;
                })
                .peek(sd -> updatedConfigListForSync.add(sd.toEncodedString()))
                .map(sd -> new SkinEntry(this, sd))
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getSortName(), b.getSortName()))
                .forEach(skinList::m_7085_);

        // Writing back persists renamed local skins and any appended active skin, and the config
        // is saved on every refresh.
        Config.SAVED_SKINS.set(updatedConfigListForSync);
        Config.SAVED_SKINS.save();
    }

    public void selectSkinInList(String skinUsername) {
        // Matches ignoring case; with no match the list selection is cleared and the handler
        // receives null.
        SkinEntry entry = findEntry(e -> e.getSkinData().getUsername().equalsIgnoreCase(skinUsername));
        skinList.m_6987_(entry);
        if (entry != null) { skinList.makeVisible(entry); onSkinSelected(entry); } else { onSkinSelected(null); }
    }

    public void updateAllWidgets() {
        // Mirrors the current skin data into each dependent widget; the box write is suppressed so
        // it does not come back as an edit.
        setUsernameBoxValue(logicHandler.getCurrentSkinData().getDisplayName());
        if (playerWidget != null) {
            updateModelButtons();
        }
        updateApplyButtonState();
        updateAddButtonState();
        updateCapeButtonText();
    }

    public void updatePreviewImmediately() { if (playerWidget == null) return; searchDelayTicks = 0; updatePreview(); }
    /**
     * The button for the model already in use is inactive: a slim skin leaves only Classic active,
     * any other model only Slim, and both are inactive with no username or while applying.
     */
    private void updateModelButtons() { SkinData currentData = logicHandler.getCurrentSkinData(); boolean canInteract = !currentData.getUsername().isBlank() && !isApplyingSkin; if (classicModelButton == null || slimModelButton == null) return; classicModelButton.f_93623_ = canInteract && "slim".equalsIgnoreCase(currentData.getModel()); slimModelButton.f_93623_ = canInteract && !"slim".equalsIgnoreCase(currentData.getModel()); playerWidget.setModel(currentData.getModel()); }
    /**
     * The label stays at the default cape text unless the id is "__NONE__", has the local_cape
     * prefix, or is a KNOWN_CAPE id that getById finds.
     */
    private void updateCapeButtonText() { if (capeSelectionButton == null) return; String id = logicHandler.getCurrentSkinData().getCapeUsername(); Component text = Component.m_237115_("gui.zentaza.cape.default"); if ("__NONE__".equals(id)) text = Component.m_237115_("gui.zentaza.cape.none"); else if (id.startsWith("local_cape:")) text = Component.m_237113_("Cape: ").m_7220_(Component.m_237113_("Local").m_130938_(s -> s.m_178520_(0x55FF55))); else if (id.startsWith("KNOWN_CAPE:")) { KnownCapes cape = KnownCapes.getById(id.substring("KNOWN_CAPE:".length())); if (cape != null) text = Component.m_237113_("Cape: ").m_7220_(Component.m_237113_(cape.getDisplayName()).m_130938_(s -> s.m_178520_(0xFFFFAA))); } capeSelectionButton.m_93666_(text); }
    /**
     * Reads the handler's current skin data rather than the box text and records its username in
     * lastPreviewedUsername; a blank username loads nothing.
     */
    private void updatePreview() { SkinData data = logicHandler.getCurrentSkinData(); if (data.getUsername().isBlank()) return; if (this.playerWidget != null) { lastPreviewedUsername = data.getUsername(); this.playerWidget.loadPlayerSkinWithRetry(data.getUsername(), data.getCapeUsername(), data.getModel(), null); } }
    private void updateApplyButtonState() { this.applyButton.f_93623_ = !this.isApplyingSkin; this.applyButton.m_93666_(this.isApplyingSkin ? Component.m_237113_(this.loadingMessage) : Component.m_237115_("gui.done")); }
    private void updateAddButtonState() { boolean canAdd = !isApplyingSkin && !logicHandler.getCurrentSkinData().getUsername().isBlank(); this.addButton.f_93623_ = canAdd; }
    /**
     * Stores the flag and message, passes !loading to the username box, then reruns
     * updateAllWidgets so the buttons reflect the new state.
     */
    public void setLoadingState(boolean loading, String message) { this.isApplyingSkin = loading; this.loadingMessage = message; this.usernameBox.m_94186_(!loading); this.skinList.m_93410_(this.skinList.m_93517_()); updateAllWidgets(); }
    /**
     * Runs the native open dialog on a pool thread from CompletableFuture.runAsync so the screen
     * keeps drawing; the one-entry PNG filter buffer is flipped before use and lives only in that
     * MemoryStack frame, a null or empty result means cancel, and the chosen path reaches the
     * handler on that pool thread.
     */
    private void openFileDialog() { CompletableFuture.runAsync(() -> { try (MemoryStack stack = MemoryStack.stackPush()) { PointerBuffer filters = stack.mallocPointer(1); filters.put(stack.UTF8("*.png")).flip(); String file = TinyFileDialogs.tinyfd_openFileDialog("Select Skin", "", filters, "PNG Images", false); if (file != null && !file.isEmpty()) logicHandler.handleFileSelection(Path.of(file)); } }); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Reset each frame; a widget that calls setTooltip during super.m_88315_ sets it again.
        this.nextTooltip = null;

        // With the panorama the screen is filled with a translucent color over it; otherwise
        // m_280273_ draws the background.
        if (this.renderPanorama) {
            this.panorama.m_110003_(partialTicks, 1.0F);
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x70000000);
        } else {
            m_280273_(graphics);
        }

        // Draw panel background
        graphics.m_280509_(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + this.panelHeight, 0x90000000);

        // Draw title
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.panelY + this.scaledPadding, 0xFFFFFF);

        // Render all widgets
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);

        // Drawn after all widgets so the tooltip appears on top of them.
        if (this.nextTooltip != null) {
            graphics.m_280245_(this.f_96547_, this.nextTooltip.m_257408_(this.f_96541_), mouseX, mouseY);
        }
    }

    @Override
    public void m_7379_() {
        // Saves pending skin changes before the GUI scale is restored and the parent screen shown.
        if (logicHandler != null) {
            logicHandler.savePendingChanges();
        }
        GuiScaleManager.restoreOriginalGuiScale();
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // Selection and box text are read before super.m_6574_, since the fields may be replaced
        // during it, then restored: the selection by username, otherwise any non-empty text.
        SkinEntry selectedEntry = this.skinList != null ? this.skinList.m_93511_() : null;
        String textInBox = this.usernameBox != null ? this.usernameBox.m_94155_() : "";
        super.m_6574_(minecraft, width, height);
        if (selectedEntry != null) {
            selectSkinInList(selectedEntry.getSkinData().getUsername());
        } else if (!textInBox.isEmpty()){
            // This write is not wrapped in the suppress flag, so onUsernameBoxChanged is free to
            // forward the restored text to the handler.
            usernameBox.m_94144_(textInBox);
        }
    }
}
