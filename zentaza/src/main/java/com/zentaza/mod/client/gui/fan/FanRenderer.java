package com.zentaza.mod.client.gui.fan;

import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.client.gui.widget.SkinBustTextures;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.TextureQuality;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the favourites fan: a dimmed backdrop, the cards, the name of the card you point at, and
 * the name of the skin just put on.
 */
@OnlyIn(Dist.CLIENT)
final class FanRenderer {

    /**
     * One reusable card state per slot. Cards are indexed by their position on the page, so a page
     * must hold at most twelve items.
     */
    private static final FanMotion.Card[] CARDS = new FanMotion.Card[FanMotion.PAGE_SIZE];

    /** Faintest alpha at which a card's name is still drawn. */
    private static final float TEXT_ALPHA = 0.05f;
    /** ± degrees a hovered figure glances left and right. */
    private static final int SWAY_DEGREES = 21;
    /** Step between the cached turn angles. */
    private static final int SWAY_STEP = 3;
    /** Texture scale of a hovered card's figure. */
    private static final float HOT_SCALE = 1.1f;
    /** Texture scale of the chosen card's figure. */
    private static final float CHOSEN_SCALE = 1.8f;

    static {
        // Filled once, so every slot a page can reach holds a card before the first frame.
        for (int i = 0; i < CARDS.length; i++) {
            CARDS[i] = new FanMotion.Card();
        }
    }

    private FanRenderer() {
    }

    /** Draws the name of the skin just worn and, while it is open, the fan. */
    static void render(GuiGraphicsExtractor graphics) {
        // The worn name is drawn before the phase check, so it still shows after the fan has
        // closed.
        Minecraft minecraft = Minecraft.getInstance();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        Font font = minecraft.font;
        renderWornName(graphics, font, width, height);

        if (FavouritesFan.phase() == FanMotion.Phase.CLOSED) {
            return;
        }

        List<AssetMetadata> items = FavouritesFan.pageItems();
        int count = items.size();
        if (count == 0) {
            return;
        }

        float pivotY = height - 50;
        FanMotion.Layout layout = FanMotion.layout(count, width, height, pivotY);
        // Advancing can finish the closing animation, so the phase is read again afterwards.
        float eased = FavouritesFan.advance(minecraft, layout, CARDS);
        FanMotion.Phase phase = FavouritesFan.phase();
        if (phase == FanMotion.Phase.CLOSED) {
            return;
        }

        // Sprites are sized in whole pixels of the rounded GUI scale.
        int unit = Math.max(1, Math.round(minecraft.getWindow().getGuiScale()));

        // Seconds since an arbitrary origin. This value drives only the figure's sway.
        float time = System.nanoTime() / 1_000_000_000f;
        drawBackdrop(graphics, width, height, presence(phase, eased));

        // While opening or open, the cards may cross the hotbar area.
        boolean clip = phase == FanMotion.Phase.CLOSING || phase == FanMotion.Phase.CHOOSING;
        if (clip) {
            // Clip the cards above the hotbar area.
            graphics.enableScissor(0, 0, width, height - 23);
        }

        // The last card that is chosen or more than half hovered is drawn after all the others, so
        // it lies on top.
        int front = -1;
        for (int i = 0; i < count; i++) {
            if (CARDS[i].chosen || CARDS[i].hover > 0.5f) {
                front = i;
            }
        }
        for (int i = 0; i < count; i++) {
            if (i == front) {
                continue;
            }
            drawCard(graphics, font, layout, CARDS[i], items.get(i), unit, time);
        }
        if (front >= 0) {
            drawCard(graphics, font, layout, CARDS[front], items.get(front), unit, time);
        }

        if (clip) {
            graphics.disableScissor();
        }

        // The page indicator sits above the arc: `‹ 1 / 2 ›`.
        if (FavouritesFan.pages() > 1 && FavouritesFan.capturesMouse()) {
            // The arc's top edge is the pivot, less the radius, less a little over half a card's
            // height.
            float topEdge = layout.pivotY() - layout.radius() - layout.cardHeight() * 0.62f;
            String label = "‹ " + (FavouritesFan.page() + 1) + " / " + FavouritesFan.pages() + " ›";
            // Held at least 4 from the top so the label stays on screen when the arc is tall.
            int y = Math.max(4, Math.round(topEdge) - 16);
            int half = font.width(label) / 2 + 6;
            rounded(graphics, width / 2 - half, y - 3, width / 2 + half, y + 11, argb(0.55f, 8, 6, 16));
            UiText.drawCentered(graphics, font, label, width / 2, y, 0xFFFFFFFF);
        }
    }

