/*
 * Builds and runs a full-screen menu for picking, adding, importing and previewing player skins,
 * with model and cape choices. On its first build it may switch the GUI scale and return early,
 * then lays out a centered panel whose size comes from the window size; closing restores the scale
 * and shows the parent screen. User actions go to a SkinMenuLogicHandler created with this screen,
 * which calls back through the public getters, setters and update methods to change the text box,
 * list and button states. The list is rebuilt from the saved config merged with skin files found
 * on disk, and the merged result is written back. Typing schedules a preview reload that the tick
 * method fires after a short countdown.
 */
package com.zentaza.mod.features.gui.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.core.data.SkinData;
import com.zentaza.mod.features.gui.client.SettingsScreen;
import com.zentaza.mod.features.gui.client.effect.BlurHandler;
import com.zentaza.mod.features.gui.client.effect.StarfieldBackground;
import com.zentaza.mod.features.gui.client.list.SkinEntry;
import com.zentaza.mod.features.gui.client.list.SkinList;
import com.zentaza.mod.features.gui.client.logic.SkinMenuLogicHandler;
import com.zentaza.mod.features.gui.client.util.CustomFontRenderer;
import com.zentaza.mod.features.gui.client.util.GuiScaleManager;
import com.zentaza.mod.features.gui.client.util.UIScalingHelper;
import com.zentaza.mod.features.gui.client.widget.ButtonFactory;
import com.zentaza.mod.features.gui.client.widget.LinkButton;
import com.zentaza.mod.features.gui.client.widget.PlayerWidget;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;
import com.zentaza.mod.common.data.KnownCapes;

