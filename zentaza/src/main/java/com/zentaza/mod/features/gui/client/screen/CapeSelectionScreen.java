/*
 * Shows a scrollable grid of capes in two sections, with a PlayerWidget preview of the chosen cape
 * on the configured skin beside it. The first section holds the local capes, headed by
 * KnownCapes.NONE, and the second holds the other KnownCapes values. Clicking an entry reports it
 * at once through the callback as "__NONE__", "KNOWN_CAPE:<id>" or "local_cape:<hash>", the same
 * forms the constructor parses back into a selection. PNG or GIF files arrive by drag-and-drop or
 * a native file dialog, are turned into 64-pixel-wide PNG atlases in the capes upload directory on
 * a pool thread, and then trigger a list refresh; local capes can also be deleted after a
 * confirmation screen. Rendering, hit testing, scrolling and updateGridDimensions each repeat the
 * same row arithmetic over localCapes, knownCapes, capesPerRow, capeDisplaySize, capePadding and
 * scrollOffset, so a layout change must be made in all of them.
 */
package com.zentaza.mod.features.gui.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.core.data.SkinData;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.features.animation.client.AnimatedTextureManager;
import com.zentaza.mod.features.animation.util.GifUtil;
import com.zentaza.mod.features.gui.client.DeletionConfirmScreen;
import com.zentaza.mod.features.gui.client.effect.BlurHandler;
import com.zentaza.mod.features.gui.client.effect.StarfieldBackground;
import com.zentaza.mod.features.gui.client.util.GuiScaleManager;
import com.zentaza.mod.features.gui.client.util.GuiScalingUtils;
import com.zentaza.mod.features.gui.client.widget.ButtonFactory;
import com.zentaza.mod.features.gui.client.widget.PlayerWidget;
import com.zentaza.mod.features.localstorage.client.HDTextureProcessor;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;
import com.zentaza.mod.common.data.KnownCapes;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class CapeSelectionScreen extends Screen {

  // --- CONSTANTS ---
  private static final int BASE_CAPE_DISPLAY_SIZE = 64;
  /**
   * These base values are multiplied by the GuiScalingUtils scale in calculateAdaptiveDimensions,
   * and the scaled results, not these constants, drive the layout.
   */
  private static final int BASE_CAPE_PADDING = 8;
  private static final int BASE_SCROLL_SPEED = 20;
  // Smaller delete button
  private static final int ACTION_BUTTON_SIZE = 11;
  /**
   * Offset added for each section header in getCapePosition, getCapeAt and updateGridDimensions,
   * while renderSection and renderCapeGridOptimized use a literal 20 for the same offsets; the two
   * must stay equal or clicks land on the wrong row.
   */
  private static final int HEADER_HEIGHT = 20;

  /**
   * Bounds for gridWidth and gridHeight in m_7856_; the width's upper bound is further limited to
   * f_96543_ minus scaleValue(200).
   */
  private static final int MIN_GRID_WIDTH = 300;
  private static final int MAX_GRID_WIDTH = 600;
  private static final int MIN_GRID_HEIGHT = 200;
  private static final int MAX_GRID_HEIGHT = 500;

  // --- ADAPTIVE DIMENSIONS ---
  private int capeDisplaySize;
  /**
   * Set by calculateAdaptiveDimensions on each m_7856_ pass; capesPerRow is then replaced by
   * refineCapesPerRowForGridWidth once the real gridWidth is known.
   */
  private int capePadding;
  private int capesPerRow;
  private int scrollSpeed;

  /**
   * Always created in the constructor and closed in m_7861_, but ticked and drawn only when
   * renderPanorama is true.
   */
  private final StarfieldBackground starfield;
  private final Screen parent;
  /**
   * Receives the cape id on every grid selection and when the selected cape is deleted; the Back
   * button does not call it.
   */
  private final Consumer<String> callback;
  /**
   * Read only by the constructor to seed selectedCapeObject.
   */
  private final String currentCape;

  /**
   * Chooses between the starfield and the inherited background in m_88315_ and m_280273_, and
   * decides whether the starfield is ticked.
   */
  private final boolean renderPanorama;

  // Default Widget Settings
  private PlayerWidget playerWidget;
  private Button backButton;

  private Button importButton;
  private Button downloadButton;
  private AbstractSliderButton animationSpeedSlider;

  /**
   * scrollOffset is the value that is drawn and trails targetScrollOffset, which wheel and
   * scrollbar input keep within 0..maxScroll; maxScroll is recomputed by updateGridDimensions.
   */
  private double scrollOffset = 0;
  private double targetScrollOffset = 0;
  private int maxScroll = 0;

  /**
   * Set by a left click on the scrollbar track and cleared on left release in m_6348_;
   * scrollbarClickOffset keeps the grab point inside the thumb so the thumb does not jump under
   * the cursor.
   */
  private boolean isDraggingScrollbar = false;
  private double scrollbarClickOffset = 0;

  /**
   * Height of both sections plus trailing padding; it is the divisor in the thumb-size formula,
   * which only runs while maxScroll > 0, so it is then larger than gridHeight.
   */
  private int totalContentHeight = 0;

  /**
   * Screen rectangle of the cape grid; every cell position, hit test and the scrollbar are placed
   * relative to it.
   */
  private int gridX, gridY, gridWidth, gridHeight;
  /**
   * Zero for both X and Y marks the widget as not yet placed; m_7856_ checks this and m_6574_
   * resets it.
   */
  private int playerWidgetX, playerWidgetY, playerWidgetWidth, playerWidgetHeight;

  /**
   * Holds a KnownCapes value or a LocalAssetManager.LocalAsset; it stays null when the
   * constructor's id matches none of its prefixes, and updatePlayerPreview then does nothing.
   */
  private Object selectedCapeObject = null;
  /**
   * Typed as Object because it holds KnownCapes.NONE first, then the discovered local cape assets;
   * both lists are rebuilt only inside the execute task of refreshCapeListAsync.
   */
  private final List<Object> localCapes = new ArrayList<>();
  private final List<KnownCapes> knownCapes = new ArrayList<>();
  /**
   * Texture height per animated known cape id, filled the first time renderCapeTexture reads that
   * image so it is not decoded again on later frames.
   */
  private final Map<String, Integer> animatedCapeHeightCache = new HashMap<>();

  /**
   * Status text shown under the grid while importMessageTimer is positive; the timer drops by one
   * on each m_86600_ call, so durations count those calls.
   */
  private String importMessage = "";
  private int importMessageTimer = 0;
  private int importMessageColor = 0xFFFFFF;

  /**
   * Lets the GUI-scale adjustment in m_7856_ run only on the first call.
   */
  private boolean firstInit = true;

  /**
   * Turns the incoming id into a selection object; currentCape must be non-null because equals is
   * called on it. The discovery call here runs synchronously on the caller's thread, unlike the
   * one in refreshCapeListAsync.
   */
  public CapeSelectionScreen(Screen parent, String currentCape, Consumer<String> callback, boolean renderPanorama,
                             PanoramaRenderer panorama) {
    super(Component.m_237115_("gui.zentaza.cape.grid.title"));
    this.parent = parent;
    this.callback = callback;
    this.currentCape = currentCape;
    this.renderPanorama = renderPanorama;
    this.starfield = new StarfieldBackground();

    if (currentCape.equals("__NONE__")) {
      this.selectedCapeObject = KnownCapes.NONE;
    } else if (currentCape.startsWith("local_cape:")) {
      String hash = currentCape.substring("local_cape:".length());
      LocalAssetManager.INSTANCE.discoverLocalAssets().stream()
        .filter(asset -> asset.hash().equals(hash))
        .findFirst()
        .ifPresent(asset -> this.selectedCapeObject = asset);

      // A placeholder named "Selected" keeps the hash selected when discovery finds no match, so
      // isSelected, which compares hashes, still marks the entry once the list loads.
      if (this.selectedCapeObject == null) {
        this.selectedCapeObject =
          new LocalAssetManager.LocalAsset(hash, "Selected", "cape", null, null, false, 1, null);
      }
    } else if (currentCape.startsWith("KNOWN_CAPE:")) {
      String capeId = currentCape.substring("KNOWN_CAPE:".length());
      this.selectedCapeObject = KnownCapes.getById(capeId);
    }
  }

  /**
   * Builds the layout in a fixed order: scaled sizes, the grid rectangle, capes per row, the async
   * list refresh and updateGridDimensions, then the widgets, whose positions depend on the grid.
   * The refresh finishes later, so the updateGridDimensions call here sees only the lists already
   * loaded, and the async task calls it again.
   */
  @Override
  protected void m_7856_() {
    if (firstInit) {
      firstInit = false;

      // Apply menu-specific GUI scale if needed
      if (GuiScaleManager.setMenuGuiScale(GuiScaleManager.getOptimalMenuScale())) {
        // When setMenuGuiScale reports true, this pass builds nothing; firstInit is already false,
        // so the next call lays the screen out normally.
        return;
      }
    }

    super.m_7856_();

    // Calculate adaptive dimensions
    calculateAdaptiveDimensions();

    // Example with f_96543_ = 854: the desired width is 469, which is kept as long as f_96543_
    // minus scaleValue(200) is at least 469.
    int desiredGridWidth = (int) (this.f_96543_ * 0.55f);
    this.gridWidth = Mth.m_14045_(desiredGridWidth, MIN_GRID_WIDTH, Math.min(MAX_GRID_WIDTH, this.f_96543_ - scaleValue(200)));
    int gridTopY = scaleValue(40);
    int bottomButtonY = this.f_96544_ - scaleValue(60);
    int sliderYPos = bottomButtonY - scaleValue(30);
    // Room between the grid top and the slider row minus a gap; gridHeight is still held between
    // 200 and 500, so on short screens the grid can reach into the slider row.
    int availableHeight = sliderYPos - gridTopY - scaleValue(10);
    this.gridHeight = Mth.m_14045_(availableHeight, MIN_GRID_HEIGHT, MAX_GRID_HEIGHT);

    // --- POSITION CALCULATION ---
    int buttonSpacingCalc = 10;
    // The same three-button row formula as the widget block below, computed first because the
    // grid's right edge is tied to the Back button. Example with f_96543_ = 854: button width
    // min(150, 774 / 3 = 258) = 150, row width 470, row start 192, Back button x = 192 + 2 * 160 =
    // 512.
    int buttonWidthCalc = Math.min(150, (this.f_96543_ - 60 - (buttonSpacingCalc * 2)) / 3);
    int totalButtonWidthCalc = (buttonWidthCalc * 3) + (buttonSpacingCalc * 2);
    int buttonStartXCalc = (this.f_96543_ - totalButtonWidthCalc) / 2;
    int backButtonX = buttonStartXCalc + (buttonWidthCalc + buttonSpacingCalc) * 2;

    // Calculate Grid Position based on a rule: right edge of the grid is
    // pushed to the right by 25% of the back button width, relative to the
    // button's left edge.
    int gridRightEdge = backButtonX + (int) (buttonWidthCalc * 0.25f);
    // Continuing the example: right edge 512 + 37 = 549, so a 469-wide grid starts at x = 80.
    this.gridX = gridRightEdge - this.gridWidth;
    this.gridY = scaleValue(40);

    // Must run after gridWidth is set; it replaces the 55% estimate from
    // calculateAdaptiveDimensions with a count that fits the real width.
    refineCapesPerRowForGridWidth();
    refreshCapeListAsync();
    updateGridDimensions();

    // --- WIDGET CREATION ---
    int bottomY = this.f_96544_ - scaleValue(60);
    // These repeat the values of the position block above and must stay identical to them, or the
    // grid no longer lines up with the Back button.
    int sliderY = bottomY - scaleValue(30);
    int buttonSpacing = 10;
    int buttonWidth = Math.min(150, (this.f_96543_ - 60 - (buttonSpacing * 2)) / 3);
    int totalButtonWidth = (buttonWidth * 3) + (buttonSpacing * 2);
    int buttonStartX = (this.f_96543_ - totalButtonWidth) / 2;

    // The slider uses a fixed 150 x 20 size centred on the screen, not the scaled button height.
    this.animationSpeedSlider = this.m_142416_(new SpeedSlider(this.f_96543_ / 2 - 75, sliderY, 150, 20));

    this.importButton = this.m_142416_(
      ButtonFactory.createStyled(buttonStartX, bottomY, buttonWidth, scaleValue(20), Component.m_237113_("Import Cape"),
        button -> openFileDialog()));

    this.downloadButton = this.m_142416_(
      ButtonFactory.createStyled(buttonStartX + buttonWidth + buttonSpacing, bottomY, buttonWidth, scaleValue(20),
        Component.m_237113_("Download Cape Website"),
        button -> Util.m_137581_().m_137646_("https://minecraftcapes.net/gallery")));

    this.backButton = this.m_142416_(
      ButtonFactory.createPrimary(buttonStartX + (buttonWidth + buttonSpacing) * 2, bottomY, buttonWidth,
        scaleValue(20), Component.m_237113_("Back"), button -> this.applyAndClose()));

    // Calculate player widget size and position
    int availableWidthForWidget = this.f_96543_ - (this.gridX + this.gridWidth) - scaleValue(40);
    // The widget width is the smaller of the room right of the grid and the height above the Back
    // button, bounded to scaleValue(100)..scaleValue(200); its height is 1.8 times the width, so
    // 150 wide gives 270 tall.
    int availableHeightForBackButton = this.backButton.m_252907_() - this.gridY - scaleValue(20);
    int widgetSize =
      Mth.m_14045_(Math.min(availableWidthForWidget, availableHeightForBackButton), scaleValue(100), scaleValue(200));
    this.playerWidgetWidth = widgetSize;
    this.playerWidgetHeight = (int) (this.playerWidgetWidth * 1.8f);

    // Only a first layout, or one after m_6574_ zeroed both fields, places the widget; other
    // re-layouts keep the last coordinates. The fixed -13 and -81 offsets put it on the grid's
    // right edge, above the grid's vertical centre.
    if (this.playerWidgetX == 0 && this.playerWidgetY == 0) {
      int gridRight = this.gridX + this.gridWidth;
      int gridCenter = this.gridY + this.gridHeight / 2;
      this.playerWidgetX = gridRight - 13;
      this.playerWidgetY = gridCenter - this.playerWidgetHeight / 2 - 81;
    }

    this.playerWidget = this.m_142416_(
      new PlayerWidget(this.playerWidgetX, this.playerWidgetY, this.playerWidgetWidth, this.playerWidgetHeight,
        Component.m_237119_()));
    this.playerWidget.toggleRotation();

    if (this.playerWidget != null) {
      this.playerWidget.clearModelButtons();
    }

    // Both calls read playerWidget and animationSpeedSlider, so they run after the widgets exist.
    updateSpeedSliderVisibility();
    updatePlayerPreview();
  }

  /**
   * Rebuilds the preview from the configured active skin: an empty username falls back to
   * f_96541_.m_91094_().m_92546_() when both are non-null, an empty model becomes "auto", and the
   * cape id uses the same three forms the constructor parses. A selection of any other type sends
   * an empty id.
   */
  private void updatePlayerPreview() {
    if (playerWidget == null || selectedCapeObject == null) return;

    SkinData activeSkin = SkinData.fromString(Config.ACTIVE_SKIN.get());
    String skinId = activeSkin.getUsername();
    if (skinId.isBlank() && this.f_96541_ != null && this.f_96541_.m_91094_() != null) {
      skinId = this.f_96541_.m_91094_().m_92546_();
    }
    String model =
      activeSkin.getModel().isBlank() ? "auto" : activeSkin.getModel();

    String capeId = "";
    if (selectedCapeObject instanceof KnownCapes cape) {
      capeId = cape.isNoCape() ? "__NONE__" : "KNOWN_CAPE:" + cape.getId();
    } else if (selectedCapeObject instanceof LocalAssetManager.LocalAsset localCape) {
      capeId = "local_cape:" + localCape.hash();
    }

    playerWidget.loadPlayerSkinWithRetry(skinId, capeId, model, null);
  }

  /**
   * Shows and enables the slider only for an animated local cape, setting f_93624_ and f_93623_ to
   * the same flag; animated known capes leave it hidden.
   */
  private void updateSpeedSliderVisibility() {
    boolean show = false;
    if (this.selectedCapeObject instanceof LocalAssetManager.LocalAsset asset && asset.isAnimated()
    ) {
      show = true;
    }

    if (this.animationSpeedSlider != null) {
      this.animationSpeedSlider.f_93624_ = show;
      this.animationSpeedSlider.f_93623_ = show;
    }
  }

  /**
   * Only leaves the screen; the selection was already sent through the callback when it was
   * clicked.
   */
  private void applyAndClose() {
    this.m_7379_();
  }

  /**
   * Discovers local assets on a pool thread and keeps those of type "cape". All changes to
   * localCapes, knownCapes and the selection are posted through f_96541_.execute so they run on
   * the thread that renders and handles input; if f_96541_ is null the result is dropped.
   */
  private void refreshCapeListAsync() {
    CompletableFuture.runAsync(() -> {
      List<LocalAssetManager.LocalAsset> discoveredLocalCapes =
        LocalAssetManager.INSTANCE.discoverLocalAssets().stream().filter(asset -> "cape".equals(asset.type())).toList();

      if (f_96541_ != null) {
        f_96541_.execute(() -> {
          localCapes.clear();
          knownCapes.clear();

          // NONE goes first so the no-cape choice heads "My Capes"; knownCapes then receives every
          // KnownCapes value except NONE.
          localCapes.add(KnownCapes.NONE);
          localCapes.addAll(discoveredLocalCapes);

          for (KnownCapes cape : KnownCapes.values()) {
            if (cape != KnownCapes.NONE) {
              knownCapes.add(cape);
            }
          }

          updateGridDimensions();

          // Each local cape's texture location is requested once after the lists change; the
          // returned values are not used here.
          for (LocalAssetManager.LocalAsset asset : discoveredLocalCapes) {
            LocalAssetManager.INSTANCE.getTextureLocation(asset.hash(), TextureQuality.FULL);
          }

          // The selection may be an older LocalAsset instance or the constructor's placeholder; it
          // is replaced by the listed asset with the same hash, so later reads such as isAnimated
          // in updateSpeedSliderVisibility use the discovered entry.
          Object selected = this.selectedCapeObject;
          if (selected instanceof LocalAssetManager.LocalAsset oldAsset) {
            localCapes.stream().filter(c -> c instanceof LocalAssetManager.LocalAsset && ((LocalAssetManager.LocalAsset) c).hash().equals(oldAsset.hash())).findFirst().ifPresent(newAsset -> this.selectedCapeObject = newAsset);
          }

          updateSpeedSliderVisibility();
          updatePlayerPreview();
        });
      }
    });
  }

  /**
   * Queues one pool task per local cape in the list, whether on screen or not, passing true as the
   * extra argument to getTextureLocation; it is called from m_86600_, from wheel scrolling and
   * after m_6574_.
   */
  private void preloadVisibleTextures() {
    for (Object capeObject : localCapes) {
      if (capeObject instanceof LocalAssetManager.LocalAsset localAsset) {
        CompletableFuture.runAsync(() -> {
          LocalAssetManager.INSTANCE.getTextureLocation(localAsset.hash(), TextureQuality.FULL, true);
        });
      }
    }
  }

  /**
   * Mirrors renderSection: the local section adds HEADER_HEIGHT plus its rows, the known section
   * adds 40 (a 20 gap plus its header) plus its rows, and one capePadding ends the content.
   * Example with 4 per row, size 64, padding 8, 5 local and 10 known entries: 20 + 2 * 72 + 40 + 3
   * * 72 + 8 = 428; with gridHeight 300, maxScroll is 128.
   */
  private void updateGridDimensions() {
    int totalHeight = 0;

    if (!localCapes.isEmpty()) {
      totalHeight += HEADER_HEIGHT;
      int localRows = (int) Math.ceil((double) localCapes.size() / capesPerRow);
      totalHeight += localRows * (capeDisplaySize + capePadding);
    }

    if (!knownCapes.isEmpty()) {
      totalHeight += 40;
      int knownRows = (int) Math.ceil((double) knownCapes.size() / capesPerRow);
      totalHeight += knownRows * (capeDisplaySize + capePadding);
    }

    this.totalContentHeight = totalHeight + capePadding;
    this.maxScroll = Math.max(0, totalContentHeight - gridHeight);
  }

  /**
   * The cape size is bounded to 48..96 before the small-screen 0.85 factor is applied, so a small
   * screen can go below 48 (48 becomes 41). The per-row count here comes from an estimated 55%
   * grid width and is overwritten in m_7856_.
   */
  private void calculateAdaptiveDimensions() {
    float scale = GuiScalingUtils.getScaleMultiplier(this.f_96543_, this.f_96544_);
    this.capeDisplaySize = Math.max(48, Math.min(96, Math.round(BASE_CAPE_DISPLAY_SIZE * scale)));
    this.capePadding = Math.max(4, Math.round(BASE_CAPE_PADDING * scale));
    this.scrollSpeed = Math.max(10, Math.round(BASE_SCROLL_SPEED * scale));

    int estimatedGridWidth = (int) (this.f_96543_ * 0.55f);
    int capeWithPadding = capeDisplaySize + capePadding;
    // Example: estimated width 469, size 64 and padding 8 give (469 - 16) / 72 = 6 per row.
    this.capesPerRow = Mth.m_14045_((estimatedGridWidth - capePadding * 2) / capeWithPadding, 2, 8);

    if (GuiScalingUtils.isSmallScreen(this.f_96543_, this.f_96544_)) {
      this.capesPerRow = Math.max(2, capesPerRow - 1);
      this.capeDisplaySize = Math.round(capeDisplaySize * 0.85f);
    }

    if (GuiScalingUtils.isLargeScreen(this.f_96543_, this.f_96544_)) {
      this.capesPerRow = Math.min(10, capesPerRow + 1);
    }
  }

  /**
   * Example: gridWidth 469 with size 64 and padding 8 leaves 453 pixels, and 453 / 72 = 6 per row;
   * the result is never below 2 or above 10.
   */
  private void refineCapesPerRowForGridWidth() {
    int capeWithPadding = capeDisplaySize + capePadding;
    int availableWidth = gridWidth - (capePadding * 2);
    int maxPerRow = Math.max(2, availableWidth / capeWithPadding);
    this.capesPerRow = Mth.m_14045_(maxPerRow, 2, 10);
  }

  private int scaleValue(int baseValue) {
    return GuiScalingUtils.scaleValue(baseValue, this.f_96543_, this.f_96544_);
  }

  /**
   * Skips the inherited background while the starfield is in use; m_88315_ calls this directly in
   * the other case.
   */
  @Override
  public void m_280273_(GuiGraphics pGuiGraphics) {
    // The standard background is only drawn when the starfield is not used.
    if (!renderPanorama) {
      super.m_280273_(pGuiGraphics);
    }
  }

  /**
   * Counts down the status message, advances AnimatedTextureManager and, when used, the starfield,
   * then queues texture requests again through preloadVisibleTextures.
   */
  @Override
  public void m_86600_() {
    super.m_86600_();
    if (importMessageTimer > 0) {
      importMessageTimer--;
    }
    AnimatedTextureManager.tickAll();
    if (renderPanorama) {
      starfield.tick(this.f_96543_, this.f_96544_);
    }
    preloadVisibleTextures();
  }

  /**
   * Draw order matters: background, optional blur, a full-screen tint, title, the dark grid panel,
   * then the grid between m_280588_ and m_280618_. The scrollbar comes after that pair, then the
   * inherited pass, so buttons and the player widget sit above the grid. The status message
   * follows, and tooltips come last so they lie over everything.
   */
  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    if (renderPanorama) {
      // The starfield takes the place of the panorama.
      starfield.render(graphics, this.f_96543_, this.f_96544_);
    } else {
      // Otherwise, just render the default background.
      m_280273_(graphics);
    }

    // The blur effect is controlled by the config.
    if (Config.ENABLE_MENU_BLUR.get()) {
      graphics.m_280262_();
      BlurHandler.renderBlur();
    }

    // Render a standard overlay tint on top of everything.
    graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x70000000);

    int titleY = scaleValue(15);
    graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, titleY, 0xFFFFFF);

    // The dark panel reaches 5 pixels beyond the grid on each side.
    graphics.m_280509_(gridX - 5, gridY - 5, gridX + gridWidth + 5, gridY + gridHeight + 5, 0x90000000);
    graphics.m_280588_(gridX, gridY, gridX + gridWidth, gridY + gridHeight);

    // Moves half the remaining distance per frame, so a target of 100 from 0 gives 50, 75, 87.5
    // and so on; the easing speed depends on frame rate, not on ticks.
    scrollOffset += (targetScrollOffset - scrollOffset) * 0.5;

    renderCapeGridOptimized(graphics, mouseX, mouseY);
    graphics.m_280618_();
    renderScrollbar(graphics);

    super.m_88315_(graphics, mouseX, mouseY, partialTicks);

    if (importMessageTimer > 0 && !importMessage.isEmpty()) {
      int messageY = this.gridY + this.gridHeight + 10;
      graphics.m_280137_(this.f_96547_, importMessage, this.f_96543_ / 2, messageY, importMessageColor);
    }

    // The "Delete" tooltip replaces the cape tooltip while the cursor is on the delete box; the
    // box geometry here must match renderCapeEntry and m_6375_.
    if (isMouseOverGrid(mouseX, mouseY)) {
      Object hoveredCape = getCapeAt(mouseX, mouseY);
      if (hoveredCape != null) {
        boolean deleteHovered = false;
        if (hoveredCape instanceof LocalAssetManager.LocalAsset) {
          int[] pos = getCapePosition(hoveredCape);
          if (pos != null) {
            int x = pos[0];
            int y = pos[1];
            int margin = 2;
            int deleteButtonX = x + capeDisplaySize - ACTION_BUTTON_SIZE - margin;
            int deleteButtonY = y + margin;
            if (isMouseOver(mouseX, mouseY, deleteButtonX, deleteButtonY, ACTION_BUTTON_SIZE, ACTION_BUTTON_SIZE)) {
              graphics.m_280557_(this.f_96547_, Component.m_237113_("Delete"), mouseX, mouseY);
              deleteHovered = true;
            }
          }
        }
        if (!deleteHovered) {
          graphics.m_280677_(this.f_96547_, getCapeTooltip(hoveredCape), Optional.empty(), mouseX, mouseY);
        }
      }
    }
  }

  /**
   * Sections start shifted up by the eased scrollOffset; the known section begins 20 below the
   * local rows and renderSection adds another 20, matching the 40 in updateGridDimensions.
   */
  private void renderCapeGridOptimized(GuiGraphics graphics, int mouseX, int mouseY) {
    int currentY = gridY - (int) scrollOffset;

    if (!localCapes.isEmpty()) {
      currentY = renderSection(graphics, "My Capes", localCapes, currentY, mouseX, mouseY);
    }
    if (!knownCapes.isEmpty()) {
      renderSection(graphics, "Default Capes", knownCapes, currentY + 20, mouseX, mouseY);
    }
  }

  /**
   * Draws a title and the cells, then returns the Y just below the last row, without trailing
   * padding. The title is drawn only within 8 pixels of the grid. Cells wholly above or below the
   * grid are skipped; cells that straddle an edge are still drawn.
   */
  private int renderSection(GuiGraphics graphics, String title, List<?> capes, int startY, int mouseX, int mouseY) {
    int headerY = startY + 10 - 4;
    if (headerY > gridY - 8 && headerY < gridY + gridHeight + 8) {
      int gridCenterX = gridX + gridWidth / 2;
      graphics.m_280137_(f_96547_, title, gridCenterX, headerY, 0xFFFFFF);
    }

    int currentY = startY + 20;
    for (int i = 0; i < capes.size(); i++) {
      Object capeObject = capes.get(i);
      // Example with 4 per row, padding 8 and size 64: index 5 is row 1, column 1, at gridX + 80
      // and currentY + 80.
      int row = i / capesPerRow;
      int col = i % capesPerRow;
      int x = gridX + capePadding + col * (capeDisplaySize + capePadding);
      int y = currentY + capePadding + row * (capeDisplaySize + capePadding);

      if (y + capeDisplaySize >= gridY && y <= gridY + gridHeight) {
        renderCapeEntry(graphics, capeObject, x, y, mouseX, mouseY);
      }
    }

    // Only the local section gets a drop zone, and only while it has fewer entries than one row;
    // the zone fills the rest of that first row. Since localCapes starts with NONE, a list with no
    // imported capes still leaves room after that entry.
    if ("My Capes".equals(title)) {
      int numCapes = capes.size();
      if (numCapes < capesPerRow) {
        int row = (numCapes / capesPerRow);
        if (row == 0) {
          int col = numCapes % capesPerRow;
          int dropZoneX = gridX + capePadding + col * (capeDisplaySize + capePadding);
          int dropZoneY = currentY + capePadding;
          int dropZoneWidth = (gridX + gridWidth) - dropZoneX - capePadding;
          int dropZoneHeight = capeDisplaySize;
          if (dropZoneWidth > capePadding) {
            renderDropZone(graphics, dropZoneX, dropZoneY, dropZoneWidth, dropZoneHeight, mouseX, mouseY);
          }
        }
      }
    }

    // Rounding up counts a partly filled last row: 5 entries at 4 per row make 2 rows.
    int rows = (int) Math.ceil((double) capes.size() / capesPerRow);
    return currentY + rows * (capeDisplaySize + capePadding);
  }

  /**
   * Hover also requires the cursor inside the grid, because the zone can be scrolled partly out of
   * it. Two lines are drawn when the zone is taller than 22.5 pixels and wider than the second
   * line; otherwise only the first line if it fits; otherwise no text.
   */
  private void renderDropZone(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
    boolean isHovering = isMouseOver(mouseX, mouseY, x, y, width, height) && mouseY >= gridY && mouseY < gridY + gridHeight;

    int bgColor = isHovering ? 0x2AFFFFFF : 0x1AFFFFFF;
    graphics.m_280509_(x, y, x + width, y + height, bgColor);

    drawDashedBorder(graphics, x, y, width, height, isHovering);

    int centerX = x + width / 2;
    int centerY = y + height / 2;

    Component mainMessage = Component.m_237113_("Drop cape files here");
    Component subMessage = Component.m_237113_("or click 'Import Cape'");

    int mainColor = isHovering ? 0xFFFFFF : 0xE0E0E0;
    int subColor = isHovering ? 0xB0B0B0 : 0x909090;

    // 9 is the font's line height
    if (height > 9 * 2.5 && width > f_96547_.m_92852_(subMessage)) {
      graphics.m_280653_(f_96547_, mainMessage, centerX, centerY - (9 / 2) - 1, mainColor);
      graphics.m_280653_(f_96547_, subMessage, centerX, centerY + (9 / 2) + 1, subColor);
    } else if (width > f_96547_.m_92852_(mainMessage)) {
      graphics.m_280653_(f_96547_, mainMessage, centerX, centerY - (9 / 2), mainColor);
    }
  }

  /**
   * Draws 8-pixel dashes with 4-pixel gaps along each edge, cutting the last dash at the corner:
   * for width 30 the top dashes cover 0-8, 12-20 and 24-30.
   */
  private void drawDashedBorder(GuiGraphics graphics, int x, int y, int width, int height, boolean highlight) {
    int color = highlight ? 0xFFFFFFFF : 0x80FFFFFF;
    int dashLength = 8;
    int gapLength = 4;
    int totalLength = dashLength + gapLength;

    for (int i = 0; i < width; i += totalLength) {
      int segmentLength = Math.min(dashLength, width - i);
      graphics.m_280509_(x + i, y, x + i + segmentLength, y + 1, color);
    }
    for (int i = 0; i < width; i += totalLength) {
      int segmentLength = Math.min(dashLength, width - i);
      graphics.m_280509_(x + i, y + height - 1, x + i + segmentLength, y + height, color);
    }
    for (int i = 0; i < height; i += totalLength) {
      int segmentLength = Math.min(dashLength, height - i);
      graphics.m_280509_(x, y + i, x + 1, y + i + segmentLength, color);
    }
    for (int i = 0; i < height; i += totalLength) {
      int segmentLength = Math.min(dashLength, height - i);
      graphics.m_280509_(x + width - 1, y + i, x + width, y + i + segmentLength, color);
    }
  }

  /**
   * NONE gets a dark box and label instead of a texture, and objects of other types are skipped.
   * Layers go texture, badges, then either the selection outline or a hover tint. Last comes the
   * delete box for a hovered local cape, which for size 64 spans x+51..x+62 and y+2..y+13.
   */
  private void renderCapeEntry(GuiGraphics graphics, Object capeObject, int x, int y, int mouseX, int mouseY) {
    ResourceLocation texture;
    LocalAssetManager.LocalAsset localAsset = null;

    if (capeObject instanceof KnownCapes cape) {
      if (cape == KnownCapes.NONE) {
        graphics.m_280509_(x, y, x + capeDisplaySize, y + capeDisplaySize, 0x90000000);
        graphics.m_280137_(f_96547_, "None", x + capeDisplaySize / 2, y + capeDisplaySize / 2 - 4, 0xFFFFFF);
        texture = null;
      } else {
        texture = cape.getTextureLocation();
      }
    } else if (capeObject instanceof LocalAssetManager.LocalAsset asset) {
      localAsset = asset;
      texture = LocalAssetManager.INSTANCE.getTextureLocation(
        asset.hash(), TextureQuality.FULL);
    } else {
      return;
    }

    boolean hovered = isMouseOver(mouseX, mouseY, x, y, capeDisplaySize, capeDisplaySize);
    if (texture != null) renderCapeTexture(graphics, texture, x, y, capeObject);

    if (capeObject instanceof KnownCapes cape && cape != KnownCapes.NONE) {
      renderRarityIndicator(graphics, cape, x, y);
      if (cape.isAnimated()) {
        renderAnimatedIndicator(graphics, x, y);
      }
    } else if (localAsset != null) {
      renderCustomIndicator(graphics, x, y);
      if (localAsset.isAnimated()) {
        renderAnimatedIndicator(graphics, x, y);
      }
    }

    // The yellow outline sits 2 pixels outside the cell, and a selected entry gets no hover tint.
    if (isSelected(capeObject)) {
      graphics.m_280637_(x - 2, y - 2, capeDisplaySize + 4, capeDisplaySize + 4, 0xFFFFFF00);
    } else if (hovered) {
      graphics.m_280509_(x, y, x + capeDisplaySize, y + capeDisplaySize, 0x33FFFFFF);
    }

    if (localAsset != null && hovered) {
      int margin = 2;
      int deleteButtonX = x + capeDisplaySize - ACTION_BUTTON_SIZE - margin;
      int deleteButtonY = y + margin;

      boolean deleteHovered = isMouseOver(mouseX, mouseY, deleteButtonX, deleteButtonY, ACTION_BUTTON_SIZE, ACTION_BUTTON_SIZE);
      int deleteBgColor = deleteHovered ? 0xA0E04040 : 0x80C00000;
      graphics.m_280509_(deleteButtonX, deleteButtonY, deleteButtonX + ACTION_BUTTON_SIZE, deleteButtonY + ACTION_BUTTON_SIZE, deleteBgColor);
      graphics.m_280488_(f_96547_, "x", deleteButtonX + 3, deleteButtonY + 1, 0xFFFFFFFF);
    }
  }

  /**
   * Receives dropped paths and the file chosen in openFileDialog. Paths are filtered only by
   * lower-cased extension, and processDroppedFile checks the content. The files are handled one by
   * one on a pool thread, and every status update is posted back with execute.
   */
  @Override
  public void m_7400_(List<Path> paths) {
    List<Path> validFiles =
      paths.stream().filter(p -> p.toString().toLowerCase().endsWith(".png") || p.toString().toLowerCase().endsWith(".gif")).collect(Collectors.toList());

    if (validFiles.isEmpty()) {
      showImportMessage("No PNG or GIF files found", 0xFFAA00, 100);
      return;
    }

    showImportMessage("Processing " + validFiles.size() + " file(s)...", 0x55AAFF, 60);

    CompletableFuture.runAsync(() -> {
      int successCount = 0;
      int invalidCount = 0;
      Path capesDir = LocalAssetManager.INSTANCE.getCapesUploadDir();

      try {
        Files.createDirectories(capesDir);
      } catch (IOException e) {
        if (Minecraft.m_91087_() != null) {
          Minecraft.m_91087_().execute(() -> showImportMessage("Error: Could not create capes directory", 0xFF5555, 100));
        }
        return;
      }

      for (Path file : validFiles) {
        if (processDroppedFile(file, capesDir)) {
          successCount++;
        } else {
          invalidCount++;
        }
      }

      int finalSuccessCount = successCount;
      int finalInvalidCount = invalidCount;
      if (Minecraft.m_91087_() != null) {
        Minecraft.m_91087_().execute(() -> {
          // Example: 3 imported and 1 invalid give "✓ Imported 3 capes (1 invalid)" in green
          // because 3 > 1; one of each would be orange.
          if (finalSuccessCount > 0) {
            refreshCapeListAsync();
            String message =
              String.format("✓ Imported %d cape%s", finalSuccessCount, finalSuccessCount == 1 ? "" : "s");
            if (finalInvalidCount > 0) {
              message += String.format(" (%d invalid)", finalInvalidCount);
            }
            showImportMessage(message, finalSuccessCount > finalInvalidCount ? 0x55FF55 : 0xFFAA00,
              200);
          } else {
            showImportMessage("⚠ No valid capes found (must be 2:1 ratio or animation strip)", 0xFF5555, 200);
          }
        });
      }
    }).exceptionally(throwable -> {
      // Anything thrown by the loop and not caught in processDroppedFile ends here and replaces
      // the status with the exception message.
      if (Minecraft.m_91087_() != null) {
        Minecraft.m_91087_().execute(() -> showImportMessage("Error processing files: " + throwable.getMessage(), 0xFF5555, 200));
      }
      return null;
    });
  }

  /**
   * Reads the vanilla elytra texture from the resource manager on every call. Only IOException
   * turns into null; an absent resource makes Optional.get throw NoSuchElementException, which
   * passes through processDroppedFile to the exceptionally handler in m_7400_.
   */
  @Nullable
  private BufferedImage getVanillaElytraImage() {
    try {
      final ResourceLocation VANILLA_ELYTRA_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/elytra.png");
      InputStream stream =
        Minecraft.m_91087_().m_91098_().m_213713_(VANILLA_ELYTRA_TEXTURE).get().m_215507_();
      BufferedImage image = ImageIO.read(stream);
      stream.close();
      return image;
    } catch (IOException e) {
      ZentaZa.LOGGER.error("Failed to load vanilla elytra texture for custom cape creation", e);
      return null;
    }
  }

  /**
   * Turns one file into a saved PNG and returns whether it succeeded; an IOException is logged and
   * counts as invalid. A GIF, or a PNG of stacked 2:1 frames whose size SkinResolution accepts, is
   * resampled to 64 x 32 per frame. Any other image is shrunk into a 22 x 17 block at the top-left
   * of a 64 x 32 texture drawn over the vanilla elytra.
   */
  private boolean processDroppedFile(Path sourceFile, Path targetDir) {
    try {
      BufferedImage finalAtlas;
      String lowerCaseName = sourceFile.toString().toLowerCase();
      boolean isGif = lowerCaseName.endsWith(".gif");

      BufferedImage sourceAtlas;
      int frameCount = 1;
      boolean isStandardFormat;

      // Step 1: Read the source image, whether it's a GIF or a static image.
      if (isGif) {
        try (InputStream is = Files.newInputStream(sourceFile)) {
          GifUtil.GifData gifData = GifUtil.processGif(is);
          if (gifData == null || gifData.atlas() == null) return false;
          sourceAtlas = gifData.atlas();
          frameCount = gifData.frameCount();
          isStandardFormat = true; // GIF frames are treated as a standard cape atlas.
        }
      } else {
        BufferedImage image = ImageIO.read(sourceFile.toFile());
        if (image == null) return false;
        sourceAtlas = image;
        int w = image.getWidth();
        int h = image.getHeight();
        int frameHeightIfCape = w / 2;

        // Check if the static image is a recognized animation atlas format.
        isStandardFormat = false;
        // The w > 0 and w % 2 == 0 tests come first, so h % frameHeightIfCape never divides by
        // zero. Example: 128 x 192 has frame height 64 and, if SkinResolution accepts 128 x 64,
        // reads as 3 frames; 128 x 100 fails the modulo and takes the non-standard path.
        if (w > 0 && h > 0 && w % 2 == 0 && h % frameHeightIfCape == 0) {
          SkinResolution frameRes = SkinResolution.fromDimensions(w, frameHeightIfCape);
          if (frameRes != null) {
            isStandardFormat = true;
            frameCount = h / frameHeightIfCape;
          }
        }
      }

      // Step 2: Determine how to create the final atlas based on the image format.
      if (isStandardFormat) {
        // Path A: The source image is already a standard cape or animation atlas.
        ZentaZa.LOGGER.info(
          "Processing as a standard cape format ({} frames): {}", frameCount,
          sourceFile.getFileName());

        // Every frame becomes 64 x 32 whatever the source resolution, so 3 frames make a 64 x 96
        // atlas.
        int normalizedWidth = 64;
        int normalizedHeight = 32 * frameCount; // Reconstruct the atlas height based on frame count.

        BufferedImage normalizedAtlas = HDTextureProcessor.downsampleTexture(
          sourceAtlas, normalizedWidth, normalizedHeight);

        // Check for transparent elytra and composite with vanilla if needed.
        if (isElytraAreaTransparent(normalizedAtlas)) {
          // Only the first frame's elytra area is sampled, because isElytraAreaTransparent starts
          // at y = 0 on this 64-wide atlas; when that area is see-through, each frame is drawn
          // over the vanilla elytra at its own 32-pixel offset.
          ZentaZa.LOGGER.info("Detected transparent elytra. Compositing with vanilla elytra.");
          BufferedImage vanillaElytraBase = getVanillaElytraImage();
          if (vanillaElytraBase == null) {
            finalAtlas = normalizedAtlas;
          } else {
            // Clearing with AlphaComposite.Clear and then switching to SrcOver gives a fully
            // transparent base, and each frame then blends over the vanilla image instead of
            // replacing it.
            BufferedImage compositeAtlas = new BufferedImage(normalizedWidth, normalizedHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = compositeAtlas.createGraphics();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, normalizedWidth, normalizedHeight);
            g.setComposite(AlphaComposite.SrcOver);

            int frameHeightInTarget = 32;
            for (int i = 0; i < frameCount; i++) {
              int yOffset = i * frameHeightInTarget;
              g.drawImage(vanillaElytraBase, 0, yOffset, null);
              g.drawImage(normalizedAtlas.getSubimage(0, yOffset, 64, frameHeightInTarget), 0, yOffset, null);
            }
            g.dispose();
            finalAtlas = compositeAtlas;
          }
        } else {
          finalAtlas = normalizedAtlas;
        }
      } else {
        // Path B: The source image is a non-standard image. Treat it as a custom static cape.
        ZentaZa.LOGGER.info(
          "Processing non-standard image as a custom static cape: {}",
          sourceFile.getFileName());

        // When the vanilla texture is not available, a blank 64 x 32 image serves as the base, so
        // the custom cape is still produced.
        BufferedImage vanillaElytraBase = getVanillaElytraImage();
        if (vanillaElytraBase == null) {
          vanillaElytraBase = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        }

        BufferedImage newCapeTexture = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = newCapeTexture.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, 64, 32);
        g.setComposite(AlphaComposite.SrcOver);

        g.drawImage(vanillaElytraBase, 0, 0, null);

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        // The whole source is scaled with bilinear interpolation into the 22 x 17 block at the
        // origin, whatever its size or aspect ratio.
        g.drawImage(sourceAtlas, 0, 0, 22, 17, null);

        g.dispose();
        finalAtlas = newCapeTexture;
      }

      if (finalAtlas == null) return false;

      // Step 3: Save the final atlas.
      Path targetPath = resolveTargetPath(sourceFile, targetDir);
      saveImageWithAlpha(finalAtlas, targetPath);

      return true;

    } catch (IOException e) {
      ZentaZa.LOGGER.error(
        "Error processing dropped file {}: {}", sourceFile.getFileName(), e.getMessage());
      return false;
    }
  }

  /**
   * Checks a 5 x 5 grid of points over the scaled rectangle at (22, 0) sized 32 x 16, edges
   * included, and reports transparent only if every sample has alpha 10 or less. On a 64-wide
   * image the x samples are 22, 30, 38, 46, 54 and the y samples 0, 4, 8, 12, 16; opaque pixels
   * lying only between samples are not seen.
   */
  private boolean isElytraAreaTransparent(BufferedImage image) {
    double scale = image.getWidth() / 64.0;
    // Standard cape UV for elytra is u=22, v=0, w=32, h=16 in the base texture.
    int elytraX = (int) (22 * scale);
    int elytraY = 0;
    int elytraWidth = (int) (32 * scale);
    int elytraHeight = (int) (16 * scale);

    int samplePoints = 5;
    for (int i = 0; i < samplePoints; i++) {
      for (int j = 0; j < samplePoints; j++) {
        int x = elytraX + (i * (elytraWidth) / (samplePoints - 1));
        int y = elytraY + (j * (elytraHeight) / (samplePoints - 1));

        // Ensure the sample point is within the image bounds.
        x = Math.min(x, image.getWidth() - 1);
        y = Math.min(y, image.getHeight() - 1);

        int pixel = image.getRGB(x, y);
        int alpha = (pixel >> 24) & 0xFF; // Get the alpha component of the pixel.

        if (alpha > 10) { // If a pixel has any significant opacity, the area is not transparent.
          return false;
        }
      }
    }
    // If all sampled pixels are transparent, we can assume the whole area is.
    return true;
  }

  /**
   * Keeps the base name, always uses .png, and appends _1, _2 and so on until the name is free, so
   * cape.gif next to an existing cape.png becomes cape_1.png. lastIndexOf('.') always finds a dot
   * because m_7400_ only passes names ending in .png or .gif.
   */
  private Path resolveTargetPath(Path sourceFile, Path targetDir) {
    String fileName = sourceFile.getFileName().toString();
    String nameWithoutExt = fileName.substring(0, fileName.lastIndexOf('.'));
    String ext = ".png"; // Always save as PNG
    Path targetPath = targetDir.resolve(nameWithoutExt + ext);
    int counter = 1;
    while (Files.exists(targetPath)) {
      targetPath = targetDir.resolve(nameWithoutExt + "_" + counter + ext);
      counter++;
    }
    return targetPath;
  }

  private void showImportMessage(String message, int color, int duration) {
    this.importMessage = message;
    this.importMessageColor = color;
    this.importMessageTimer = duration;
  }

  /**
   * Copies non-ARGB input into a TYPE_INT_ARGB image with AlphaComposite.Src, which writes source
   * pixels and their alpha instead of blending. It then writes with the first registered PNG
   * writer and its default ARGB metadata, disposing the writer even when writing fails. With no
   * registered writer it uses ImageIO.write instead.
   */
  private void saveImageWithAlpha(BufferedImage image, Path outputPath) throws IOException {
    BufferedImage argbImage;
    if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
      argbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = argbImage.createGraphics();
      g.setComposite(AlphaComposite.Src);
      g.drawImage(image, 0, 0, null);
      g.dispose();
    } else {
      argbImage = image;
    }

    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
    if (!writers.hasNext()) {
      ZentaZa.LOGGER.warn("No PNG writer found, using fallback");
      ImageIO.write(argbImage, "png", outputPath.toFile());
      return;
    }

    ImageWriter writer = writers.next();
    ImageWriteParam writeParam = writer.getDefaultWriteParam();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputPath.toFile())) {
      writer.setOutput(ios);
      ImageTypeSpecifier typeSpecifier =
        ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_ARGB);
      IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
      writer.write(metadata, new IIOImage(argbImage, null, metadata), writeParam);
    } finally {
      writer.dispose();
    }
  }

  /**
   * A texture counts as present when either lookup on f_96541_ finds it, and any exception counts
   * as absent; absent local capes show "Loading", and absent known capes show the "Missing" tile.
   * The draw takes a 10 x 16 region at u = 1, v = 1 against a declared texture size of 64 x 32 by
   * default. Local capes replace that size with their resolution times frame count, and animated
   * known capes with the real image size.
   */
  private void renderCapeTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y, Object capeObject) {
    boolean textureExists = false;
    try {
      if (f_96541_.m_91097_().m_118506_(texture) != null) {
        textureExists = true;
      } else if (f_96541_.m_91098_().m_213713_(texture).isPresent()) {
        textureExists = true;
      }
    } catch (Exception e) {
      // Ignore
    }

    if (!textureExists) {
      if (capeObject instanceof LocalAssetManager.LocalAsset) {
        renderLoadingTexture(graphics, x, y);
      } else {
        renderMissingTexture(graphics, x, y);
      }
      return;
    }

    RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

    int textureWidth = 64;
    int textureHeight = 32;
    float u = 1f;
    float v = 1f;
    int uWidth = 10;
    int vHeight = 16;

    if (capeObject instanceof LocalAssetManager.LocalAsset asset) {
      if (asset.resolution() != null) {
        textureWidth = asset.resolution().width;
        int frameHeight = asset.resolution().height;

        if (asset.isAnimated() && asset.frameCount() > 1) {
          textureHeight = frameHeight * asset.frameCount();
        } else {
          textureHeight = frameHeight;
        }
      }
    } else if (capeObject instanceof KnownCapes cape) {
      if (cape.isAnimated()) {
        Integer cachedHeight = animatedCapeHeightCache.get(cape.getId());
        if (cachedHeight != null) {
          textureHeight = cachedHeight;
        } else {
          try {
            InputStream stream =
              f_96541_.m_91098_().m_213713_(texture).get().m_215507_();
            BufferedImage image = ImageIO.read(stream);
            stream.close();
            if (image != null) {
              textureWidth = image.getWidth();
              textureHeight = image.getHeight();
              animatedCapeHeightCache.put(cape.getId(), textureHeight);
            }
          } catch (Exception e) {
            ZentaZa.LOGGER.warn("Failed to read animated cape dimensions for preview: {}", cape.getId());
          }
        }
      }
    }

    // scale * 3.5 equals capeDisplaySize / 16, so the 16-pixel-tall region exactly fills the cell
    // height: size 64 gives a factor of 4 and a 40 x 64 image. Translating to the cell centre,
    // scaling, then translating back by half the region centres it, and the pop restores the pose
    // for the next entry.
    int capePartWidth = 10;
    int capePartHeight = 16;
    float scale = capeDisplaySize / 56.0f;

    PoseStack poseStack = graphics.m_280168_();
    poseStack.m_85836_();
    poseStack.m_252880_(x + capeDisplaySize / 2f, y + capeDisplaySize / 2f, 0.0f);
    poseStack.m_85841_(scale * 3.5f, scale * 3.5f, 1.0f);
    poseStack.m_252880_(-capePartWidth / 2f, -capePartHeight / 2f, 0.0f);

    graphics.m_280411_(texture, 0, 0, capePartWidth, capePartHeight, u, v, uWidth, vHeight, textureWidth, textureHeight);
    poseStack.m_85849_();
  }

  private void renderLoadingTexture(GuiGraphics graphics, int x, int y) {
    graphics.m_280509_(x, y, x + capeDisplaySize, y + capeDisplaySize, 0xFF222222);
    graphics.m_280137_(f_96547_, "Loading", x + capeDisplaySize / 2, y + capeDisplaySize / 2 - 4, 0x888888);
  }

  /**
   * Black tile with magenta top-left and bottom-right quarters, labelled "Missing".
   */
  private void renderMissingTexture(GuiGraphics graphics, int x, int y) {
    graphics.m_280509_(x, y, x + capeDisplaySize, y + capeDisplaySize, 0xFF000000);
    graphics.m_280509_(x, y, x + capeDisplaySize / 2, y + capeDisplaySize / 2, 0xFFFF00FF);
    graphics.m_280509_(x + capeDisplaySize / 2, y + capeDisplaySize / 2, x + capeDisplaySize, y + capeDisplaySize,
      0xFFFF00FF);
    graphics.m_280137_(f_96547_, "Missing", x + capeDisplaySize / 2, y + capeDisplaySize / 2 - 4, 0xFFFFFF);
  }

  /**
   * Same square and colour as a custom known cape's indicator; for size 64 the indicator size is 4
   * and the square spans x+56..x+62 and y+56..y+62.
   */
  private void renderCustomIndicator(GuiGraphics graphics, int x, int y) {
    int indicatorSize = Math.max(4, capeDisplaySize / 16);
    int rarityColor = 0xFF5555FF;
    graphics.m_280509_(x + capeDisplaySize - indicatorSize * 2, y + capeDisplaySize - indicatorSize * 2,
      x + capeDisplaySize - indicatorSize / 2, y + capeDisplaySize - indicatorSize / 2, rarityColor);
  }

  /**
   * The thresholds must match the labels in getCapeTooltip: over 1,000,000 owners is green
   * (Common), over 100,000 yellow (Uncommon), over 10,000 orange (Rare), over 1,000 pink (Epic),
   * otherwise red (Legendary). For example, 50,000 owners gives orange.
   */
  private void renderRarityIndicator(GuiGraphics graphics, KnownCapes cape, int x, int y) {
    int rarityColor;
    if (cape.isCustom()) {
      rarityColor = 0xFF5555FF;
    } else {
      int owners = cape.getApproximateOwners();
      rarityColor = (owners > 1000000)
        ? 0xFF00FF00
        : (owners > 100000)
        ? 0xFFFFFF00
        : (owners > 10000) ? 0xFFFF8800 : (owners > 1000) ? 0xFFFF0088 : 0xFFFF0000;
    }
    int indicatorSize = Math.max(4, capeDisplaySize / 16);
    graphics.m_280509_(x + capeDisplaySize - indicatorSize * 2, y + capeDisplaySize - indicatorSize * 2,
      x + capeDisplaySize - indicatorSize / 2, y + capeDisplaySize - indicatorSize / 2, rarityColor);
  }

  /**
   * Badge in the top-left corner of the cell, sized from the text width plus 4 and the 9-pixel
   * line height plus 2, with a border drawn over the fill.
   */
  private void renderAnimatedIndicator(GuiGraphics graphics, int x, int y) {
    final String badgeText = "GIF";
    int textWidth = this.f_96547_.m_92895_(badgeText);
    int badgeWidth = textWidth + 4;
    int badgeHeight = 9 + 2; // font line height plus padding
    int margin = 2;
    int badgeX = x + margin;
    int badgeY = y + margin;
    int bgColor = 0xD000CCFF;
    graphics.m_280509_(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, bgColor);
    int borderColor = 0xFF00AADD;
    graphics.m_280637_(badgeX, badgeY, badgeWidth, badgeHeight, borderColor);
    graphics.m_280488_(this.f_96547_, badgeText, badgeX + 2, badgeY + 1, 0xFFFFFFFF);
  }

  /**
   * Known capes compare with equals and local capes by hash, so the constructor's placeholder and
   * a freshly discovered asset both match; one of each kind never matches.
   */
  private boolean isSelected(Object capeObj) {
    if (selectedCapeObject == null || capeObj == null) return false;

    if (capeObj instanceof KnownCapes knownCape) {
      return knownCape.equals(selectedCapeObject);
    } else if (capeObj instanceof LocalAssetManager.LocalAsset capeAsset
      && selectedCapeObject instanceof LocalAssetManager.LocalAsset selectedAsset) {
      return capeAsset.hash().equals(selectedAsset.hash());
    }
    return false;
  }

  /**
   * Known capes list name, description and a rarity label; local capes list name, either the frame
   * estimate or "Static cape", and a resolution line when LocalAssetManager has one. Both end with
   * a blank line and a "Click to preview" hint.
   */
  private List<Component> getCapeTooltip(Object capeObject) {
    List<Component> tooltip = new ArrayList<>();
    if (capeObject instanceof KnownCapes cape) {
      tooltip.add(
        Component.m_237113_(cape.getDisplayName()).m_130938_(s -> s.m_131136_(true).m_178520_(0xFFFF00)));
      tooltip.add(Component.m_237113_(cape.getDescription()).m_130938_(s -> s.m_178520_(0xAAAAAA)));
      String rarity = cape.isCustom()
        ? "Custom"
        : (cape.getApproximateOwners() > 1000000)
        ? "Common"
        : (cape.getApproximateOwners() > 100000)
        ? "Uncommon"
        : (cape.getApproximateOwners() > 10000)
        ? "Rare"
        : (cape.getApproximateOwners() > 1000) ? "Epic" : "Legendary";
      tooltip.add(Component.m_237113_("Rarity: " + rarity).m_130938_(s -> s.m_178520_(0x888888)));
    } else if (capeObject instanceof LocalAssetManager.LocalAsset localCape) {
      tooltip.add(Component.m_237113_(localCape.friendlyName())
        .m_130938_(s -> s.m_131136_(true).m_178520_(0x55FF55)));
      if (localCape.isAnimated()) {
        int frameCount = LocalAssetManager.INSTANCE.getFrameCountEstimate(localCape.hash());
        tooltip.add(Component.m_237113_("Animated cape (" + frameCount + " frames)")
          .m_130938_(s -> s.m_178520_(0xFFAA00)));
      } else {
        tooltip.add(Component.m_237113_("Static cape").m_130938_(s -> s.m_178520_(0xAAAAAA)));
      }

      SkinResolution resolution = LocalAssetManager.INSTANCE.getResolution(localCape.hash());
      if (resolution != null) {
        String resolutionText = resolution.width + "x" + resolution.height;
        tooltip.add(Component.m_237113_("Resolution: " + resolutionText).m_130938_(s -> s.m_178520_(0x55FFFF)));
      }
    }
    tooltip.add(Component.m_237119_());
    tooltip.add(Component.m_237113_("Click to preview").m_130938_(s -> s.m_178520_(0x808080).m_131155_(true)));
    return tooltip;
  }

  /**
   * Inherited widgets get the click first. For the left button only, a press on the scrollbar
   * track starts a drag, keeping the grab point when it hits the thumb and otherwise centring the
   * thumb on the cursor. A press on a local cape's delete box opens the confirmation. Any other
   * press on an entry selects it, plays a sound, sends its id through the callback and refreshes
   * the slider and preview.
   */
  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button) {
    if (super.m_6375_(mouseX, mouseY, button)) {
      return true;
    }

    if (button == 0 && maxScroll > 0) {
      int scrollbarWidth = scaleValue(6);
      int scrollbarX = gridX + gridWidth + 3;
      int scrollbarTrackHeight = gridHeight;

      if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth && mouseY >= gridY && mouseY < gridY + scrollbarTrackHeight) {
        isDraggingScrollbar = true;
        // Same thumb formula as renderScrollbar and updateScrollFromMouse. Example: gridHeight 300
        // and totalContentHeight 600 give 300 * 300 / 600 = 150, and with maxScroll 300 an offset
        // of 150 puts the thumb 75 below gridY. The maxScroll > 0 test above keeps both divisors
        // above zero.
        int thumbHeight = Mth.m_14045_((int) (((float) (scrollbarTrackHeight * scrollbarTrackHeight) / totalContentHeight)), scaleValue(32), scrollbarTrackHeight - 8);
        int thumbY = gridY + (int) (scrollOffset * (scrollbarTrackHeight - thumbHeight) / maxScroll);

        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
          scrollbarClickOffset = mouseY - thumbY;
        } else {
          scrollbarClickOffset = thumbHeight / 2.0;
          updateScrollFromMouse(mouseY);
        }
        return true;
      }
    }

    if (button == 0 && isMouseOverGrid((int) mouseX, (int) mouseY)) {
      Object clickedCape = getCapeAt((int) mouseX, (int) mouseY);
      if (clickedCape != null) {
        if (clickedCape instanceof LocalAssetManager.LocalAsset localCape) {
          int[] pos = getCapePosition(clickedCape);
          if (pos != null) {
            int x = pos[0];
            int y = pos[1];
            int margin = 2;
            int deleteButtonX = x + capeDisplaySize - ACTION_BUTTON_SIZE - margin;
            int deleteButtonY = y + margin;
            if (isMouseOver((int) mouseX, (int) mouseY, deleteButtonX, deleteButtonY, ACTION_BUTTON_SIZE, ACTION_BUTTON_SIZE)) {
              handleDelete(localCape);
              return true;
            }
          }
        }
        this.selectedCapeObject = clickedCape;
        this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.0F, 0.25F));

        // Same id forms as updatePlayerPreview and the constructor; a change to one format must be
        // made in all three.
        String capeId = "";
        if (selectedCapeObject instanceof KnownCapes cape) {
          capeId = cape.isNoCape() ? "__NONE__" : "KNOWN_CAPE:" + cape.getId();
        } else if (selectedCapeObject instanceof LocalAssetManager.LocalAsset localCape) capeId = "local_cape:" + localCape.hash();
        callback.accept(capeId);
        updateSpeedSliderVisibility();
        updatePlayerPreview();
        return true;
      }
    }
    return false;
  }

  /**
   * Maps the thumb top, which is the cursor minus the grab offset, along the free track length
   * onto 0..maxScroll. Example: track 300, thumb 150, grab offset 75 and cursor at gridY + 150
   * give (150 - 75) / 150 = 0.5, so the target is half of maxScroll. Only the target moves, and
   * m_88315_ eases the drawn offset toward it.
   */
  private void updateScrollFromMouse(double mouseY) {
    int scrollbarTrackHeight = gridHeight;
    int thumbHeight = Mth.m_14045_((int) (((float) (scrollbarTrackHeight * scrollbarTrackHeight) / totalContentHeight)), scaleValue(32), scrollbarTrackHeight - 8);
    double scrollableTrackHeight = scrollbarTrackHeight - thumbHeight;

    if (scrollableTrackHeight > 0) {
      double scrollRatio = (mouseY - gridY - scrollbarClickOffset) / scrollableTrackHeight;
      targetScrollOffset = Mth.m_14008_(scrollRatio * maxScroll, 0, maxScroll);
    }
  }

  /**
   * While a scrollbar drag is active, each drag event only moves the scroll target and is
   * consumed.
   */
  @Override
  public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
    if (isDraggingScrollbar) {
      updateScrollFromMouse(mouseY);
      return true;
    }
    return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
  }

  /**
   * Ends the drag on a left release but still passes the event on.
   */
  @Override
  public boolean m_6348_(double mouseX, double mouseY, int button) {
    if (button == 0) {
      isDraggingScrollbar = false;
    }
    return super.m_6348_(mouseX, mouseY, button);
  }

  /**
   * Shows a confirmation screen whose callback deletes only when confirmed and, either way, makes
   * this same screen instance current again, keeping its state.
   */
  private void handleDelete(LocalAssetManager.LocalAsset capeToDelete) {
    Component message = Component.m_237113_("This will permanently delete the cape file '").m_7220_(Component.m_237113_(capeToDelete.friendlyName()).m_130938_(s -> s.m_178520_(0xFFFFAA))).m_130946_("'. Are you sure?");
    f_96541_.m_91152_(new DeletionConfirmScreen(this, Component.m_237113_("Delete Cape"), message, (confirmed) -> {
      if (confirmed) deleteLocalCape(capeToDelete);
      f_96541_.m_91152_(this);
    }, true));
  }

  /**
   * A selected cape is switched to "__NONE__", in both the selection and the callback, before its
   * file is removed, so the selection stays NONE even when deletion fails. On SUCCESS the list
   * reloads asynchronously, and the status message appears at once in both cases.
   */
  private void deleteLocalCape(LocalAssetManager.LocalAsset capeToDelete) {
    if (isSelected(capeToDelete)) {
      this.selectedCapeObject = KnownCapes.NONE;
      this.callback.accept("__NONE__");
      updateSpeedSliderVisibility();
      updatePlayerPreview();
    }

    LocalAssetManager.DeleteResult result = LocalAssetManager.INSTANCE.deleteLocalAsset(capeToDelete.hash());
    if (result == LocalAssetManager.DeleteResult.SUCCESS) {
      refreshCapeListAsync();
      showImportMessage("Deleted " + capeToDelete.friendlyName(), 0x55FF55, 100);
    } else {
      showImportMessage("Error deleting cape file", 0xFF5555, 100);
    }
  }

  /**
   * Returns the on-screen top-left of an entry using the render offsets, with HEADER_HEIGHT before
   * the local grid and 20 plus HEADER_HEIGHT before the known grid. It returns null when the
   * object is in neither list. Entries are found with indexOf, which compares with equals.
   */
  private int[] getCapePosition(Object capeToFind) {
    int currentY = gridY - (int) scrollOffset;

    if (!localCapes.isEmpty()) {
      currentY += HEADER_HEIGHT;
      int index = localCapes.indexOf(capeToFind);
      if (index != -1) {
        int row = index / capesPerRow;
        int col = index % capesPerRow;
        int x = gridX + capePadding + col * (capeDisplaySize + capePadding);
        int y = currentY + capePadding + row * (capeDisplaySize + capePadding);
        return new int[]{x, y};
      }
      int rows = (int) Math.ceil((double) localCapes.size() / capesPerRow);
      currentY += rows * (capeDisplaySize + capePadding);
    }

    if (!knownCapes.isEmpty()) {
      currentY += 20;
      currentY += HEADER_HEIGHT;
      int index = knownCapes.indexOf(capeToFind);
      if (index != -1) {
        int row = index / capesPerRow;
        int col = index % capesPerRow;
        int x = gridX + capePadding + col * (capeDisplaySize + capePadding);
        int y = currentY + capePadding + row * (capeDisplaySize + capePadding);
        return new int[]{x, y};
      }
    }
    return null;
  }

  /**
   * Works in content coordinates by adding scrollOffset to the mouse Y. Each section band includes
   * one trailing capePadding, and a Y in a header or in the 20-pixel gap returns null.
   */
  private Object getCapeAt(int mouseX, int mouseY) {
    if (!isMouseOverGrid(mouseX, mouseY)) return null;
    int absoluteMouseY = mouseY + (int) scrollOffset;
    int currentY = gridY;

    if (!localCapes.isEmpty()) {
      currentY += HEADER_HEIGHT;
      int rows = (int) Math.ceil((double) localCapes.size() / capesPerRow);
      int sectionHeight = rows * (capeDisplaySize + capePadding) + capePadding;
      if (absoluteMouseY >= currentY && absoluteMouseY < currentY + sectionHeight) {
        return findCapeInGrid(mouseX, mouseY, absoluteMouseY, currentY, localCapes);
      }
      currentY += rows * (capeDisplaySize + capePadding);
    }

    if (!knownCapes.isEmpty()) {
      currentY += 20;
      currentY += HEADER_HEIGHT;
      int rows = (int) Math.ceil((double) knownCapes.size() / capesPerRow);
      int sectionHeight = rows * (capeDisplaySize + capePadding) + capePadding;
      if (absoluteMouseY >= currentY && absoluteMouseY < currentY + sectionHeight) {
        return findCapeInGrid(mouseX, mouseY, absoluteMouseY, currentY, knownCapes);
      }
    }
    return null;
  }

  /**
   * Integer division picks a candidate cell and the exact bounds test rejects the gaps. Example
   * with gridX 100, padding 8 and size 64: mouseX 190 gives column 1 at x 180, a hit; mouseX 175
   * gives column 0 spanning 108..172, a miss. Java division truncates toward zero, so a small
   * negative offset also yields 0, and the bounds test rejects it.
   */
  private Object findCapeInGrid(int mouseX, int mouseY, int absoluteMouseY, int sectionTopY, List<?> capes) {
    int relX = mouseX - gridX - capePadding;
    int relY = absoluteMouseY - sectionTopY - capePadding;
    int col = relX / (capeDisplaySize + capePadding);
    int row = relY / (capeDisplaySize + capePadding);
    if (col >= 0 && col < capesPerRow) {
      int index = row * capesPerRow + col;
      if (index >= 0 && index < capes.size()) {
        int capeX = gridX + capePadding + col * (capeDisplaySize + capePadding);
        int capeY = sectionTopY + capePadding + row * (capeDisplaySize + capePadding) - (int) scrollOffset;
        if (isMouseOver(mouseX, mouseY, capeX, capeY, capeDisplaySize, capeDisplaySize))
          return capes.get(index);
      }
    }
    return null;
  }

  private boolean isMouseOverGrid(int mouseX, int mouseY) {
    return mouseX >= gridX && mouseX < gridX + gridWidth && mouseY >= gridY && mouseY < gridY + gridHeight;
  }

  private boolean isMouseOver(int mouseX, int mouseY, int x, int y, int width, int height) {
    return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
  }

  /**
   * Wheel input over the grid moves the target by delta times scrollSpeed within 0..maxScroll, and
   * a positive delta scrolls toward the top: with scrollSpeed 20, a delta of 1 from 100 gives 80.
   */
  @Override
  public boolean m_6050_(double mouseX, double mouseY, double delta) {
    if (isMouseOverGrid((int) mouseX, (int) mouseY)) {
      targetScrollOffset = Mth.m_14008_(targetScrollOffset - delta * scrollSpeed, 0, maxScroll);
      preloadVisibleTextures();
      return true;
    }
    return super.m_6050_(mouseX, mouseY, delta);
  }

  /**
   * Runs the native TinyFileDialogs picker on a pool thread so the client keeps rendering.
   * MemoryStack.stackPush is per thread, so the filter is allocated on that pool thread and
   * released when the try block ends. A chosen path goes to m_7400_ on the client thread, the same
   * route as a drop, and a cancelled dialog does nothing.
   */
  private void openFileDialog() {
    CompletableFuture.runAsync(() -> {
      try (MemoryStack stack = MemoryStack.stackPush()) {
        PointerBuffer filters = stack.mallocPointer(1);
        filters.put(stack.UTF8("*.png;*.gif")).flip();
        String file = TinyFileDialogs.tinyfd_openFileDialog("Select Cape", "", filters, "PNG & GIF Images", false);
        if (file != null && !file.isEmpty()) {
          Minecraft.m_91087_().execute(() -> this.m_7400_(List.of(Path.of(file))));
        }
      }
    });
  }

  /**
   * Drawn only when content overflows: the track, then the thumb as a grey outline with a lighter
   * fill inset by one pixel, using the same thumb formula as m_6375_.
   */
  private void renderScrollbar(GuiGraphics graphics) {
    if (maxScroll <= 0) return;
    int scrollbarWidth = scaleValue(6);
    int scrollbarX = gridX + gridWidth + 3;
    int scrollbarTrackEnd = gridY + gridHeight;
    graphics.m_280509_(scrollbarX, gridY, scrollbarX + scrollbarWidth, scrollbarTrackEnd, 0x80000000);
    int thumbHeight = Mth.m_14045_((int) ((float) (gridHeight * gridHeight) / totalContentHeight), scaleValue(32), gridHeight - 8);
    int thumbY = gridY + (int) (scrollOffset * (gridHeight - thumbHeight) / maxScroll);
    graphics.m_280509_(scrollbarX, thumbY, scrollbarX + scrollbarWidth, thumbY + thumbHeight, 0xFF808080);
    graphics.m_280509_(scrollbarX + 1, thumbY + 1, scrollbarX + scrollbarWidth - 1, thumbY + thumbHeight - 1, 0xFFC0C0C0);
  }

  @Override
  public void m_7861_() {
    super.m_7861_();
    if (starfield != null) {
      starfield.close();
    }
    BlurHandler.cleanup();
  }

  /**
   * Returns to parent without calling the callback again; the Back button reaches this through
   * applyAndClose.
   */
  @Override
  public void m_7379_() {
    this.f_96541_.m_91152_(this.parent);
  }

  /**
   * Keeps the selection and the relative scroll position across the inherited call: the ratio is
   * taken against the old maxScroll and applied to whatever maxScroll holds afterwards, so 64 of
   * 128 becomes 100 of 200. Zeroing the widget coordinates makes the next m_7856_ pass place the
   * player widget afresh.
   */
  @Override
  public void m_6574_(Minecraft minecraft, int width, int height) {
    Object currentSelection = selectedCapeObject;
    double currentScrollRatio = (maxScroll > 0) ? scrollOffset / maxScroll : 0;

    this.playerWidgetX = 0;
    this.playerWidgetY = 0;

    BlurHandler.cleanup();

    super.m_6574_(minecraft, width, height);

    this.selectedCapeObject = currentSelection;
    if (this.maxScroll > 0) {
      this.scrollOffset = this.targetScrollOffset = currentScrollRatio * this.maxScroll;
    }

    preloadVisibleTextures();
  }

  /**
   * Slider position v runs 0..1 and maps to a speed of 0.05 + v² × 0.45, while the label shows 10
   * + 90v percent, so the label is linear in position but not in speed. Example: a stored speed of
   * 0.1625 gives v = sqrt(0.1125 / 0.45) = 0.5 and a label of 55%.
   */
  private class SpeedSlider extends AbstractSliderButton {
    final double minSpeed = 0.05;
    final double maxSpeed = 0.50;

    public SpeedSlider(int x, int y, int width, int height) {
      super(x, y, width, height, Component.m_237119_(), 0.0);
      double currentSpeed = Config.ANIMATION_SPEED_MULTIPLIER.get();
      double clampedSpeed = Mth.m_14008_(currentSpeed, minSpeed, maxSpeed);
      this.f_93577_ = Math.sqrt((clampedSpeed - minSpeed) / (maxSpeed - minSpeed));
      this.m_257544_(Tooltip.m_257550_(Component.m_237113_("Controls animation speed from 10% (very slow) to 100%.")));
      // Sets the label from the starting value before the slider is first drawn.
      m_5695_();
    }

    @Override
    protected void m_5695_() {
      int percentage = (int) Math.round(10.0 + (this.f_93577_ * 90.0));
      this.m_93666_(Component.m_237113_(String.format("Animation Speed: %d%%", percentage)));
    }

    @Override
    protected void m_5697_() {
      // Only sets the config value; writing it out is left to m_7691_.
      double v = this.f_93577_;
      double speed = this.minSpeed + ((v * v) * (this.maxSpeed - this.minSpeed));
      Config.ANIMATION_SPEED_MULTIPLIER.set(speed);
    }

    /**
     * Saves ANIMATION_SPEED_MULTIPLIER each time m_7691_ runs, rather than on every change that
     * m_5697_ handles.
     */
    @Override
    public void m_7691_(double pMouseX, double pMouseY) {
      Config.ANIMATION_SPEED_MULTIPLIER.save();
    }
  }
}
