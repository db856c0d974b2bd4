package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Inactive rotation area that draws the turntable arc.
 *
 * <p>The arc image is 512x160 and scales with the given horizontal radius. Hovering the arc, or
 * highlighting it, raises the glow into a slow breathing pulse.
 */
@OnlyIn(Dist.CLIENT)
public class RotationArcWidget extends AbstractWidget {
    /**
     * End-to-end runs skip the intro and freeze the breathing pulse, so the drawn frames do not
     * depend on wall time.
     */
    private static final boolean DETERMINISTIC_E2E_RENDER = Boolean.getBoolean("zentaza.e2e.enabled");

    /**
     * Texture size in texture pixels; every other geometry constant below is also in texture
     * pixels and is multiplied by scale when drawn.
     */
    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 160;
    /**
     * Ellipse centre inside the texture. The widget is placed so that this point lands on centerX,
     * centerY.
     */
    private static final float CENTER_U = 256f;
    private static final float CENTER_V = 64f;
    /**
     * Outer radii of the drawn ellipse. The band's centre line sits half a BAND inside them.
     */
    private static final float RADIUS_X = 222f;
    private static final float RADIUS_Y = 44f;
    private static final float BAND = 15f;
    /**
     * Depth of the front rim below the ellipse's lower edge. It is used by bottom() and by the
     * front hit band.
     */
    private static final float RIM = 7f;

    /** Length of the opening animation. */
    private static final long INTRO_MILLIS = 550L;

    /**
     * The arc grows from 82% of its size to full size while the intro runs.
     */
    private static final float INTRO_START_SCALE = 0.82f;
    /** The entrance flash added to the glow alpha: peaks mid-intro, then fades to the resting glow. */
    private static final float INTRO_FLASH = 1.0f;

    /** Resting glow alpha when the arc is not hovered. */
    private static final float REST_GLOW = 0.35f;

    /** Range of the breathing glow while hovered. */
    private static final float BREATH_LOW = 0.50f;

    /**
     * The pulse runs LOW, then HIGH, then back to LOW once per period.
     */
    private static final float BREATH_HIGH = 0.90f;
    private static final double BREATH_PERIOD_MILLIS = 2200.0;
    /** Per-millisecond easing toward the hover target. */
    private static final float HOVER_RATE = 0.008f;

    private static final Identifier RING = Identifier.fromNamespaceAndPath("zentaza",
            "textures/gui/turntable/ring.png");
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("zentaza",
            "textures/gui/turntable/ring_glow.png");

    /** Hit-band slack in pixels, added on top of the scaled band. */
    private static final double HIT_MARGIN = 4.0;

    private final int centerX;
    private final int centerY;
    private final float scale;
    private final long createdAt;
    private final boolean intro;
    private boolean highlighted;
    private float hoverLevel;
    private long lastFrameAt;
    private long breathStartedAt;

