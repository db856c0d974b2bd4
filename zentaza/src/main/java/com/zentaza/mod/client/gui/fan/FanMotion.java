package com.zentaza.mod.client.gui.fan;

/**
 * Pure timing and geometry for the open/close fan.
 *
 * The deck arcs over a fixed pivot below the cards: every card's position is pivot +
 * distance * {@code [sin, -cos]} of its angle. Each gesture's {@code 0..1} progress
 * is turned into per-card transforms {@link #place} writes into supplied output records; only the render
 * pass touches the GPU.
 */
public final class FanMotion {

    /** Cards per page. */
    public static final int PAGE_SIZE = 12;

    /** Open gesture duration in seconds: the deck growing and fanning out. */
    public static final float OPEN_SECONDS = 0.4F;

    /** The equip gesture duration. */
    public static final float CHOOSE_SECONDS = 0.8F;

    /** The fast dismissal gesture duration. */
    public static final float CLOSE_SECONDS = 0.32F;

    /** Fraction of the equip gesture at which the chosen skin is put on. */
    public static final float WEAR_AT = 0.5F;

    /** The gesture currently animating, if any. */
    public enum Phase { CLOSED, OPENING, OPEN, CHOOSING, CLOSING }

    /**
     * The fan's responsive shape for one frame: card size plus the arc the deck stands on.
     */
    public record Layout(
            float width, float height, float cardWidth, float cardHeight,
            float radius, float pivotX, float pivotY, float step) {
        /** Total angular spread of a deck of {@code count} cards. */
        float total(final int count) { return Math.max(0, count - 1) * step; }
    }

    /** One card's resolved transform for {@link #place}; written in place to avoid per-frame allocation. */
    public static final class Card {
        /** Screen position of the card on the arc. */
        public float x;
        public float y;
        /** Rotation in radians. */
        public float angle;
        public float scale;
        public float alpha;
        /** Veil over the card body, {@code 0..1}. */
        public float dim;
        /** Hover amount, {@code 0..1}. */
        public float hover;
        /** Horizontal flip factor, {@code 1} = face fully shown. */
        public float flip;
        /** Large name blend, {@code 0..1}. */
        public float bigName;
        /** Whether this card is the chosen one in an equip gesture. */
        public boolean chosen;
    }

    private FanMotion() {}

    /** The responsive shape for this frame and visible-card count. */
    public static Layout layout(final int count, final float width, final float height, final float hudTop) {
        // A count of 0 is laid out as a single card.
        final int n = Math.max(1, count);
        // At most 0.25 rad between cards, and never more than 1.65 rad for the whole deck.
        final float step = n > 1 ? Math.min(0.25F, 1.65F / (n - 1)) : 0.0F;
        final float half = (n - 1) * step / 2.0F;
        // The arc radius is 2.3 card heights, so the outer cards sit 2.3 * (1 - cos half) below
        // the centre card. With 12 cards, half is 0.825 and drop is about 0.74.
        final float drop = 2.3F * (1.0F - (float) Math.cos(half)); // outer cards below the apex, in card heights

        // Shrink the cards so the arc fits the screen width and stays above the HUD.
        float cardHeight = clamp(height * 0.32F, 48.0F, 120.0F);
        // The outer card is 2.3 * sin(half) card heights from centre, plus 0.34, with a 6-pixel
        // margin. For example, at width 854 with 12 cards: 421 / 2.03 gives about 207.
        final float fitWidth = (width / 2.0F - 6.0F) / (2.3F * (float) Math.sin(half) + 0.34F);
        final float fitHeight = hudTop / (1.37F + drop);
        cardHeight = Math.min(cardHeight, Math.min(fitWidth, fitHeight));
        final float cardWidth = cardHeight * 0.64F;

        final float radius = cardHeight * 2.3F;
        // The pivot is set to cardTop + radius, which places the centre card exactly at cardTop.
        final float cardTop = Math.min(height * 0.54F, hudTop - cardHeight * (0.62F + drop));
        return new Layout(width, height, cardWidth, cardHeight, radius,
                width / 2.0F, cardTop + radius, step);
    }

    /**
     * The slot under {@code (px, py)}, or {@code -1} for a miss. Points below the fan miss;
     * otherwise the slot is chosen by the point's angle around the pivot.
     */
    public static int pick(final Layout layout, final int count, final float px, final float py) {
        if (count <= 0) return -1;
        final float h = layout.cardHeight();
        final float total = layout.total(count);
        // Lowest point still counted as on the fan.
        final float topBoundary = Math.max(layout.pivotY() - layout.radius() + h * 0.62F,
                layout.pivotY() - layout.radius() * (float) Math.cos(total / 2.0F)
                        + h * 0.3F);
        if (py > topBoundary) return -1;
        if (count == 1) return 0; // a single card owns every point it overlaps.
        // The angle is measured from straight up, positive to the right, matching the sin / -cos
        // placement in place.
        final double localAngle = Math.atan2(px - layout.pivotX(), layout.pivotY() - py);
        final int index = (int) Math.round((localAngle + total / 2.0) / layout.step());
        // Points beyond either end card are clamped onto the end card.
        return Math.max(0, Math.min(count - 1, index));
    }