import java.awt.Font;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class PlayerSkinMenuScreen extends Screen {
    private final Screen parent;
    /**
     * When null there is no preview: the right column gets width 0, the model and rotate buttons
     * are not created, and the bottom section reserves two rows instead of three.
     */
    @Nullable private final PlayerWidget playerWidget;
    private final SkinMenuLogicHandler logicHandler;
    
    /**
     * True only when opened from a TitleScreen; otherwise m_88315_ draws m_280273_ instead of the
     * starfield.
     */
    private final boolean useStarfield;
    private final StarfieldBackground starfield;
    
    private CustomFontRenderer customFont;
    /**
     * Point size passed to createMinecraftStyleFont on every layout build.
     */
    private int baseFontSize = 12;
    
    private EditBox usernameBox;
    private SkinList skinList;
    private Button applyButton;
    private Button addButton;
    
    private Button classicModelButton;
    private Button slimModelButton;
    private Button autoModelButton;
    private Button capeSelectionButton;
    private Button rotateButton;
    
    /**
     * While true, the apply, add and model buttons are disabled and the username box is not
     * editable; loadingMessage then replaces the apply button's label.
     */
    private boolean isApplyingSkin = false;
    private String loadingMessage = "";
    
    /**
     * Countdown in ticks; 0 means no preview reload is pending, and each schedulePreviewUpdate
     * restarts it at SEARCH_DELAY.
     */
    private int searchDelayTicks = 0;
    private static final int SEARCH_DELAY = 10;
    /**
     * Compared ignoring case with the box text so the tick does not reload a preview for the name
     * already shown.
     */
    private String lastPreviewedUsername = "";
    
    /**
     * Cleared at the start of every m_88315_ and drawn after all widgets, so only the last
     * setTooltip call in a frame is shown, on top.
     */
    private Tooltip nextTooltip;
    /**
     * Set only around programmatic writes in setUsernameBoxValue, so those writes are not reported
     * to the logic handler as user edits.
     */
    private boolean suppressUsernameChangeEvent = false;
    
    // Flag to track if we've forced minimum GUI scale
    private boolean guiScaleForced = false;
    
    // Flag to track if the screen is closing (prevents forcing GUI scale again)
    private boolean isClosing = false;
    
    // Fixed size adaptive dimensions
    private static final int MIN_PANEL_WIDTH = 340;
    private static final int MAX_PANEL_WIDTH = 600;
    private static final int MIN_PANEL_HEIGHT = 280;
    /**
     * Layout values recomputed on each m_7856_ from the current screen size; widgets read them
     * only while being built, and m_88315_ reads the panel bounds each frame.
     */
    private int panelWidth, panelHeight;
    private int panelX, panelY;
    private int leftPanelWidth, rightPanelWidth;
    private int scaledPadding, scaledSpacing;
    private int scaledComponentHeight;
    
    private static final ResourceLocation DISCORD_ICON = ResourceLocation.fromNamespaceAndPath("zentaza", "textures/gui/discord_icon.png");
    private static final ResourceLocation CURSEFORGE_ICON = ResourceLocation.fromNamespaceAndPath("zentaza", "textures/gui/curseforge_icon.png");
    private static final ResourceLocation MODRINTH_ICON = ResourceLocation.fromNamespaceAndPath("zentaza", "textures/gui/modrinth_icon.png");

    private static final ResourceLocation SETTINGS_ICON = ResourceLocation.fromNamespaceAndPath("zentaza", "textures/gui/settings_icon.png");

    private static final String DISCORD_URL = "https://discord.example/invite";
    private static final String CURSEFORGE_URL = "https://curseforge.example/mod";
    private static final String MODRINTH_URL = "https://modrinth.example/mod";

    /**
     * The logic handler gets this screen at construction and is reused across layout rebuilds, so
     * selection state survives them.
     */
    public PlayerSkinMenuScreen(Screen parent, @Nullable PlayerWidget playerWidget) {
        super(Component.m_237113_("Change Player Skin"));
        this.parent = parent;
        this.playerWidget = playerWidget;
        this.logicHandler = new SkinMenuLogicHandler(this);
        this.starfield = new StarfieldBackground();
        this.useStarfield = parent instanceof TitleScreen;
    }

    @Override
    protected void m_7856_() {
        // Force minimum GUI scale when opening the menu (first time only)
        // This ensures the best experience with consistent dimensions
        // But don't force if the screen is currently closing
        // Note: Check guiScaleForced BEFORE calling super.init() to avoid recursion issues
        if (!guiScaleForced && !isClosing) {
            // Setting the flag before the scale call means any re-entry into m_7856_ caused by the
            // scale change skips this block instead of looping.
            guiScaleForced = true; // Mark as forced BEFORE calling setMenuGuiScale to prevent loops
            int optimalScale = GuiScaleManager.getOptimalMenuScale();
            if (GuiScaleManager.setMenuGuiScale(optimalScale)) {
                // Scale was changed; the layout is built on the next init call
                return;
            }
        }
        
        // Everything from here on rebuilds the whole layout, so it runs on every build after the
        // scale check, including rebuilds after resizes.
        super.m_7856_();
        this.m_169413_();
        
        // Each build creates a new renderer, so the one from the previous build is closed first.
        if (this.customFont != null) {
            this.customFont.close();
        }
        this.customFont = createMinecraftStyleFont(baseFontSize);
        boolean hasGeckoPreview = this.playerWidget != null;
        
        // Usar helper para calcular informações de escala
        UIScalingHelper.ScalingInfo scaling = UIScalingHelper.getScalingInfo();
        
        // Calculate adaptive dimensions dynamically
        calculateAdaptiveDimensions();
        
        // Center the panel
        this.panelX = (this.f_96543_ - this.panelWidth) / 2;
        // Integer division rounds the margin down; e.g. width 960 and panelWidth 480 give panelX
        // 240.
        this.panelY = (this.f_96544_ - this.panelHeight) / 2;
        
        // Split panel dimensions
        if (hasGeckoPreview) {
            // The two ratios add to 0.95, leaving about 5% of the panel width between the columns;
            // e.g. panelWidth 480 on a non-small screen gives leftPanelWidth 288.
            float leftRatio, rightRatio;
            if (scaling.screenSize == UIScalingHelper.ScreenSize.SMALL) {
                leftRatio = 0.65f;
                rightRatio = 0.30f;
            } else {
                leftRatio = 0.60f;
                rightRatio = 0.35f;
            }
            this.leftPanelWidth = (int)(panelWidth * leftRatio);
            this.rightPanelWidth = (int)(panelWidth * rightRatio);
        } else {
            // Without a preview the left column spans the panel minus padding on both sides.
            this.leftPanelWidth = panelWidth - (scaledPadding * 2);
            this.rightPanelWidth = 0;
        }

        // --- Adaptive layout sizes ---
        int topSectionHeight = scaledPadding + scaledComponentHeight + scaledPadding + scaledComponentHeight + scaledSpacing;
        // With the fixed sizes the top section is 6+20+6+20+4 = 56, covering title and username
        // row.
        int bottomSectionHeight;
        
        if (hasGeckoPreview) {
            // Preview mode adds a third row for the model buttons: 20*3 + 4*2 + 6 = 74.
            bottomSectionHeight = (scaledComponentHeight * 3) + (scaledSpacing * 2) + scaledPadding; // 3 rows of buttons
        } else {
            // 20*2 + 4 + 6 = 50 for the apply row and the four-button row.
            bottomSectionHeight = (scaledComponentHeight * 2) + scaledSpacing + scaledPadding; // "Apply" + "Import" buttons
        }
        
        // The list takes whatever height is left; e.g. panelHeight 432 with a preview gives 432 -
        // 56 - 74 = 302.
        int listHeight = panelHeight - topSectionHeight - bottomSectionHeight;

        // --- Component Positions ---
        int componentX = panelX + scaledPadding;
        // Skips the title row: top padding, one row height, then padding again.
        int yPos = panelY + scaledPadding + scaledComponentHeight + scaledPadding; // After title
        
        // Username Box and Add Button row
        int addButtonWidth = scaledComponentHeight;
        // The add button is square, so the box fills the rest of the left column after one spacing
        // gap.
        int usernameBoxWidth = leftPanelWidth - addButtonWidth - scaledSpacing;
        
        this.usernameBox = new EditBox(this.f_96547_, componentX, yPos, usernameBoxWidth, scaledComponentHeight, Component.m_237113_("Skin Username"));
        // Edits from the user reach onUsernameBoxChanged, which forwards them unless the suppress
        // flag is set.
        this.usernameBox.m_94151_(this::onUsernameBoxChanged);
        m_142416_(this.usernameBox);

        this.addButton = m_142416_(ButtonFactory.createStyled(
            componentX + usernameBoxWidth + scaledSpacing, 
            yPos, 
            addButtonWidth, 
            scaledComponentHeight, 
            Component.m_237113_("+"),
            btn -> logicHandler.addOrUpdateSkinInList()
        ));
        
        yPos += scaledComponentHeight + scaledSpacing;

        // Skin List
        this.skinList = new SkinList(this, this.f_96541_, leftPanelWidth, listHeight, yPos, 40);
        this.skinList.m_93488_(false);
        this.skinList.m_93496_(false);
        this.skinList.m_93507_(componentX);
        m_142416_(this.skinList);

        // --- Bottom Buttons ---
        int bottomY = panelY + panelHeight - scaledPadding;
        // Bottom rows are stacked upward: bottomY starts at the panel's inner bottom edge and each
        // row subtracts its height plus spacing.
        int fullWidthX = panelX + scaledPadding;
        int fullComponentWidth = panelWidth - scaledPadding * 2;

        // Apply Button
        bottomY -= scaledComponentHeight;
        this.applyButton = m_142416_(ButtonFactory.createPrimary(
            fullWidthX, 
            bottomY, 
            fullComponentWidth, 
            scaledComponentHeight, 
            Component.m_237115_("gui.done"), 
            btn -> this.m_7379_()
        ));
        // Moves up to the row directly above the apply button.
        bottomY -= scaledComponentHeight + scaledSpacing;

        // Import Skin Button
        int fourButtonWidth = (fullComponentWidth - scaledSpacing * 3) / 4;
        // Four equal buttons share the width minus three gaps; e.g. fullComponentWidth 468 gives
        // (468 - 12) / 4 = 114, and any remainder from the integer division is left empty at the
        // right.
        m_142416_(ButtonFactory.createStyled(
            fullWidthX, 
            bottomY, 
            fourButtonWidth, 
            scaledComponentHeight, 
            Component.m_237113_("Import Skin"), 
            btn -> this.openFileDialog()
        ));
        
        // HD Skin Website Button  
        m_142416_(ButtonFactory.createStyled(
            fullWidthX + fourButtonWidth + scaledSpacing, 
            bottomY, 
            fourButtonWidth, 
            scaledComponentHeight, 
            Component.m_237113_("HD Skin Website"), 
            btn -> Util.m_137581_().m_137646_("https://mcskins.top/128x128/")
        ));
        
        // Skin Website Button
        m_142416_(ButtonFactory.createStyled(
            fullWidthX + (fourButtonWidth + scaledSpacing) * 2, 
            bottomY, 
            fourButtonWidth, 
            scaledComponentHeight, 
            Component.m_237113_("Skin Website"), 
            btn -> Util.m_137581_().m_137646_("https://laby.net/skins?order=trending_30d")
        ));
        
        // Cape Selection Button (text is set in updateCapeButtonText)
        this.capeSelectionButton = m_142416_(ButtonFactory.createStyled(
            fullWidthX + (fourButtonWidth + scaledSpacing) * 3, 
            bottomY, 
            fourButtonWidth, 
            scaledComponentHeight, 
            Component.m_237119_(), 
            btn -> f_96541_.m_91152_(new CapeSelectionScreen(
                this, 
                this.logicHandler.getCurrentSkinData().getCapeUsername(), 
                this.logicHandler::setCape,
                this.useStarfield,
                null
            ))
        ));

        // The model row sits one row above the four-button row, in the fourth column, so it lines
        // up directly over the cape button.
        if (hasGeckoPreview) {
            bottomY -= scaledComponentHeight + scaledSpacing;

            int modelButtonsX = fullWidthX + (fourButtonWidth + scaledSpacing) * 3;
            int modelButtonsTotalWidth = fourButtonWidth;

            // Button layout in one row (Auto smaller, Wide and Slim larger)
            int autoButtonWidth = scaledComponentHeight; // Compact square button
            int remainingWidth = modelButtonsTotalWidth - autoButtonWidth - scaledSpacing;
            // Example with a 114-wide column: remaining = 114 - 20 - 4 = 90, each of Wide and Slim
            // gets (90 - 4) / 2 = 43, and 20 + 4 + 43 + 4 + 43 fills the 114.
            int normalModelButtonWidth = (remainingWidth - scaledSpacing) / 2; // Split remaining width between the two other buttons

            // Each model button plays a sound and then passes "auto", "default" or "slim" to the
            // logic handler; updateModelButtons compares against these same strings.
            this.autoModelButton = m_142416_(ButtonFactory.createStyled(modelButtonsX, bottomY, autoButtonWidth, scaledComponentHeight, Component.m_237113_("✨"), b -> {
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.0f, 0.25f));
                logicHandler.setModel("auto");
            }));
            autoModelButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Automatic")));

            // Wide button
            this.classicModelButton = m_142416_(ButtonFactory.createStyled(modelButtonsX + autoButtonWidth + scaledSpacing, bottomY, normalModelButtonWidth, scaledComponentHeight, Component.m_237113_("Wide"), b -> {
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.0f, 0.25f));
                logicHandler.setModel("default");
            }));
            
            // Slim button
            this.slimModelButton = m_142416_(ButtonFactory.createStyled(modelButtonsX + autoButtonWidth + scaledSpacing + normalModelButtonWidth + scaledSpacing, bottomY, normalModelButtonWidth, scaledComponentHeight, Component.m_237113_("Slim"), b -> {
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.0f, 0.25f));
                logicHandler.setModel("slim");
            }));

            // The widget is given the three button references once they exist; this happens only
            // in preview mode, where playerWidget is non-null.
            playerWidget.setModelButtons(autoModelButton, classicModelButton, slimModelButton);

            // Preview widget positioned above the model buttons with adaptive size
            int availableHeightForWidget = classicModelButton.m_252907_() - yPos - scaledPadding; // Espaço acima dos botões
            int widgetSize = Math.min(144, Math.min(availableHeightForWidget, this.rightPanelWidth)); // Limitado por altura E largura
            int rightPanelCenterX = modelButtonsX + modelButtonsTotalWidth / 2;
            int widgetX = rightPanelCenterX - (widgetSize / 2);
            int yPaddingAboveButtons = -35;
            // Subtracting the negative padding adds 35, so the net offset is +60: with buttons at
            // y 400 and size 144, widgetY is 400 - 144 + 60 = 316.
            int widgetY = classicModelButton.m_252907_() - widgetSize + 25 - yPaddingAboveButtons;
            
            // The widget is placed 20 pixels right of the column-centered x.
            playerWidget.m_252865_(widgetX + 20);
            playerWidget.m_253211_(widgetY);
            playerWidget.m_93674_(widgetSize);
            playerWidget.setHeight(widgetSize);
            
            m_142416_(playerWidget);

            // Rotation button at the right edge, above the model buttons
            int rotateButtonSize = 20;
            // A fixed 20-pixel square aligned to the panel's inner right edge, one spacing gap
            // above the model row.
            int rightPanelEdgeX = this.panelX + this.panelWidth - scaledPadding;
            int rotateButtonX = rightPanelEdgeX - rotateButtonSize;
            int rotateButtonY = classicModelButton.m_252907_() - rotateButtonSize - scaledSpacing;
            this.rotateButton = m_142416_(ButtonFactory.createRotate(rotateButtonX, rotateButtonY, rotateButtonSize, btn -> playerWidget.toggleRotation()));
            this.rotateButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Rotate Preview")));
        }

        // Link buttons at the top right
        int buttonSize = scaledComponentHeight;
        // Link buttons are placed right to left from the top-right corner, each one button size
        // plus spacing left of the previous.
        int linkButtonY = panelY + scaledPadding;
        int settingsButtonX = panelX + panelWidth - buttonSize - scaledPadding;
        int discordButtonX = settingsButtonX - buttonSize - scaledSpacing;
        int curseforgeButtonX = discordButtonX - buttonSize - scaledSpacing;
        int modrinthButtonX = curseforgeButtonX - buttonSize - scaledSpacing;

        // This button is given no link and instead overrides m_5691_ to open the settings screen
        // with this screen as parent.
        m_142416_(new LinkButton(settingsButtonX, linkButtonY, buttonSize, buttonSize, SETTINGS_ICON, null, Component.m_237113_("Settings")) {
            @Override
            public void m_5691_() {
                openSettingsModal();
            }
        });
        
        m_142416_(new LinkButton(discordButtonX, linkButtonY, buttonSize, buttonSize, DISCORD_ICON, DISCORD_URL, Component.m_237113_("Join our Discord!")));
        m_142416_(new LinkButton(curseforgeButtonX, linkButtonY, buttonSize, buttonSize, CURSEFORGE_ICON, CURSEFORGE_URL, Component.m_237113_("Visit our CurseForge page")));
        m_142416_(new LinkButton(modrinthButtonX, linkButtonY, buttonSize, buttonSize, MODRINTH_ICON, MODRINTH_URL, Component.m_237113_("Visit our Modrinth page")));

        // Runs after every widget exists, because the refresh clears and fills skinList and the
        // selection goes through the logic handler, which updates buttons and the text box through
        // this screen.
        refreshSkinList();
        // Reselects the entry matching the handler's current skin so the list and preview agree
        // after each rebuild.
        selectSkinInList(this.logicHandler.getCurrentSkinData().getUsername());
    }

    /**
     * Tries the bundled TTF resource first, then the first installed family from the preference
     * list, then the generic monospaced font; a load failure is only logged and falls through to
     * the fallbacks.
     */
    private CustomFontRenderer createMinecraftStyleFont(int size) {
        try {
            InputStream fontStream = this.getClass().getResourceAsStream("/assets/zentaza/fonts/minecraft.ttf");
            if (fontStream != null) {
                Font customFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
                customFont = customFont.deriveFont(Font.PLAIN, size);
                fontStream.close();
                return new CustomFontRenderer(customFont, false, true);
            }
        } catch (Exception e) {
            System.err.println("Failed to load custom font: " + e.getMessage());
        }
        
        String[] fontPreferences = {"Consolas", "Monaco", "Courier New", "Monospaced"};
        for (String fontName : fontPreferences) {
            Font testFont = new Font(fontName, Font.PLAIN, size);
            // AWT substitutes a default family for names it cannot find, so a family mismatch
            // means that font is not installed.
            if (testFont.getFamily().equals(fontName)) {
                return new CustomFontRenderer(testFont, false, true);
            }
        }
        
        Font fallbackFont = new Font(Font.MONOSPACED, Font.PLAIN, size);
        return new CustomFontRenderer(fallbackFont, false, true);
    }

    @Override
    public void m_7861_() {
        // Releases resources held by this screen: starfield, blur state and the custom font
        // renderer.
        super.m_7861_();
        this.starfield.close();
        BlurHandler.cleanup();
        if (customFont != null) {
            customFont.close();
            customFont = null;
        }
        // Apply any pending resource pack reloads when closing the menu
        ClientSkinManager.getInstance().checkAndReloadIfPending();
    }

    /**
     * Padding, spacing and row height are fixed; only the panel size follows the screen, starting
     * from 50% of width and 80% of height.
     */
    private void calculateAdaptiveDimensions() {
        // Use fixed padding and spacing values
        int fixedPadding = 6;
        int fixedSpacing = 4;
        
        this.scaledPadding = fixedPadding;
        this.scaledSpacing = fixedSpacing;
        this.scaledComponentHeight = 20; // Fixed component height
        
        // Calculate panel dimensions as proportion of screen but always integers
        int desiredWidth = (int)(f_96543_ * 0.50f);
        // Example: a 960x540 scaled screen gives desired sizes 480 and 432.
        int desiredHeight = (int)(f_96544_ * 0.80f);
        
        this.panelWidth = Mth.m_14045_(desiredWidth, MIN_PANEL_WIDTH, Math.min(MAX_PANEL_WIDTH, this.f_96543_ - 80));
        this.panelHeight = Mth.m_14045_(desiredHeight, MIN_PANEL_HEIGHT, this.f_96544_ - 80);
        
        // Calculate minimum required height based on components
        int minRequiredHeight = calculateMinRequiredHeight();
        
        // If screen is too small, we need to adjust but try to maintain integer sizes
        if (this.panelHeight < minRequiredHeight) {
            // Whatever m_14045_ returned, a height below the content minimum (300 with current
            // values) is raised to that minimum but kept at least 40 pixels short of the screen
            // height; e.g. screen height 300 gives 260.
            this.panelHeight = Math.min(minRequiredHeight, this.f_96544_ - 40);
        }
        
        // Calculate minimum width to ensure buttons fit
        int minRequiredWidth = calculateMinRequiredWidth();
        if (this.panelWidth < minRequiredWidth) {
            // Same rule for width: below 396 it becomes min(396, screen width - 40).
            this.panelWidth = Math.min(minRequiredWidth, this.f_96543_ - 40);
        }
    }
    
    /**
     * With current values: 6*4 + 20*7 + 4*4 = 180, plus 120 for the preview area, gives 300.
     */
    private int calculateMinRequiredHeight() {
        // Calculate based on all components that need space
        int topComponents = scaledPadding * 4 + scaledComponentHeight * 7 + scaledSpacing * 4; // All panel components
        int modelPreviewHeight = 120; // Minimum height for model preview and rotate button
        return topComponents + modelPreviewHeight;
    }
    
    /**
     * With current values: 370 + 18 + 8 = 396.
     */
    private int calculateMinRequiredWidth() {
        // Minimum width needed to show the bottom button row comfortably
        return 370 + (scaledPadding * 3) + (scaledSpacing * 2);
    }

    public SkinList getSkinList() { return this.skinList; }
    public boolean isApplyingSkin() { return this.isApplyingSkin; }
    public String getUsernameBoxValue() { return this.usernameBox.m_94155_(); }
    
    public void setUsernameBoxValue(String value) {
        // The flag is raised only for the duration of the write, so a user edit right after still
        // goes to the handler.
        this.suppressUsernameChangeEvent = true;
        this.usernameBox.m_94144_(value);
        this.suppressUsernameChangeEvent = false;
    }
    
    @Nullable public SkinEntry getSelectedEntry() { return this.skinList.m_93511_(); }
    public void setSelectedEntry(@Nullable SkinEntry entry) { this.skinList.m_6987_(entry); }
    @Nullable
    public SkinEntry findEntry(Predicate<SkinEntry> filter) {
        // Returns the first match in the list's displayed order, or null when nothing matches.
        return this.skinList.m_6702_().stream().filter(filter).findFirst().orElse(null);
    }
    
    public void setTooltip(Tooltip tooltip) { this.nextTooltip = tooltip; }
    public net.minecraft.client.gui.Font getFont() { return this.f_96547_; }

    /**
     * Dropped file paths are passed straight to the logic handler.
     */
    public void m_7400_(List<Path> paths) { this.logicHandler.handleFileDrop(paths); }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape takes the same path as the Done button, so pending changes are saved and the GUI
        // scale is restored.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.m_7379_();                  // delega para o mesmo fluxo do botão “Done”
            return true;
        }
    
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void m_86600_() {
        super.m_86600_();
        // The pre-decrement fires exactly once when the count reaches zero; with SEARCH_DELAY 10
        // the reload happens on the tenth tick after the last schedule call.
        if (searchDelayTicks > 0 && --searchDelayTicks == 0) {
            // Blank input or the name already previewed, ignoring case, cancels the reload.
            if (!this.usernameBox.m_94155_().isBlank() && !this.usernameBox.m_94155_().equalsIgnoreCase(lastPreviewedUsername)) {
                updatePreview();
            }
        }
        
        // The starfield animates only when it is the background in use.
        if (this.useStarfield) {
            this.starfield.tick(this.f_96543_, this.f_96544_);
        }
    }

    public void schedulePreviewUpdate() {
        searchDelayTicks = SEARCH_DELAY;
    }
    
    public void onSkinSelected(@Nullable SkinEntry entry){ this.logicHandler.onSkinSelected(entry); }
    public void onUsernameBoxChanged(String val) { 
        if (!this.suppressUsernameChangeEvent) {
            this.logicHandler.onUsernameBoxChanged(val);
        }
    }
    public void removeSkinFromList(SkinData data) { this.logicHandler.removeSkinFromList(data); }
    /**
     * Does nothing when no entry is selected; otherwise renames the selected entry's skin.
     */
    public void renameSkinFile(String data){ if(getSelectedEntry() != null) this.logicHandler.renameLocalSkin(getSelectedEntry().getSkinData(), data); }
    
    /**
     * Refreshes the skin list, synchronizing with the config AND with assets discovered on disk.
     * The configuration is corrected ("auto-healed") and saved in the process.
     */
    public void refreshSkinList() {
        // Passo 1: Carrega a lista atual da configuração.
        List<String> configList = new ArrayList<>(Config.SAVED_SKINS.get());
        // The active skin is appended unless a saved entry already has the same username ignoring
        // case, so the current skin always appears in the list.
        SkinData activeFromConfig = SkinData.fromString(Config.ACTIVE_SKIN.get());
        if (!activeFromConfig.getUsername().isBlank()) {
            boolean isAlreadySaved = configList.stream().anyMatch(s -> SkinData.fromString(s).getUsername().equalsIgnoreCase(activeFromConfig.getUsername()));
            if (!isAlreadySaved) {
                configList.add(activeFromConfig.toEncodedString());
            }
        }

        // --- AUTO-HEALING LOGIC FOR SKINS ---
        this.skinList.clear();
        
        // 1. Discover local assets, using Collectors.toMap to create a valid Map.
        Map<String, String> discoveredSkinsMap = LocalAssetManager.INSTANCE.discoverLocalAssets().stream()
            .filter(a -> "skin".equals(a.type()))
            .collect(Collectors.toMap(
                asset -> "local_skin:" + asset.hash(), // The key will be "local_skin:HASH"
                LocalAssetManager.LocalAsset::friendlyName, // The value will be the friendly name
                (name1, name2) -> name1 // In case of duplicate hashes, keep the first one
            ));

        // 2. AUTO-HEAL: add new local skins to the config list and remove missing ones.
        // Iterate over the discovered file assets.
        discoveredSkinsMap.forEach((id, name) -> {
            // If an asset existing on the disk is NOT in the configuration, ADD to the config list.
            boolean existsInConfig = configList.stream().anyMatch(entry -> SkinData.fromString(entry).getUsername().equals(id));
            // This check is case-sensitive, unlike the active-skin check above; new local entries
            // get model "default", an empty cape and the file's friendly name.
            if (!existsInConfig) {
                SkinData newSkinData = new SkinData(id, "default", "", name);
                configList.add(newSkinData.toEncodedString());
                ZentaZa.LOGGER.info("[GUI] Auto-added discovered local skin to config: {} ({})", name, id);
            }
        });
        
        // Remove entries of the config that no longer exist in the disk.
        configList.removeIf(entry -> {
            // Only local entries whose hash was not found on disk are dropped; all other entries
            // are kept.
            SkinData data = SkinData.fromString(entry);
            if (data.getUsername().startsWith("local_skin:")) {
                return !discoveredSkinsMap.containsKey(data.getUsername()); // Remove if it's a local skin and was not found
            }
            return false; // Keep all vanilla skins
        });

        // 3. Update the list of entries that will be SHOWN in the GUI.
        List<String> finalListToSync = new ArrayList<>();
        configList.stream()
            .map(SkinData::fromString) // Converts strings to objects
            .map(data -> { // If it is a local skin, use friendlyName from the discovered map (more updated)
                if (data.getUsername().startsWith("local_skin:")) {
                    // Get the updated friendly name from our discovered map
                    String updatedFriendlyName = discoveredSkinsMap.get(data.getUsername());
                    // A local entry takes the friendly name currently on disk, so renamed files
                    // show their new name.
                    if (updatedFriendlyName != null && !updatedFriendlyName.equals(data.getFriendlyName())) {
                        // Create a new SkinData with the updated friendly name
                        return new SkinData(data.getUsername(), data.getModel(), data.getCapeUsername(), updatedFriendlyName);
                    }
                }
                return data; // For vanilla skins or already updated local skins, use them as they are
            })
            .peek(data -> finalListToSync.add(data.toEncodedString())) // Adiciona à lista final para salvar
            .map(data -> new SkinEntry(this, data)) // Create visual entries
            .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getSortName(), b.getSortName())) // Ordena
            .forEach(this.skinList::m_7085_);

        // 4. Save the now-corrected config list. This is the healing step.
        Config.SAVED_SKINS.set(finalListToSync);
        // Writing the merged list back means the additions and removals above persist across
        // restarts.
        Config.SAVED_SKINS.save();
    }
    
    public void selectSkinInList(String username) {
        // Matches ignoring case; the selection is set even when null, which clears it.
        SkinEntry entry = findEntry(e -> e.getSkinData().getUsername().equalsIgnoreCase(username));
        this.skinList.m_6987_(entry);
        if (entry != null) {
            this.skinList.makeVisible(entry);
            // Selection is delegated to the logic handler with the entry, or with null when none
            // matched.
            onSkinSelected(entry);
        } else {
            onSkinSelected(null);
        }
    }
    
    public void updateAllWidgets() {
        // The text is written with the suppress flag, so showing the current skin name is not
        // treated as an edit.
        setUsernameBoxValue(logicHandler.getCurrentSkinData().getDisplayName());
        if (this.playerWidget != null) {
            updateModelButtons();
        }
        updateApplyButtonState();
        updateAddButtonState();
        updateCapeButtonText();
    }
    
    public void updatePreviewImmediately() {
        if (this.playerWidget == null) return;
        // Cancels any pending countdown so the tick does not reload again right after.
        searchDelayTicks = 0;
        updatePreview();
    }
    
    private void updateModelButtons() {
        SkinData current = logicHandler.getCurrentSkinData();
        // Model buttons are usable only when a skin name is set and nothing is being applied.
        boolean enabled = !current.getUsername().isBlank() && !isApplyingSkin;
        if (classicModelButton == null || slimModelButton == null || autoModelButton == null) return;
        
        String model = current.getModel();
        boolean isAuto = "auto".equalsIgnoreCase(model);
        boolean isSlim = "slim".equalsIgnoreCase(model);
        boolean isClassic = "default".equalsIgnoreCase(model);
        
        // The button for the current model is disabled; e.g. model "slim" leaves Wide and Auto
        // enabled and Slim disabled.
        classicModelButton.f_93623_ = enabled && !isClassic ;
        slimModelButton.f_93623_    = enabled && !isSlim;
        autoModelButton.f_93623_    = enabled && !isAuto;
        
        // "auto" is passed to the widget as an empty string; any other value passes through
        // unchanged.
        String modelForWidget = isAuto ? "" : model;
        playerWidget.setModel(modelForWidget);
    }
    
    private void updateCapeButtonText() {
        if (capeSelectionButton == null) return;
        
        String id = logicHandler.getCurrentSkinData().getCapeUsername();
        // Default label, kept unless one of the cases below matches, including a known-cape id
        // that KnownCapes does not resolve.
        Component text = Component.m_237115_("gui.zentaza.cape.default");

        if ("__NONE__".equals(id)) {
            text = Component.m_237115_("gui.zentaza.cape.none");
        } else if (id.startsWith("local_cape:")) {
            text = Component.m_237113_("Cape: ").m_7220_(Component.m_237113_("Local").m_130938_(style -> style.m_178520_(0x55FF55))); // Light green
        } else if (id.startsWith("KNOWN_CAPE:")) {
            // E.g. "KNOWN_CAPE:xyz" looks up the id "xyz".
            String knownCapeId = id.substring("KNOWN_CAPE:".length());
            KnownCapes cape = KnownCapes.getById(knownCapeId);
            if (cape != null) {
                text = Component.m_237113_("Cape: ").m_7220_(Component.m_237113_(cape.getDisplayName()).m_130938_(style -> style.m_178520_(0xFFFFAA))); // Light yellow
            }
        }
        capeSelectionButton.m_93666_(text);
    }
    
    private void updatePreview() {
        SkinData currentSkin = logicHandler.getCurrentSkinData();
        // Nothing is loaded for a blank name.
        if (currentSkin.getUsername().isBlank()) return;
        if (this.playerWidget != null) {
            // Recorded before loading so the tick will not reload the same name.
            this.lastPreviewedUsername = currentSkin.getUsername();
            // Loads from the handler's current skin data rather than the raw box text.
            this.playerWidget.loadPlayerSkinWithRetry(currentSkin.getUsername(), currentSkin.getCapeUsername(), currentSkin.getModel(), null);
        }
    }
    
    private void updateApplyButtonState() {
        applyButton.f_93623_ = !isApplyingSkin;
        // While loading, the label shows the loading message instead of the done text.
        applyButton.m_93666_(isApplyingSkin ? Component.m_237113_(loadingMessage) : Component.m_237115_("gui.done"));
    }

    private void updateAddButtonState() {
        // Adding needs a non-blank current name and no apply in progress.
        boolean enabled = !isApplyingSkin && !logicHandler.getCurrentSkinData().getUsername().isBlank();
        addButton.f_93623_ = enabled;
    }

    public void setLoadingState(boolean loading, String message) {
        this.isApplyingSkin = loading;
        this.loadingMessage = message;
        // The box is locked while loading and unlocked when loading ends.
        this.usernameBox.m_94186_(!loading);
        // The current scroll amount is passed back in, keeping the list at its position.
        this.skinList.m_93410_(this.skinList.m_93517_()); // Re-apply the current scroll amount
        updateAllWidgets();
    }
    
    private void openFileDialog() { 
        // The dialog runs inside CompletableFuture.runAsync, so it waits on a pool thread instead
        // of the render thread, and handleFileSelection is called on that same pool thread.
        CompletableFuture.runAsync(() -> {
            try ( MemoryStack stack = MemoryStack.stackPush() ) {
                // The one-entry filter buffer is allocated on this thread's MemoryStack and freed
                // when the try block ends.
                PointerBuffer filters = stack.mallocPointer( 1 );
                filters.put( stack.UTF8( "*.png" ) ).flip();
                String result = TinyFileDialogs.tinyfd_openFileDialog( "Select Skin", "", filters, "PNG Images", false );
                // A null or empty result means no file was chosen, and nothing happens.
                if ( result != null && !result.isEmpty() ) logicHandler.handleFileSelection(java.nio.file.Path.of(result)); 
            }
        });
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.nextTooltip = null;
        // Draw order: background, optional blur, a full-screen dim, then a darker panel rectangle,
        // the title, the widgets and finally the tooltip.
        if (this.useStarfield) this.starfield.render(g, this.f_96543_, this.f_96544_); else this.m_280273_(g);
        if(Config.ENABLE_MENU_BLUR.get()) {
            g.m_280262_();
            BlurHandler.renderBlur();
        }
        // Alpha 0x70 dims the whole screen; the panel below uses 0x90 so it appears darker.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x70000000);
        g.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0x90000000);
        PoseStack pose = g.m_280168_();
        // The title is centered horizontally on the screen, one padding below the panel top, in
        // the custom font.
        customFont.drawCenteredString(pose, f_96539_.getString(), f_96543_ / 2, panelY + scaledPadding, 0xFFFFFFFF);
        super.m_88315_(g, mx, my, pt);
        if (this.nextTooltip != null) g.m_280245_(this.f_96547_, this.nextTooltip.m_257408_(f_96541_), mx, my);
    }
    
    private void openSettingsModal() {
        f_96541_.m_91152_(new SettingsScreen(this));
    }
    
    @Override
    public void m_7379_() {
        // Always save any pending custom input (even if incomplete)
        if (this.logicHandler != null) {
            // Runs before anything else so unsaved input is kept however the menu closes.
            this.logicHandler.savePendingChanges();
        }
        
        // Restore original GUI scale when closing the menu
        ZentaZa.LOGGER.info("PlayerSkinMenuScreen.onClose() - guiScaleForced: {}", guiScaleForced);
        // The scale is restored only if this screen changed it.
        if (guiScaleForced) {
            // Mark as closing to prevent forcing again if resize is triggered
            isClosing = true;
            // isClosing stays true, so a re-layout caused by restoring the scale will not force
            // the menu scale again.
            guiScaleForced = false;
            GuiScaleManager.restoreOriginalGuiScale();
            ZentaZa.LOGGER.info("PlayerSkinMenuScreen.onClose() - GUI scale restored");
        }
        // The parent screen is shown last, after saving and scale restore.
        this.f_96541_.m_91152_(this.parent);
    }
    
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // Fields may still be null if the first build returned early after changing the scale.
        SkinEntry selectedEntry = this.skinList != null ? this.skinList.m_93511_() : null;
        String currentText = this.usernameBox != null ? this.usernameBox.m_94155_() : "";
        // Blur state is discarded before the layout is rebuilt at the new size.
        BlurHandler.cleanup();
        super.m_6574_(minecraft, width, height);
        if (selectedEntry != null) {
            // The entry objects are rebuilt, so the old selection is found again by username.
            selectSkinInList(selectedEntry.getSkinData().getUsername());
        } else if (!currentText.isEmpty()) {
            // Restores typed text when nothing was selected; unlike setUsernameBoxValue, this
            // write does not raise the suppress flag.
            this.usernameBox.m_94144_(currentText);
        }
    }

}