    /** How present the backdrop is in each phase. */
    private static float presence(FanMotion.Phase phase, float eased) {
        return switch (phase) {
            case OPENING -> eased;
            // The backdrop stays full until eased reaches 0.3, then fades out by 1. For example,
            // eased 0.65 gives 1 - 0.35/0.7 = 0.5.
            case CHOOSING -> 1f - FanMotion.clamp((eased - 0.3f) / 0.7f, 0f, 1f);
            case CLOSING -> 1f - eased;
            default -> 1f;
        };
    }

    private static void drawBackdrop(GuiGraphicsExtractor graphics, int width, int height, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        Identifier texture = FanTextures.backdrop(width, height);
        if (texture == null) {
            return;
        }
        blit(graphics, texture, 0, 0, width, height, width, height, alpha);
    }

    private static void drawCard(GuiGraphicsExtractor graphics, Font font, FanMotion.Layout layout,
                                 FanMotion.Card card, AssetMetadata metadata, int unit, float time) {
        // Skips cards that are invisible or collapsed to a point.
        if (card.alpha <= 0.01f || card.scale <= 0.01f) {
            return;
        }
        int w = Math.round(layout.cardWidth());
        int h = Math.round(layout.cardHeight());
        int left = -w / 2;
        int top = -h / 2;
        int right = left + w;
        int bottom = top + h;

        float alpha = card.alpha;
        float hot = card.chosen ? 1f : card.hover;
        // The flip narrows the card by |flip|. The 0.04 floor keeps the card from collapsing to
        // zero width edge-on. A negative flip means its back faces out.
        float cosine = Math.max(0.04f, Math.abs(card.flip));
        boolean back = card.flip < 0f;

        push(graphics, card.x, card.y, card.angle, card.scale * cosine, card.scale);
        // The panel is made at full pixel resolution (w·unit × h·unit) and drawn at w × h GUI
        // units.
        Identifier face = FanTextures.face(w * unit, h * unit, unit, false);
        if (face != null) {
            blit(graphics, face, left, top, w, h, w * unit, h * unit, alpha);
        }
        if (hot > 0.01f) {
            Identifier glow = FanTextures.face(w * unit, h * unit, unit, true);
            if (glow != null) {
                blit(graphics, glow, left, top, w, h, w * unit, h * unit, alpha * hot);
            }
        }

        // Dim takes off up to 70% of the figure's alpha: dim 1 leaves 0.3.
        drawFigure(graphics, metadata, card, w, h, unit, alpha * (1f - card.dim * 0.7f), hot, time, back);

        // The name at the foot of the card, faded in with its hover.
        float nameAlpha = alpha * hot;
        if (nameAlpha > TEXT_ALPHA) {
            // Leaves 3 units of margin on each side.
            String name = font.plainSubstrByWidth(metadata.friendlyName(), w - 6);
            // The name is centred in a band 16% of the card's height. For h = 100, band = 16 and
            // the text sits 12 above the bottom.
            int band = Math.round(h * 0.16f);
            UiText.drawCentered(graphics, font, name, 0, bottom - band / 2 - 4, argb(nameAlpha, 0xFF, 0xFF, 0xFF));
        }
        if (FavouriteSkins.isWorn(metadata)) {
            drawWornBadge(graphics, right - 9, top + 2, alpha);
        }
        pop(graphics);

        // The chosen card's name, enlarged below it.
        if (card.bigName * alpha > 0.05f) {
            float textScale = 1.5f;
            String name = metadata.friendlyName();
            float textY = card.y + h * card.scale * 0.6f;
            push(graphics, card.x, textY, 0f, textScale, textScale);
            int half = font.width(name) / 2 + 5;
            rounded(graphics, -half, -3, half, 11, argb(card.bigName * alpha * 0.5f, 8, 6, 16));
            UiText.drawCentered(graphics, font, name, 0, 0, argb(card.bigName * alpha, 0xFF, 0xFF, 0xFF));
            pop(graphics);
        }
    }