    /**
     * Pose every card for this frame, in place, against the current layout.
     */
    public static void place(final Layout layout, final int count,
            final Phase phase, final float progress,
            final float[] hover, final int chosen, final Card[] cards) {
        // hover and cards must each hold at least count entries.
        float anyHover = 0.0F;
        for (int i = 0; i < count; i++) anyHover = Math.max(anyHover, hover[i]);
        final float h = layout.cardHeight();
        final float total = layout.total(count);
        final float p = clamp(progress, 0.0F, 1.0F);

        for (int i = 0; i < count; i++) {
            final Card c = cards[i];
            final float baseAngle = -total / 2.0F + i * layout.step();
            float spread = 1.0F;
            float radial = 1.0F;
            float sink = 0.0F;   // movement towards the pivot.
            float lift = 0.0F;   // movement away from the pivot.
            float scale = 1.0F;
            float alpha = 1.0F;
            float dim = 0.0F;
            float toCentre = 0.0F;
            float upright = 0.0F;
            float flip = 1.0F;
            float bigName = 0.0F;

            final float w = hover[i];
            lift += w * h * 0.22F;
            scale *= 1.0F + 0.1F * w;
            // Cards other than the hovered one dim, sink and shrink a little.
            final float others = anyHover * (1.0F - w);
            dim += 0.55F * others;
            sink += 0.06F * h * others;
            scale *= 1.0F - 0.04F * others;

            switch (phase) {
                case OPENING: {
                    // The deck grows out from near the pivot with a slight overshoot,
                    // spreads into its arc and fades in.
                    final float q = backOut(p);
                    // backOut overshoots to about 1.1, so the radius briefly exceeds the arc.
                    // Scale uses the clamped value and never overshoots.
                    radial *= 0.55F + 0.45F * q;
                    scale *= 0.55F + 0.45F * clamp(q, 0.0F, 1.0F);
                    spread *= 0.12F + 0.88F * easeOut(p);
                    // Fully opaque from p = 1/3 on.
                    alpha *= clamp(p * 3.0F, 0.0F, 1.0F);
                    break;
                }
                case CHOOSING: {
                    if (i == chosen) {
                        // The chosen card flies to the screen centre, stands upright, grows
                        // and turns once (flip factor cos(2 pi q)), arriving at p 0.45.
                        final float q = easeInOut(p / 0.45F);
                        toCentre = q;
                        scale *= 1.0F + 0.65F * q;
                        upright = q;
                        // Passes through -1 at q 0.5 and ends back at 1.
                        flip = (float) Math.cos(2.0 * Math.PI * q);
                        // The big name fades in after arrival; the card fades out at the end.
                        bigName = clamp((p - 0.45F) / 0.1F, 0.0F, 1.0F);
                        alpha *= 1.0F - clamp((p - 0.78F) / 0.22F, 0.0F, 1.0F);
                    } else {
                        final float q = easeIn(p / 0.3F);
                        sink += q * h * 1.3F; // the other cards drop away
                        // The other cards are fully gone by p 0.3.
                        alpha *= 1.0F - clamp(p / 0.3F, 0.0F, 1.0F);
                    }
                    break;
                }
                case CLOSING: {
                    // The last card starts first. With span 0.5, card count-1 starts at p 0 and
                    // card 0 at p 0.5, and each takes half the timeline, so card 0 lands exactly
                    // at p 1.
                    final float q = easeIn(stagger(p, count - 1 - i, count, 0.5F));
                    sink += q * h * 1.3F; // drops away
                    if (q >= 1.0F) alpha = 0.0F; // fully dropped cards are hidden
                    break;
                }
                default:
                    break;
            }

            final float angle = baseAngle * spread;
            final float distance = layout.radius() * radial + lift - sink;
            float x = layout.pivotX() + (float) Math.sin(angle) * distance;
            float y = layout.pivotY() - (float) Math.cos(angle) * distance;
            // Only the chosen card gets a non-zero toCentre.
            if (toCentre > 0.0F) {
                x = lerp(x, layout.width() / 2.0F, toCentre);
                y = lerp(y, layout.height() * 0.42F, toCentre);
            }
            c.x = x;
            c.y = y;
            c.angle = lerp(angle, 0.0F, upright);
            c.scale = scale;
            c.alpha = clamp(alpha, 0.0F, 1.0F);
            c.dim = clamp(dim, 0.0F, 1.0F);
            c.hover = w;
            c.flip = flip;
            c.bigName = bigName;
            c.chosen = i == chosen;
        }
    }

    /**
     * Progress of item {@code i} of {@code n} in a stagger: start times are spread over the first
     * {@code span} of the timeline and each item then runs for the remaining {@code 1 - span}.
     */
    static float stagger(final float p, final int i, final int n, final float span) {
        // For example, with n 12, span 0.5 and i 11, the start is 0.5, so progress is (p - 0.5) /
        // 0.5.
        final float start = (n > 1 ? (float) i / (n - 1) : 0.0F) * span;
        return clamp((p - start) / (1.0F - span), 0.0F, 1.0F);
    }

    static float clamp(final float v, final float lo, final float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static float lerp(final float a, final float b, final float k) {
        return a + (b - a) * k;
    }

    static float easeOut(final float x) {
        final float t = clamp(x, 0.0F, 1.0F);
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    static float easeIn(final float x) {
        final float t = clamp(x, 0.0F, 1.0F);
        return t * t * t;
    }

    static float easeInOut(final float x) {
        final float t = clamp(x, 0.0F, 1.0F);
        // Both branches give 0.5 at t 0.5, so the curve is continuous.
        return t < 0.5F ? 4.0F * t * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 3.0) / 2.0F;
    }

    static float backOut(final float x) {
        final float t = clamp(x, 0.0F, 1.0F);
        final float c1 = 1.70158F, c3 = c1 + 1.0F;
        // Equals 0 at t 0 (1 - 2.70158 + 1.70158) and 1 at t 1. In between it peaks near 1.1
        // around t 0.6.
        return 1.0F + c3 * (t - 1.0F) * (t - 1.0F) * (t - 1.0F) + c1 * (t - 1.0F) * (t - 1.0F);
    }
}
