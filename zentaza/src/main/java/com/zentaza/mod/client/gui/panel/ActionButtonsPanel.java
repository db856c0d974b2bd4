package com.zentaza.mod.client.gui.panel;

import com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.client.gui.widget.ChoiceBubble;
import com.zentaza.mod.client.gui.widget.ConfirmButton;
import com.zentaza.mod.client.gui.widget.IconButton;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The "Quick Skin" action buttons of the player skin menu.
 *
 * <p>All geometry is supplied by {@link com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen}; this class
 * only places its buttons against a {@link Layout}. The eight buttons are: body width, upload, the skin-websites
 * toggle with its normal and HD choices, cape, the (disabled) coming-soon slot, and a wide Confirm. The website
 * pair hides behind a single toggle and opens in a bubble to the toggle's left.
 *
 * <p>{@link #renderLeftTooltips} draws the left-column buttons' tooltips to the <b>left</b> of the buttons.
 */
public class ActionButtonsPanel extends AbstractWidget {

    /** Every action button's side in pixels. */
    public static final int ICON_BUTTON_SIZE = 24;
    /** Gap between the stacked website choices, in pixels. */
    private static final int SPACING = 2;

    /** Label scale of the website choice buttons. */
    private static final float CHOICE_LABEL_SCALE = 1.0F;
    /** Padding between the bubble's border and each choice button. */
    private static final int BUBBLE_PADDING = 4;
    /** Horizontal gap between the bubble and the websites toggle. */
    private static final int POINTER_GAP = 1;
    /** Pixels from the websites toggle's top to the height the bubble's pointer aims at. */
    private static final int ICON_FACE_MIDDLE = 11;
    /** Furthest the websites toggle and the cape button may shift outward. */
    public static final int ARC_BULGE = 10;
    /** Smallest gap kept between the website bubble and the screen's left edge. */
    private static final int BUBBLE_SCREEN_MARGIN = 2;

    /**
     * Where this panel's buttons sit, in screen pixels.
     */
    public record Layout(int leftX, int rightX, int shoulderY, int waistY, int bottomY, int buttonWidth,
                         int confirmX, int confirmY, int confirmWidth, int confirmHeight) {
    }

    private IconButton bodyWidthButton;
    /** Toggle that shows or hides the website choice bubble. */
    private IconButton websitesButton;
    private ChoiceBubble websitesBubble;
    private Button normalWebsiteButton;
    private Button hdWebsiteButton;
    private IconButton capeButton;
    private IconButton uploadButton;
    private IconButton comingSoonButton;
    private Button confirmButton;
    /**
     * Changed only through setWebsitesOpen, so it always matches the bubble's visibility.
     */
    private boolean websitesOpen;

    /** What each button should do. */
    public record ActionCallbacks(
            Runnable onBodyWidth,
            Runnable onSkinWebsite,
            Runnable onHdSkinWebsite,
            Runnable onCape,
            Runnable onConfirm,
            Runnable onUpload
    ) {
    }

    public ActionButtonsPanel(Layout geometry) {
        // Spans from leftX to the right column's far edge, and from shoulderY to the bottom of the
        // confirm bar. The cape's rightBulge is not included.
        super(geometry.leftX(), geometry.shoulderY(), geometry.rightX() + geometry.buttonWidth() - geometry.leftX(),
                geometry.confirmY() + geometry.confirmHeight() - geometry.shoulderY(), Component.empty());
    }

    /** Lays out and registers the subordinate buttons from the given geometry. */
    public void init(PlayerSkinMenuScreen screen, Layout geometry, ActionCallbacks callbacks) {
        // Right-aligns the 24-pixel icon inside the left column; for example leftX 10 and
        // buttonWidth 40 give buttonX 26. The bulge below keeps the bubble's left edge, buttonX -
        // wrappedBulge - minimumButtonWidth + ICON_BUTTON_SIZE, at least BUBBLE_SCREEN_MARGIN.
        // With buttonX 50 and minimumButtonWidth 60 the limit is 12, so the shift is capped at 10.
        // The shift never goes rightward: it is 0 when even an unshifted bubble is closer to the
        // edge than the margin.
        int buttonX = geometry.leftX() + geometry.buttonWidth() - ICON_BUTTON_SIZE;
        // Shift the websites toggle left by at most ARC_BULGE while keeping its bubble off the screen's left edge.
        int wrappedBulge = Math.max(0, Math.min(ARC_BULGE, buttonX
                - ActionButtonsPanel.minimumButtonWidth(screen.getFont())
                + ICON_BUTTON_SIZE - BUBBLE_SCREEN_MARGIN));
        int rightBulge = ActionButtonsPanel.rightBulge(geometry);
        int wrapperX = buttonX - wrappedBulge;

        bodyWidthButton = new IconButton(buttonX, geometry.shoulderY(), ICON_BUTTON_SIZE, "body_wide", Component.empty(),
                b -> callbacks.onBodyWidth().run());
        screen.registerForegroundControl(bodyWidthButton);

        // Right column shortcuts: upload (top) and cape (below it).
        uploadButton = new IconButton(geometry.rightX(), geometry.shoulderY(), ICON_BUTTON_SIZE, "upload_skin",
                Component.translatable("zentaza.button.upload_skin"), b -> callbacks.onUpload().run());
        uploadButton.setTooltip(Tooltip.create(Component.translatable("zentaza.screen.upload.title")));
        screen.registerForegroundControl(uploadButton);

        // The website pair hides behind a single toggle and opens in a bubble to its left.
        websitesButton = new IconButton(wrapperX, geometry.waistY(), ICON_BUTTON_SIZE,
                "skin_websites", Component.translatable("zentaza.button.skin_websites"),
                b -> setWebsitesOpen(!websitesOpen));
        websitesButton.setTooltipOnLeft(Component.translatable("zentaza.button.skin_websites"));
        (screen).registerForegroundControl(websitesButton);
        int choiceHeight = ConfirmButton.heightForLabel(CHOICE_LABEL_SCALE);
        int contentWidth = choiceWidth(screen.getFont());
        int bubbleWidth = bubbleWidth(contentWidth);
        // Two choices, one SPACING gap between them, and padding above and below; a choiceHeight
        // of 20 gives 40 + 2 + 8 = 50.
        int bubbleHeight = 2 * choiceHeight + SPACING + 2 * BUBBLE_PADDING;
        int iconFaceMiddleY = geometry.waistY() + ICON_FACE_MIDDLE;
        // The bubble's right edge stops POINTER_GAP short of the shifted toggle, so the bubble
        // moves along with wrappedBulge.
        int bubbleX = wrapperX - POINTER_GAP - bubbleWidth;
        // Centres the bubble on the pointer height, then moves it down 1; for example waistY 100
        // and height 50 give 111 - 25 + 1 = 87.
        int bubbleY = iconFaceMiddleY - bubbleHeight / 2 + 1;
        websitesBubble = new ChoiceBubble(bubbleX, bubbleY, bubbleWidth, bubbleHeight, iconFaceMiddleY);
        screen.registerForegroundControl(websitesBubble);
        int contentX = bubbleX + BUBBLE_PADDING;
        int contentY = bubbleY + BUBBLE_PADDING;
        normalWebsiteButton = new ConfirmButton(contentX, contentY, contentWidth, choiceHeight,
                Component.translatable("zentaza.button.website_normal"),
                b -> {
                    // Closes the bubble before the callback runs, so it is already hidden when the
                    // action starts.
                    setWebsitesOpen(false);
                    callbacks.onSkinWebsite().run();
                });
        normalWebsiteButton.setTooltip(Tooltip.create(Component.translatable("zentaza.button.skin_website")));
        screen.registerForegroundControl(normalWebsiteButton);
        hdWebsiteButton = new ConfirmButton(contentX, contentY + choiceHeight + SPACING,
                contentWidth, choiceHeight, Component.translatable("zentaza.button.website_hd"),
                b -> {
                    setWebsitesOpen(false);
                    callbacks.onHdSkinWebsite().run();
                });
        hdWebsiteButton.setTooltip(Tooltip.create(Component.translatable("zentaza.button.hd_skin_website")));
        screen.registerForegroundControl(hdWebsiteButton);

        capeButton = new IconButton(geometry.rightX() + rightBulge, geometry.waistY(), ICON_BUTTON_SIZE, "cape",
                Component.translatable("zentaza.button.cape"), b -> callbacks.onCape().run());
        capeButton.setTooltip(Tooltip.create(Component.translatable("zentaza.button.cape")));
        screen.registerForegroundControl(capeButton);

        // Disabled placeholder for a not-yet-implemented feature.
        comingSoonButton = new IconButton(buttonX, geometry.bottomY(), ICON_BUTTON_SIZE, "coming_soon",
                Component.translatable("zentaza.button.coming_soon"), b -> {
        });
        // Inactive so clicks do nothing, but its tooltip still appears through renderLeftTooltips.
        comingSoonButton.active = false;
        comingSoonButton.setTooltipOnLeft(Component.translatable("zentaza.button.coming_soon"));
        (screen).registerForegroundControl(comingSoonButton);

        // Confirm fills the confirm bar and is registered as a regular widget.
        confirmButton = new ConfirmButton(geometry.confirmX(), geometry.confirmY(),
                geometry.confirmWidth(), geometry.confirmHeight(),
                Component.translatable("zentaza.button.confirm"),
                b -> callbacks.onConfirm().run());
        (screen).registerWidget(confirmButton);

        // Runs last because it touches every website widget. The bubble therefore starts closed
        // and websitesOpen matches what is shown.
        setWebsitesOpen(false);
    }

    /** Opens and closes every widget in the hidden website pair as one state change. */
    private void setWebsitesOpen(boolean open) {
        websitesOpen = open;
        websitesButton.setSelected(open);
        websitesBubble.visible = open;
        normalWebsiteButton.visible = open;
        // Active follows visible, so hidden choices cannot be clicked.
        normalWebsiteButton.active = open;
        hdWebsiteButton.visible = open;
        hdWebsiteButton.active = open;
    }

    /**
     * Draws the tooltips of the left-column buttons to their left.
     */
    public void renderLeftTooltips(GuiGraphicsExtractor guiGraphics, Font font, int mouseX, int mouseY) {
        // The buttons exist only after init; before that, nothing is drawn.
        if (bodyWidthButton == null) {
            return;
        }
        bodyWidthButton.renderTooltipOnLeft(guiGraphics, font, mouseX, mouseY);
        // The toggle's tooltip is hidden while the website bubble is open.
        if (!websitesOpen) {
            websitesButton.renderTooltipOnLeft(guiGraphics, font, mouseX, mouseY);
        }
        comingSoonButton.renderTooltipOnLeft(guiGraphics, font, mouseX, mouseY);
    }

    /** Enables or disables the upload shortcut. */
    public void setUploadAvailable(boolean available) {
        // Before init there is no button to change, so the call is ignored.
        if (uploadButton != null) {
            uploadButton.active = available;
        }
    }

    /**
     * Switches the body-width button between the wide and slim art and sets its label and tooltip;
     * {@code selectable} enables the button.
     */
    public void updateBodyWidth(boolean slim, Component displayName, boolean selectable) {
        if (bodyWidthButton == null) {
            return;
        }
        Component tooltip = Component.translatable("zentaza.menu.body_width", displayName);
        bodyWidthButton.setIcon(slim ? "body_slim" : "body_wide");
        bodyWidthButton.setMessage(tooltip);
        // A copy, so appending the hint line leaves the button's message without it.
        bodyWidthButton.setTooltipOnLeft(tooltip.copy().append("\n")
                .append(Component.translatable("zentaza.tooltip.body_width")));
        bodyWidthButton.active = selectable;
    }

    /** Body width, upload, skin websites, normal website, HD website, cape, coming soon, then confirm. */
    public List<Button> buttons() {
        // List.of rejects null elements, so this throws if called before init.
        return List.of(bodyWidthButton, uploadButton, websitesButton, normalWebsiteButton, hdWebsiteButton,
                capeButton, comingSoonButton, confirmButton);
    }

    /** How far the cape button shifts right: the extra button width, at most {@link #ARC_BULGE}. */
    public static int rightBulge(Layout geometry) {
        // For example, buttonWidth 30 gives 6, 40 gives 10, and 20 gives 0.
        return Math.max(0, Math.min(ARC_BULGE, geometry.buttonWidth() - ICON_BUTTON_SIZE));
    }

    /**
     * Width the left column needs for the bubble, its gap and the toggle. It must use the same
     * bubbleWidth as init, or the margin clamp in init no longer matches the bubble actually
     * placed.
     */
    public static int minimumButtonWidth(Font font) {
        return bubbleWidth(choiceWidth(font)) + POINTER_GAP + ICON_BUTTON_SIZE;
    }

    /**
     * The widest label decides the width, so both choices share one width.
     */
    private static int choiceWidth(Font font) {
        int choiceHeight = ConfirmButton.heightForLabel(CHOICE_LABEL_SCALE);
        return Math.max(ConfirmButton.fittingWidth(font, Component.translatable("zentaza.button.website_normal"),
                choiceHeight), ConfirmButton.fittingWidth(font, Component.translatable("zentaza.button.website_hd"),
                choiceHeight));
    }

    private static int bubbleWidth(int contentWidth) {
        // Padding on both sides plus 3 more pixels. Both the layout and minimumButtonWidth depend
        // on this value.
        return contentWidth + 2 * BUBBLE_PADDING + 3;
    }

    /** The confirm bar's button. */
    public Button getConfirmButton() {
        return confirmButton;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
  // The buttons are rendered as foreground controls; this container only owns their layout and tooltips.
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }
}