    private static void drawFigure(GuiGraphicsExtractor graphics, AssetMetadata metadata, FanMotion.Card card,
                                   int w, int h, int unit, float alpha, float hot, float time, boolean back) {
        // For h = 100, the figure is 74 tall and round(44.4) = 44 wide.
        int figureH = Math.round(h * 0.74f);
        int figureW = Math.round(figureH * 0.6f);
        int figureTop = -h / 2 + Math.round(h * 0.05f);

        String hash = metadata.hash();
        Path modelFile = metadata.isCpmModel() ? metadata.path() : null;

        // This probe at base size and default turn also requests the texture it tests.
        if (modelFile != null
                && picture(hash, modelFile, false, figureW, figureH, unit, 1f, 0) == null) {
            // The model can't be drawn: fall back to the asset's preview texture.
            Identifier face = LocalAssetManager.getInstance()
                    .getTextureLocation(metadata.hash(), TextureQuality.PREVIEW);
            if (face == null) {
                return;
            }
            // The preview is a 64×64 texture, drawn at 78% of the card's width and raised by 6% of
            // its height.
            int size = Math.round(w * 0.78f);
            blit(graphics, face, -size / 2, -size / 2 - Math.round(h * 0.06f), size, size, 64, 64, alpha);
            return;
        }

        // Proportions apply only to plain skins. A model carries its own.
        boolean slim = modelFile == null && "slim".equals(FavouriteSkins.modelType(metadata));

        // How far the texture grows around the centre — 1.1 just for being hovered, 1.8 for the one
        // you've chosen. The turn is added to the default facing.
        float bigger = 1f;
        int arc = 0;
        if (card.chosen) {
            bigger = CHOSEN_SCALE;
            if (back) {
                // Turn the figure around when the card shows its back.
                arc = 180;
            }
        } else if (hot > 0.3f) {
            // A hovered figure glances left and right, keyed to the clock. The turn is snapped to
            // steps of SWAY_STEP, and every step it can reach is prepared ahead, along with the
            // chosen scale's front and back.
            bigger = HOT_SCALE;
            // Rounded to a multiple of SWAY_STEP so it hits a prepared angle. At hot 1 and sin 1:
            // 21/3 = 7 steps, giving 21°.
            int sway = Math.round(SWAY_DEGREES * hot * (float) Math.sin(time * 1.8) / SWAY_STEP) * SWAY_STEP;
            for (int step = -SWAY_DEGREES; step <= SWAY_DEGREES; step += SWAY_STEP) {
                picture(hash, modelFile, slim, figureW, figureH, unit, HOT_SCALE, step);
            }
            picture(hash, modelFile, slim, figureW, figureH, unit, CHOSEN_SCALE, 0);
            picture(hash, modelFile, slim, figureW, figureH, unit, CHOSEN_SCALE, 180);
            arc = sway;
        }
        Identifier body = picture(hash, modelFile, slim, figureW, figureH, unit, bigger, arc);
        if (body == null && bigger != 1f) {
            // If the scaled texture isn't available, fall back to the base size.
            bigger = 1f;
            // Falls back to the front or back facing, not the sway angle.
            body = picture(hash, modelFile, slim, figureW, figureH, unit, bigger, back ? 180 : 0);
        }
        if (body == null) {
            return;
        }
        // Drawn at the figure's size; a larger scale only raises the texture's resolution.
        blit(graphics, body, -figureW / 2, figureTop, figureW, figureH,
                Math.round(figureW * unit * bigger), Math.round(figureH * unit * bigger), alpha);
    }

