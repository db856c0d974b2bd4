/*
 * Draws one skin as either a square tile (render) or a wide card row (renderRow), and turns clicks
 * into calls on the owning SkinListWidget. The constructor reads favourite, cape and elytra state
 * once, and each frame reads the delete-mode and marked state from the parent list. Both render
 * methods reset and recompute isFavoriteHovered, which click() then reads, so a click acts on the
 * hover test from the last drawn frame. To animate removal, prepareDeparture() must run before
 * depart(). It caches a gray face and the model flag so that later frames draw without live
 * lookups.
 */
package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.client.services.AnimatedTextureManager;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.SkinCapes;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.KnownCapes;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class SkinEntry {
    private final Minecraft mc;
    private final AssetMetadata metadata;
    private final Identifier textureLocation;
    private final SkinListWidget parentList;
    private static final int CORNER_BUTTON_SIZE = 8;
    /**
     * Written by render and renderRow on every frame and read by click(), so it holds only the
     * result of the most recent draw.
     */
    private boolean isFavoriteHovered = false;
    /**
     * Read once in the constructor, so a later change to the favourite store does not show on this
     * entry.
     */
    private final boolean favorite;
    /**
     * Holds a "local_cape:" or "known:" prefixed id. It is null for CPM models and when no cape or
     * prefixed elytra is assigned.
     */
    @Nullable
    private final String capeId;
    private final boolean ownElytra;
    /**
     * Once set by depart() it is never cleared. It forces the marked look and hides the ribbon and
     * the favourite button.
     */
    private boolean departing;
    /**
     * Gray 8x8 face captured by prepareDeparture; render blits it in place of the live texture
     * while departing.
     */
    private net.minecraft.resources.Identifier departingFace;
    private boolean departingSlim;
    /**
     * Device-pixel bust size from the last renderRow of a non-CPM skin. It stays 0 until then, and
     * prepareDeparture skips the bust request at 0.
     */
    private int bustPixelWidth;
    private int bustPixelHeight;
    /**
     * Scale applied by drawStar; at exactly 1.0 the star is drawn without a transform.
     */
    private float starScale = 1.0f;

    private static final int CARD_OUTLINE	= 0xFF0E0E0F;
    private static final int ELYTRA_EDGE	= 0xFFBE78FF;
    private static final int CARD_FACE		= 0xFF3A3B3E;
    private static final int CARD_FACE_HOVER= 0xFF4A4B4F;
    private static final int CARD_BORDER	= 0xFF6E6F73;
    private static final int CARD_BORDER_HOVER = 0xFF8D8E93;
    private static final int CARD_LIP		= 0xFF1C1D1F;
    private static final int CARD_LIP_HEIGHT = 3;
    private static final int SELECTED_COLOR	= 0xFF6FA0FF;
    private static final int OWN_SKIN_COLOR	= 0xFFA020F0;
    private static final int FAVORITE_COLOR	= 0xFFFFC23A;
    private static final int MARKED_COLOR	= 0xFFE04040;
    private static final int MARKED_NAME_COLOR = 0xFFFF9090;
    /**
     * Peak alpha (0-255) at the left edge of the row glow gradient. The other *_GLOW values work
     * the same way.
     */
    private static final int MARKED_GLOW	= 85;
    /**
     * Translucent dark overlay drawn over a CPM texture fallback to stand in for a grayed image
     * when marked.
     */
    private static final int MARKED_DIM		= 0xA0303030;
    private static final int IDLE_COLOR		= 0xFF8D8E93;
    private static final int SELECTED_GLOW	= 112;
    private static final int OWN_SKIN_GLOW	= 34;
    private static final int FAVORITE_GLOW	= 42;
    private static final int IDLE_GLOW		= 64;
    /**
     * Pixel length over which the row glow alpha falls from its peak to zero.
     */
    private static final int GLOW_WIDTH		= 70;
    private static final int BUST_WIDTH		= 40;
    private static final int TEXT_GAP		= 3;
    private static final int ROW_BUTTON_SIZE = 13;
    private static final int ROW_BUTTON_LIP	= 2;
    private static final int ROW_FAVORITE_FACE = 0xFFB07C14;
    private static final int ROW_FAVORITE_FACE_HOVER = 0xFFC89018;
    private static final int ROW_FAVORITE_BORDER = 0xFFE0A830;
    private static final int ROW_FAVORITE_BORDER_HOVER = 0xFFFFD060;
    private static final int MODEL_COLOR	= 0xFFAAAAAA;
    private static final int CPM_COLOR		= 0xFF55AAFF;
    private static final int RESOLUTION_COLOR = 0xFF8A8A8A;
    private static final int HD_COLOR		= 0xFF55FF55;

    /**
     * CPM models skip both cape lookups, so they never get a ribbon. When no cape is assigned, an
     * elytra whose id carries a cape-texture prefix is used as the ribbon image too. For example,
     * own = "known:x" with no cape gives capeId "known:x" and ownElytra true.
     */
    public SkinEntry(SkinListWidget parentList, AssetMetadata metadata) {
        this.parentList = parentList;
        this.metadata = metadata;
        this.mc = Minecraft.getInstance();
        this.favorite = LocalAssetManager.getInstance().isFavorite(metadata.hash());
        String own = metadata.isCpmModel() ? null : SkinCapes.assignedElytra(metadata.hash());
        this.ownElytra = own != null;
        String cape = metadata.isCpmModel() ? null : SkinCapes.assigned(metadata.hash());
        if (cape == null && own != null && (own.startsWith("local_cape:") || own.startsWith("known:"))) cape = own;
        this.capeId = cape;
        this.textureLocation = LocalAssetManager.getInstance().getTextureLocation(metadata.hash(), TextureQuality.PREVIEW);
    }

    public AssetMetadata getMetadata() {
        return metadata;
    }

    public String getSortName() {
        return metadata.friendlyName();
    }

    public boolean isFavorite() {
        return favorite;
    }

    private boolean isPlayerOwnSkin() {
        ClientConfig config = ClientConfig.getInstance();
        return config.enablePlayerOwnSkinSystem && metadata.hash().equals(config.playerOwnSkinHash);
    }

    /**
     * Call before depart(): after the flag is set, render no longer looks these values up. The
     * gray face is needed only if a preview texture exists. The gray bust is pre-requested at the
     * size renderRow last recorded, so the departing frame can draw it at once.
     */
    void prepareDeparture() {
        if (metadata.isCpmModel()) return;
        if (this.textureLocation != null) {
            this.departingFace = SkinBustTextures.grayFace(metadata.hash(), this.textureLocation);
        }
        this.departingSlim = this.isSlim();
        if (this.bustPixelWidth > 0) {
            SkinBustTextures.get(metadata.hash(), this.departingSlim, this.bustPixelWidth, this.bustPixelHeight, true);
        }
    }

    void depart() {
        this.departing = true;
    }

    void setStarScale(float scale) {
        this.starScale = scale;
    }

    /**
     * Compact tile drawn inside a size x size square. The marked state (departing, or marked in
     * delete mode) wins over selected, which wins over hovered.
     */
    public void render(GuiGraphicsExtractor graphics, int left, int top, int size, int mouseX, int mouseY, boolean isHovered, boolean isSelected) {
        int right = left + size;
        int bottom = top + size;
        final ClientConfig config = ClientConfig.getInstance();

        boolean isPlayerOwnSkin = config.enablePlayerOwnSkinSystem && metadata.hash().equals(config.playerOwnSkinHash);
        boolean isFavorite = this.isFavorite() && !departing;
        boolean deleteMode = parentList.isDeleteMode();
        boolean marked = departing || (deleteMode && parentList.isMarked(this));

        // Integer.MIN_VALUE is 0x80000000, a half-transparent black backdrop under every tile.
        graphics.fill(left, top, right, bottom, Integer.MIN_VALUE);

        int borderColor;
        if (marked) {
            graphics.fill(left, top, right, bottom, 0x60C03030);
            borderColor = MARKED_COLOR;
        } else if (isSelected) {
            // Selected tint priority is own skin, then favourite, then plain blue. The border
            // colour below uses the same order.
            graphics.fill(left, top, right, bottom, isPlayerOwnSkin ? 0x60A020F0 : isFavorite ? 0x60C89018 : 0x60308CC0);
            borderColor = isPlayerOwnSkin ? OWN_SKIN_COLOR : isFavorite ? FAVORITE_COLOR : 0xFF4080FF;
        } else if (isHovered) {
            borderColor = 0xC0FFFFFF;
        } else {
            borderColor = isPlayerOwnSkin ? 0x80A020F0 : isFavorite ? 0x80FFC23A : 0x50FFFFFF;
        }
        drawOutline(graphics, left, top, size, size, borderColor);
        // A second outline one pixel inside doubles the border width for selected or marked tiles.
        if (isSelected || marked) {
            drawOutline(graphics, left + 1, top + 1, size - 2, size - 2, borderColor);
        }

        int facePadding = 4;
        // With 4px padding per side, a 40px tile gives a 32px face square.
        int faceSize = size - facePadding * 2;
        int faceX = left + facePadding;
        int faceY = top + facePadding;

        if (departing) {
            if (this.departingFace != null) {
                GuiCompat.blit(graphics, this.departingFace, faceX, faceY, faceSize, faceSize, 0, 0, 8, 8, 8, 8);
            }
        } else if (textureLocation != null) {
            // Marked non-CPM skins use a gray 8x8 face texture; null means draw the coloured face.
            Identifier grayFace = marked && !metadata.isCpmModel() ? SkinBustTextures.grayFace(metadata.hash(), textureLocation) : null;
            if (metadata.isCpmModel()) {
                // The model is requested at device pixels (GUI size times GUI scale, at least 1)
                // so it stays sharp. For example, a 32px face at scale 3 asks for a 96x96 image.
                int scale = Math.max(1, Math.round(mc.getWindow().getGuiScale()));
                int pixels = faceSize * scale;
                Identifier model = SkinBustTextures.getModel(metadata.hash(), metadata.path(), pixels, pixels, marked);
                if (model != null) {
                    GuiCompat.blit(graphics, model, faceX, faceY, faceSize, faceSize, 0, 0, pixels, pixels, pixels, pixels);
                } else {
                    // Used when no model image is available: the whole 64x64 texture is shrunk
                    // into the face square, dimmed when marked.
                    GuiCompat.blit(graphics, textureLocation, faceX, faceY, faceSize, faceSize, 0, 0, 64, 64, 64, 64);
                    if (marked) graphics.fill(faceX, faceY, faceX + faceSize, faceY + faceSize, MARKED_DIM);
                }
            } else if (grayFace != null) {
                GuiCompat.blit(graphics, grayFace, faceX, faceY, faceSize, faceSize, 0, 0, 8, 8, 8, 8);
            } else {
                // Face UVs are scaled from the 64x64 layout to the real resolution, with 64 when
                // unknown. A 128x128 skin gives scale 2, so the head front is sampled at (16,16)
                // with size 16x16.
                int width = metadata.resolution() == null ? 64 : metadata.resolution().getWidth();
                int height = metadata.resolution() == null ? 64 : metadata.resolution().getHeight();
                float scaleX = width / 64.0f;
                float scaleY = height / 64.0f;
                GuiCompat.blit(graphics, textureLocation, faceX, faceY, faceSize, faceSize, 8 * scaleX, 8 * scaleY, (int)(8 * scaleX), (int)(8 * scaleY), width, height);
                // Second pass draws the hat overlay from (40,8) over the base head from (8,8).
                GuiCompat.blit(graphics, textureLocation, faceX, faceY, faceSize, faceSize, 40 * scaleX, 8 * scaleY, (int)(8 * scaleX), (int)(8 * scaleY), width, height);
            }
        } else {
            graphics.fill(faceX, faceY, faceX + faceSize, faceY + faceSize, 0xFF333333);
            UiText.drawCentered(graphics, mc.font, "?", faceX + faceSize / 2, faceY + faceSize / 2 - 4, 0xFFFFFFFF);
        }

        if ((capeId != null || ownElytra) && !departing) {
            // Ribbon width is size/4 clamped to 6..10, and height is 1.6 times that. A 32px tile
            // gives width 8 and height 13.
            int ribbonWidth = Math.max(6, Math.min(10, size / 4));
            drawCapeRibbon(graphics, right - 3 - ribbonWidth, top + 1, ribbonWidth, Math.round(ribbonWidth * 1.6f));
        }

        isFavoriteHovered = false;
        // The clickable star appears only when hovering outside delete mode. A favourite still
        // shows a static star, with no button behind it.
        boolean favoriteButton = isHovered && !deleteMode && !departing;
        if (favoriteButton || isFavorite) {
            int buttonLeft = left + 2;
            int buttonTop = top + 2;
            if (favoriteButton) {
                // Hit test uses half-open bounds, matching the filled 8x8 square.
                isFavoriteHovered = mouseX >= buttonLeft && mouseX < buttonLeft + CORNER_BUTTON_SIZE
                        && mouseY >= buttonTop && mouseY < buttonTop + CORNER_BUTTON_SIZE;
                graphics.fill(buttonLeft, buttonTop, buttonLeft + CORNER_BUTTON_SIZE, buttonTop + CORNER_BUTTON_SIZE, isFavoriteHovered ? 0xF0705418 : 0xD0181820);
            }
            // The 5x5 star sits 2px into the 8px button, roughly centred.
            drawStar(graphics, ICON_STAR_SMALL, buttonLeft + 2, buttonTop + 2,
                    (isFavorite || isFavoriteHovered) ? FAVORITE_COLOR : 0xFFE0DFE0);
        }
    }

    /**
     * Pixel icon grids: '#' marks a lit pixel and any other character is skipped by drawIcon.
     */
    private static final String[] ICON_WIDE = {
            "..##...",
            "..##...",
            "######.",
            "######.",
            "#.##.#.",
            "..##...",
            ".#..#.."
    };
    private static final String[] ICON_SLIM = {
            "..##...",
            "..##...",
            ".####..",
            "#.##.#.",
            "#.##.#.",
            "..##...",
            ".#..#.."
    };
    private static final String[] ICON_CPM = {
            "...#...",
            ".##.##.",
            "#.....#",
            "##...##",
            "#.##.##",
            "#..#..#",
            ".##.##."
    };
    private static final String[] ICON_STAR = {
            "...#...",
            "..###..",
            "#######",
            ".#####.",
            "..###..",
            ".##.##.",
            "##...##"
    };
    private static final String[] ICON_STAR_SMALL = {
            "..#..",
            "#####",
            ".###.",
            ".#.#.",
            "#...#"
    };
    private static final int RIBBON_WIDTH = 10;
    private static final int RIBBON_HEIGHT = 16;

    /**
     * Wide card drawn from back to front: outline, bottom lip, border, face, glow, bust, favourite
     * button, ribbon, then text. Each layer is inset one pixel from the one before, so one-pixel
     * rims of each colour stay visible.
     */
    public void renderRow(GuiGraphicsExtractor graphics, int left, int top, int width, int height, int mouseX, int mouseY, boolean isHovered, boolean isSelected) {
        int right = left + width;
        int bottom = top + height;
        final ClientConfig config = ClientConfig.getInstance();

        boolean isPlayerOwnSkin = config.enablePlayerOwnSkinSystem && metadata.hash().equals(config.playerOwnSkinHash);

        graphics.fill(left, top, right, bottom, CARD_OUTLINE);

        // The lip occupies the last CARD_LIP_HEIGHT rows above the outline's bottom pixel; the
        // border and face stop at lipY so the lip reads as a raised edge.
        int lipY = bottom - 1 - CARD_LIP_HEIGHT;
        graphics.fill(left + 1, lipY, right - 1, bottom - 1, CARD_LIP);

        boolean isFavorite = this.isFavorite() && !departing;
        boolean deleteMode = parentList.isDeleteMode();
        boolean marked = departing || (deleteMode && parentList.isMarked(this));

        // Unlike the compact tile, marked takes priority over the own-skin and favourite colours.
        // The final blue applies only when selected.
        int stateColor = marked ? MARKED_COLOR : isPlayerOwnSkin ? OWN_SKIN_COLOR : isFavorite ? FAVORITE_COLOR : SELECTED_COLOR;
        int border = isSelected || marked ? stateColor : isHovered ? CARD_BORDER_HOVER : CARD_BORDER;
        graphics.fill(left + 1, top + 1, right - 1, lipY, border);

        int face = isHovered ? CARD_FACE_HOVER : CARD_FACE;
        graphics.fill(left + 2, top + 2, right - 2, lipY - 1, face);

        // The glow keeps the state colour for any highlighted entry and falls back to gray when
        // idle.
        int glowColor = (isSelected || marked || isPlayerOwnSkin || isFavorite) ? stateColor : IDLE_COLOR;
        int peak = marked ? MARKED_GLOW : isSelected ? SELECTED_GLOW : isPlayerOwnSkin ? OWN_SKIN_GLOW : isFavorite ? FAVORITE_GLOW : IDLE_GLOW;
        // Capped to the inner face width so narrow cards do not paint past the border.
        int gradientLength = Math.min(GLOW_WIDTH, width - 4);
        for (int x = 0; x < gradientLength; x++) {
            // Linear fade one pixel column at a time. With peak 112 the alpha is 112 at x=0, 56 at
            // x=35 and 1 at x=69. With peak 34 it reaches 0 by x=69, and those columns are
            // skipped.
            int alpha = peak * (GLOW_WIDTH - x) / GLOW_WIDTH;
            if (alpha > 0) {
                graphics.fill(left + 2 + x, top + 2, left + 3 + x, lipY - 1, (alpha << 24) | (glowColor & 0xFFFFFF));
            }
        }

        // The bust is at most 40px wide and never more than a third of the card. A 90px card gives
        // 30px.
        int bustSize = Math.min(BUST_WIDTH, width / 3);
        int bustHeight = lipY - 1 - (top + 2);
        renderBust(graphics, left + 3, top + 2, bustSize, bustHeight, marked);

        isFavoriteHovered = false;
        boolean favoriteButton = isHovered && !deleteMode && !departing;
        boolean showFavorite = favoriteButton || isFavorite;
        int favoriteLeft = right - 3 - ROW_BUTTON_SIZE;
        int favoriteTop = top + 4;
        // Hovered and not in delete mode: draw a raised button whose colours depend on favourite
        // and hover. Otherwise a favourite gets only a bare gold star.
        if (showFavorite && favoriteButton) {
            isFavoriteHovered = mouseX >= favoriteLeft && mouseX < favoriteLeft + ROW_BUTTON_SIZE
                    && mouseY >= favoriteTop && mouseY < favoriteTop + ROW_BUTTON_SIZE;
            int favoriteBottom = favoriteTop + ROW_BUTTON_SIZE;
            graphics.fill(favoriteLeft, favoriteTop, favoriteLeft + ROW_BUTTON_SIZE, favoriteBottom, CARD_OUTLINE);
            graphics.fill(favoriteLeft + 1, favoriteBottom - 1 - ROW_BUTTON_LIP, favoriteLeft + ROW_BUTTON_SIZE - 1, favoriteBottom - 1, CARD_LIP);
            int favoriteBorder = isFavorite
                    ? (isFavoriteHovered ? ROW_FAVORITE_BORDER_HOVER : ROW_FAVORITE_BORDER)
                    : (isFavoriteHovered ? CARD_BORDER_HOVER : CARD_BORDER);
            int favoriteFace = isFavorite
                    ? (isFavoriteHovered ? ROW_FAVORITE_FACE_HOVER : ROW_FAVORITE_FACE)
                    : (isFavoriteHovered ? CARD_FACE_HOVER : CARD_FACE);
            graphics.fill(favoriteLeft + 1, favoriteTop + 1, favoriteLeft + ROW_BUTTON_SIZE - 1, favoriteBottom - 1 - ROW_BUTTON_LIP, favoriteBorder);
            graphics.fill(favoriteLeft + 2, favoriteTop + 2, favoriteLeft + ROW_BUTTON_SIZE - 2, favoriteBottom - 2 - ROW_BUTTON_LIP, favoriteFace);
            drawStar(graphics, ICON_STAR, favoriteLeft + 3, favoriteTop + 2,
                    isFavorite ? 0xFFFFFFFF : (isFavoriteHovered ? FAVORITE_COLOR : 0xFFC8C8C8));
        } else if (showFavorite) {
            drawStar(graphics, ICON_STAR, favoriteLeft + 3, favoriteTop + 2, FAVORITE_COLOR);
        }

        // The ribbon sits 4px left of the favourite button column, whether or not the button is
        // shown, so its position never shifts.
        int ribbonLeft = right - 3 - ROW_BUTTON_SIZE - 4 - RIBBON_WIDTH;
        boolean ribbon = (capeId != null || ownElytra) && !departing;
        if (ribbon) {
            drawCapeRibbon(graphics, ribbonLeft, top + 1, RIBBON_WIDTH, RIBBON_HEIGHT);
        }

        int textLeft = left + 3 + bustSize + TEXT_GAP;
        int textRight = right - 6;
        int middle = (top + lipY) / 2;

        // The name's right edge stops before whichever of the star and ribbon is leftmost, keeping
        // TEXT_GAP clear.
        int nameRight = showFavorite ? favoriteLeft - TEXT_GAP : textRight;
        if (ribbon) nameRight = Math.min(nameRight, ribbonLeft - TEXT_GAP);
        String name = fit(getSortName(), nameRight - textLeft);
        drawText(graphics, name, textLeft, middle - 11, marked ? MARKED_NAME_COLOR : 0xFFFFFFFF);

        // Faint divider between the name line above and the model and resolution line below.
        graphics.fill(textLeft, middle, textRight, middle + 1, 0x38FFFFFF);

        // Only the width is shown, followed by "x". For example, a 128x128 skin shows "128x", in
        // green if the resolution reports HD.
        String resolution = metadata.resolution() == null ? "" : metadata.resolution().getWidth() + "x";
        int resolutionWidth = mc.font.width(resolution);
        // Right-aligned against textRight, with one pixel of slack.
        drawText(graphics, resolution, textRight - resolutionWidth + 1, middle + 4, metadata.resolution() != null && metadata.resolution().isHD() ? HD_COLOR : RESOLUTION_COLOR);

        String model;
        String[] modelIcon;
        int modelColor;
        if (metadata.isCpmModel()) {
            modelIcon = ICON_CPM;
            model = "CPM";
            modelColor = CPM_COLOR;
        } else {
            // A departing entry uses the flag cached by prepareDeparture rather than a fresh
            // lookup.
            boolean slim = departing ? departingSlim : isSlim();
            modelIcon = slim ? ICON_SLIM : ICON_WIDE;
            model = Component.translatable(slim ? "zentaza.preview.model.slim" : "zentaza.preview.model.wide").getString();
            modelColor = MODEL_COLOR;
        }
        drawIcon(graphics, modelIcon, textLeft, middle + 4, modelColor);
        // The model label starts 10px after the 7px icon. It is drawn only if it fits before the
        // resolution text with 6px to spare; otherwise only the icon shows.
        int midFloorLeft = textLeft + 10;
        int midFloorRight = textRight - resolutionWidth - 6;
        if (mc.font.width(model) <= midFloorRight - midFloorLeft) {
            drawText(graphics, model, textLeft + 10, middle + 4, modelColor);
        }
    }

    private boolean isSlim() {
        // Any preference other than "slim", null included, counts as the wide model.
        return "slim".equals(LocalAssetManager.getInstance().getSkinModelPreference(metadata.hash()));
    }

    /**
     * For CPM models, a departing entry draws nothing. Otherwise it draws the rendered model, or
     * falls back to the flat texture centred with 4px margins.
     */
    private void renderBust(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean gray) {
        if (metadata.isCpmModel()) {
            if (!departing) {
                int scale = Math.max(1, Math.round(mc.getWindow().getGuiScale()));
                int pixelWidth = width * scale;
                int pixelHeight = height * scale;
                Identifier model = SkinBustTextures.getModel(metadata.hash(), metadata.path(), pixelWidth, pixelHeight, gray);
                if (model != null) {
                    GuiCompat.blit(graphics, model, x, y, width, height, 0, 0, pixelWidth, pixelHeight, pixelWidth, pixelHeight);
                    return;
                }
            }
            if (textureLocation != null && !departing) {
                int size = Math.min(width, height) - 8;
                int iconX = x + (width - size) / 2;
                int iconY = y + (height - size) / 2;
                GuiCompat.blit(graphics, textureLocation, iconX, iconY, size, size, 0, 0, 64, 64, 64, 64);
                if (gray) graphics.fill(iconX, iconY, iconX + size, iconY + size, MARKED_DIM);
            }
            return;
        }

        // Records the device-pixel size so prepareDeparture can request the gray bust at the same
        // size. A null bust is skipped, leaving the card face showing.
        int scale = Math.max(1, Math.round(mc.getWindow().getGuiScale()));
        int pixelWidth = width * scale;
        int pixelHeight = height * scale;
        bustPixelWidth = pixelWidth;
        bustPixelHeight = pixelHeight;
        boolean slim = departing ? departingSlim : isSlim();
        Identifier bust = SkinBustTextures.get(metadata.hash(), slim, pixelWidth, pixelHeight, gray);
        if (bust == null) return;
        GuiCompat.blit(graphics, bust, x, y, width, height, 0, 0, pixelWidth, pixelHeight, pixelWidth, pixelHeight);
    }

    private String fit(String text, int maxWidth) {
        if (mc.font.width(text) <= maxWidth) {
            return text;
        }
        // The result plus "..." fits maxWidth. Math.max keeps the width non-negative when the
        // space is narrower than the ellipsis, which leaves "..." alone.
        return mc.font.plainSubstrByWidth(text, Math.max(0, maxWidth - mc.font.width("..."))) + "...";
    }

    private void drawText(GuiGraphicsExtractor graphics, String text, int x, int y, int color) {
        UiText.draw(graphics, mc.font, text, x, y, color);
    }

    private void drawStar(GuiGraphicsExtractor graphics, String[] grid, int startX, int startY, int color) {
        if (starScale == 1.0f) {
            drawIcon(graphics, grid, startX, startY, color, false);
            return;
        }
        // The pivot is offset by half the grid's row count in both axes from the start corner. The
        // pop must always follow the push, or the transform leaks into later draws.
        float centreX = grid.length / 2.0f;
        GuiTransform.push(graphics, startX + centreX, startY + centreX, 0, 0, starScale, 0);
        drawIcon(graphics, grid, startX, startY, color, false);
        GuiTransform.pop(graphics);
    }

    private static void drawIcon(GuiGraphicsExtractor graphics, String[] grid, int startX, int startY, int color) {
        drawIcon(graphics, grid, startX, startY, color, true);
    }

    static void drawIcon(GuiGraphicsExtractor graphics, String[] grid, int startX, int startY, int color, boolean shadow) {
        // Quarters each colour channel; the mask drops bits shifted in from the next channel.
        // FAVORITE_COLOR 0xFFFFC23A gives 0xFF3F300E.
        int shade = 0xFF000000 | ((color >> 2) & 0x3F3F3F);
        // Pass 0 draws the shadow one pixel down and right, and pass 1 draws the colour on top.
        // Starting at pass 1 skips the shadow.
        for (int pass = shadow ? 0 : 1; pass < 2; pass++) {
            int offset = pass == 0 ? 1 : 0;
            for (int y = 0; y < grid.length; y++) {
                for (int x = 0; x < grid[y].length(); x++) {
                    if (grid[y].charAt(x) != '#') continue;
                    int pixelX = startX + x + offset;
                    int pixelY = startY + y + offset;
                    graphics.fill(pixelX, pixelY, pixelX + 1, pixelY + 1, pass == 0 ? shade : color);
                }
            }
        }
    }

    /**
     * Always reports the click as handled. In delete mode it only toggles the mark, silently.
     * Otherwise it plays the UI click sound, then either toggles the favourite, if the star was
     * hovered on the last frame, or selects the entry and notifies the list.
     */
    public boolean click() {
        if (parentList.isDeleteMode()) {
            parentList.toggleMarked(this);
            return true;
        }
        if (isFavoriteHovered) {
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(
                            SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.25F));
            parentList.toggleFavorite(this);
            return true;
        }
        mc.getSoundManager().play(
                SimpleSoundInstance.forUI(
                        SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.25F));
        parentList.setSelected(this);
        parentList.onSkinSelected(this);
        return true;
    }

    private void drawCapeRibbon(GuiGraphicsExtractor graphics, int x, int top, int width, int height) {
        Identifier cape = capeTexture();
        // The notch is a fifth of the height, at least 2. Each column's cut shrinks toward the
        // centre to form a V: at width 10 and height 16 the notch is 3, and column 0 is 16 long
        // while column 4 is 13.
        int notch = Math.max(2, height / 5);
        int[] cut = new int[width];
        for (int column = 0; column < width; column++) {
            float edge = Math.abs((column + 0.5f) - width / 2.0f) / (width / 2.0f);
            cut[column] = height - Math.round(notch * (1f - edge));
        }
        int outline = ownElytra ? ELYTRA_EDGE : CARD_OUTLINE;
        // The outline pass draws side strips, and each column one pixel longer than the cape. This
        // leaves a 1px rim along both sides and along the notched bottom.
        graphics.fill(x - 1, top, x, top + cut[0], outline);
        graphics.fill(x + width, top, x + width + 1, top + cut[width - 1], outline);
        for (int column = 0; column < width; column++) {
            graphics.fill(x + column, top, x + column + 1, top + cut[column] + 1, outline);
        }
        if (cape == null) {
            for (int column = 0; column < width; column++) {
                graphics.fill(x + column, top, x + column + 1, top + cut[column], IDLE_COLOR);
            }
            return;
        }
        // Cape textures are sampled as a 64x32 layout at 16x scale; each column takes a slice of the front face.
        final int scale = 16;
        // Each screen column samples a slice of the 10-pixel-wide front face. At width 10 that is
        // 16 texels, one cape pixel. The u value steps from 16 toward 176 across the columns, and
        // v starts at row 1 (16 texels).
        int regionWidth = Math.max(1, Math.round(10.0f * scale / width));
        for (int column = 0; column < width; column++) {
            float u = (1.0f + 10.0f * column / width) * scale;
            // Scales the 16-pixel front-face height by the column's share of the ribbon height. A
            // full 16 of 16 column samples 256 texels, and a 13 of 16 column samples 208.
            int regionHeight = Math.max(1, Math.round(16.0f * cut[column] / height * scale));
            GuiCompat.blit(graphics, cape, x + column, top, 1, cut[column], u, scale, regionWidth, regionHeight, 64 * scale, 32 * scale);
        }
    }

    /**
     * Any id without the "local_cape:" prefix is looked up as a KnownCapes id after removing
     * "known:". An unknown id or a missing animation frame returns null, and the ribbon is then
     * drawn plain gray.
     */
    private @Nullable Identifier capeTexture() {
        if (capeId == null) return null;
        if (capeId.startsWith("local_cape:")) {
            return LocalAssetManager.getInstance().getTextureLocation(capeId.substring("local_cape:".length()), TextureQuality.FULL);
        }
        KnownCapes known = KnownCapes.getById(capeId.substring("known:".length()));
        if (known == null) return null;
        return known.isAnimated()
                ? AnimatedTextureManager.getInstance().getAnimationFrame(known.getTextureLocation()).orElse(null)
                : known.getTextureLocation();
    }

    /**
     * The side strips skip the corner pixels already covered by the top and bottom rows. This
     * keeps the corners of translucent outline colours from being drawn twice and turning darker.
     */
    private static void drawOutline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y + 1, x + 1, y + height - 1, color);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

}