    /**
     * Scale is radiusX / 222. For example, radiusX 111 gives scale 0.5, a 256x80 widget, and a
     * top-left corner 128 px left of and 32 px above the centre.
     */
    public RotationArcWidget(int centerX, int centerY, int radiusX, boolean intro) {
        super(0, 0, 0, 0, Component.translatable("zentaza.preview.rotate"));
        this.centerX = centerX;
        this.centerY = centerY;
        this.scale = radiusX / RADIUS_X;
        setX(Math.round(centerX - CENTER_U * scale));
        setY(Math.round(centerY - CENTER_V * scale));
        this.width = Math.round(TEXTURE_WIDTH * scale);
        this.height = Math.round(TEXTURE_HEIGHT * scale);
        this.createdAt = Util.getMillis();
        this.lastFrameAt = createdAt;
        // An intro is never played in end-to-end runs, whatever the caller asks.
        this.intro = intro && !DETERMINISTIC_E2E_RENDER;
        // Inactive, so the widget takes no clicks itself; isOnArc does the hit test instead.
        this.active = false;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** The drawn band's centre line as {@code {x, y, rx, ry}}. */
    public float[] band() {
        // The radii are those of the band's centre line. With scale 1 this is 214.5 x 36.5.
        return new float[] {centerX, centerY, (RADIUS_X - BAND / 2) * scale, (RADIUS_Y - BAND / 2) * scale};
    }

    /** The front rim's lowest point. */
    public float bottom() {
        return centerY + (RADIUS_Y + RIM) * scale;
    }

    /**
     * Hit-tests the band as a tilted ellipse: the front arc including its rim, and the rear arc
     * within the band's half width.
     */
    public boolean isOnArc(double mouseX, double mouseY) {
        if (!visible) {
            return false;
        }
        double bandRadiusX = (RADIUS_X - BAND / 2) * scale;
        double bandRadiusY = (RADIUS_Y - BAND / 2) * scale;
        // The mouse x is normalised to the band's horizontal radius. Beyond ±1 the point is left
        // or right of the ellipse.
        double dx = (mouseX - centerX) / bandRadiusX;

        if (Math.abs(dx) > 1) {
            return false;
        }

        // This is the ellipse's half height at this x. It is the full bandRadiusY at the centre
        // and 0 at the sides, where the front and rear arcs meet.
        double offset = bandRadiusY * Math.sqrt(1 - dx * dx);
        // The 4 px slack is not scaled, so small arcs stay easy to hit.
        double halfBand = BAND / 2 * scale + HIT_MARGIN;
        double frontY = centerY + offset;
        double backY = centerY - offset;

        // The front arc also accepts the rim below it. The rear arc only accepts the symmetric
        // band.
        return (mouseY >= frontY - halfBand && mouseY <= frontY + halfBand + RIM * scale)
                || Math.abs(mouseY - backY) <= halfBand;
    }

    public void renderRing(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!visible) {
            return;
        }

        long now = Util.getMillis();
        // The frame gap is clamped to 0..100 ms, so a stall or a clock step does not jump the
        // easing.
        long frameMillis = Math.max(0, Math.min(100, now - lastFrameAt));
        lastFrameAt = now;

        float hoverTarget = highlighted || isOnArc(mouseX, mouseY) ? 1.0f : 0.0f;
        // While the glow is fully faded, the pulse clock is held at now. The next hover then
        // starts at cos(0), which is BREATH_LOW.
        if (hoverLevel < 0.001f) {
            breathStartedAt = now;
        }
        // This easing does not depend on frame rate. A 16 ms frame covers about 12% of the
        // remaining gap, and a 100 ms frame about 55%.
        float follow = 1.0f - (float) Math.pow(1.0f - HOVER_RATE, frameMillis);
        hoverLevel += (hoverTarget - hoverLevel) * follow;

        float introProgress = intro ? Math.min(1.0f, (now - createdAt) / (float) INTRO_MILLIS) : 1.0f;
        // Ease-out cubic: half the intro time gives 87.5% of the growth.
        float eased = 1.0f - (float) Math.pow(1.0f - introProgress, 3);
        float sizeFactor = INTRO_START_SCALE + (1.0f - INTRO_START_SCALE) * eased;
        // The ring is fully opaque after 40% of the intro, which is 220 ms.
        float ringAlpha = Math.min(1.0f, introProgress * 2.5f);
        // The flash is zero at both ends of the intro and peaks at its middle.
        float flash = intro ? INTRO_FLASH * (float) Math.sin(Math.PI * introProgress) : 0.0f;

        // Breathing pulse, restarted whenever the hover glow has fully faded.
        double phase = DETERMINISTIC_E2E_RENDER ? 0 : (double) (now - breathStartedAt) / BREATH_PERIOD_MILLIS * 2.0 * Math.PI;
        float breath = BREATH_LOW + (BREATH_HIGH - BREATH_LOW) * (0.5f - 0.5f * (float) Math.cos(phase));
        // hoverLevel blends from the resting glow (0) to the breathing value (1).
        float glow = REST_GLOW + (breath - REST_GLOW) * hoverLevel;
        // The flash can push the sum above 1, so the result is clamped.
        float glowAlpha = Math.max(0.0f, Math.min(1.0f, glow * ringAlpha + flash));

        // The draw is scaled about the arc's centre, so the intro grows in place.
        float drawScale = scale * sizeFactor;
        int drawWidth = Math.round(TEXTURE_WIDTH * drawScale);
        int drawHeight = Math.round(TEXTURE_HEIGHT * drawScale);
        int drawX = Math.round(centerX - CENTER_U * drawScale);
        int drawY = Math.round(centerY - CENTER_V * drawScale);

        // Glow first, then the ring over it.
        blitTinted(graphics, GLOW, drawX, drawY, drawWidth, drawHeight, glowAlpha);
        blitTinted(graphics, RING, drawX, drawY, drawWidth, drawHeight, ringAlpha);
    }

    @Override
    protected void extractWidgetRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // Drawn through renderRing instead.
    }

    private static void blitTinted(
            GuiGraphicsExtractor graphics,
            Identifier texture,
            int x,
            int y,
            int width,
            int height,
            float alpha
    ) {
        // Alphas up to 0.004 round to at most 1/255 and are not drawn.
        if (alpha <= 0.004f || width <= 0 || height <= 0) {
            return;
        }

        // White RGB leaves the texture colours unchanged; only the alpha byte varies. For example,
        // 0.5 gives 0x80FFFFFF.
        int color = (Math.round(alpha * 255.0f) << 24) | 0x00FFFFFF;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0f, 0.0f,
                width, height, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT, color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, getMessage());
    }
}