    /**
     * One texture of the figure, from the model renderer for CPM models and the skin renderer
     * otherwise.
     */
    private static Identifier picture(String hash, Path modelFile, boolean slim,
                                      int baseW, int baseH, int unit, float scale, int yaw) {
        // Pixel size is the GUI size × unit × scale. The yaw is added to the fixed default facing
        // of 28.
        int w = Math.round(baseW * unit * scale);
        int h = Math.round(baseH * unit * scale);
        int facing = 28 + yaw;
        return modelFile != null
                ? SkinBustTextures.getModelBody(hash, modelFile, w, h, facing)
                : SkinBustTextures.getBody(hash, slim, w, h, facing);
    }

    /** The mark that a skin is the one you're wearing. */
    private static void drawWornBadge(GuiGraphicsExtractor graphics, int x, int y, float alpha) {
        // A 7×7 green badge with a white tick drawn pixel by pixel.
        rounded(graphics, x, y, x + 7, y + 7, argb(alpha, 0x3F, 0xBF, 0x5A));
        int mark = argb(alpha, 0xFF, 0xFF, 0xFF);
        graphics.fill(x + 1, y + 3, x + 2, y + 4, mark);
        graphics.fill(x + 2, y + 4, x + 4, y + 5, mark);
        graphics.fill(x + 4, y + 3, x + 5, y + 4, mark);
        graphics.fill(x + 5, y + 2, x + 6, y + 3, mark);
    }

    /** The name of the skin just put on: held, then faded out. */
    private static void renderWornName(GuiGraphicsExtractor graphics, Font font, int width, int height) {
        Component text = FavouritesFan.wornName();
        float age = FavouritesFan.wornNameAge();
        if (text == null || age >= 1f) {
            return;
        }
        // Age runs from 0 to 1. The name is held fully until 0.7, then fades linearly. Age 0.85
        // gives 0.5.
        float alpha = age < 0.7f ? 1f : 1f - (age - 0.7f) / 0.3f;
        if (alpha <= 0.05f) {
            return;
        }
        // Just above the hotbar.
        UiText.drawCentered(graphics, font, text, width / 2, height - 59, argb(alpha, 0xFF, 0xFF, 0xFF));
    }

    /**
     * Releases every generated fan texture; they are remade on next use.
     */
    static void reset() {
        FanTextures.reset();
    }

    /** A rectangle with its corners cut off. */
    private static void rounded(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom,
                                int color) {
        // The middle spans the full height and the side strips are 1 shorter at each end, so each
        // corner pixel is left out.
        graphics.fill(left + 1, top, right - 1, bottom, color);
        graphics.fill(left, top + 1, left + 1, bottom - 1, color);
        graphics.fill(right - 1, top + 1, right, bottom - 1, color);
    }

    /** A generated sprite, at a fade: its own sheet's alpha with a multiplier turned down. */
    private static void blit(GuiGraphicsExtractor graphics, Identifier texture,
                             int x, int y, int drawW, int drawH, int texW, int texH, float alpha) {
        // Nothing is drawn for a near-zero fade or an empty size.
        if (alpha <= 0.004f || drawW <= 0 || drawH <= 0 || texW <= 0 || texH <= 0) {
            return;
        }
        // A white tint carrying only alpha. For example, alpha 0.5 gives 0x80FFFFFF.
        int multiplier = (Math.round(Math.min(1f, alpha) * 0xFF) << 24) | 0x00FFFFFF;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y,
                0, 0, drawW, drawH, texW, texH, texW, texH, multiplier);
    }

    private static void push(GuiGraphicsExtractor graphics, float x, float y,
                             float radians, float scaleX, float scaleY) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        // The rotation is skipped when the angle is zero.
        if (radians != 0f) {
            graphics.pose().rotate(radians);
        }
        graphics.pose().scale(scaleX, scaleY);
    }

    private static void pop(GuiGraphicsExtractor graphics) {
        graphics.pose().popMatrix();
    }

    private static int argb(float alpha, float red, float green, float blue) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        // Only alpha is clamped. The colour channels must already be in 0–255.
        return (a << 24) | (Math.round(red) << 16) | (Math.round(green) << 8) | Math.round(blue);
    }
}
