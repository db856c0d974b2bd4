package com.zentaza.mod.client.gui.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * Dropping and rising armor pieces on the dressing-room pedestal.
 * <p>
 * A piece that lands on the platform falls on a thrown arc and bounces twice; a piece that
 * leaves it hops back up to where it is worn, shrinking on the way. Drops and rises follow
 * from their endpoints and the current time; resting pieces glide towards their spots.
 * <p>
 * It works in pedestal units, not in pixels, and fills the spots it is given by the caller.
 */
final class PedestalDrops {

    /** A throw takes this long to come to rest on the platform. */
    static final long DROP_MILLIS = 560;

    /** The bounce after the drop, first a high hop, then a small one. */
    static final long BOUNCE_MILLIS = 230;
    static final long SECOND_BOUNCE_MILLIS = 130;

    /** How long a rise takes. */
    static final long RISE_MILLIS = 300;

    /** A full turn takes this long. */
    static final long TURN_MILLIS = 5000;

    /** The resting bob, so a piece that only lies around does not lie dead. */
    static final long BOB_MILLIS = 2600;
    /**
     * bob() ranges from 0 to 2 * BOB_HEIGHT, so 0 to 2.4 above the resting height.
     */
    static final float BOB_HEIGHT = 1.2F;

    /** The hop a piece makes when it becomes part of the figure. */
    static final float RISE_HOP = 8.0F;

    /** Heights of the throw and of the two bounces, in item sizes. */
    static final float DROP_APEX = 0.95F;
    static final float BOUNCE_HEIGHT = 0.45F;
    static final float SECOND_BOUNCE_HEIGHT = 0.14F;

    /** The narrowest the turn gets, see {@link #width}. */
    static final float MIN_WIDTH = 0.32F;

    /** How far above its spot, in item sizes, a piece's hit box is centered. */
    static final float LIFT = 0.45F;

    /** Time constant for catching up to a spot that has moved. */
    static final float GLIDE_SECONDS = 0.08F;

    /** How far a risen piece has shrunk when it meets the figure. */
    static final float RISE_END_SCALE = 0.55F;

    /**
     * One piece in the animation. Dropping when {@link #dropping} is true, otherwise gliding
     * towards its spot.
     */
    static final class Item {

        /**
         * pieceAt returns 0 for "no piece", so a piece numbered 0 cannot be told apart from a
         * miss.
         */
        final int piece;

        /** Index the layout knows it by. */
        final int slot;

        /** Position, in pedestal units. */
        float x;
        float y;

        /** Depth of the piece in the scene. */
        float z;

        private float fromX;
        private float fromY;
        private float fromZ;
        /**
         * Long.MIN_VALUE marks "not dropping", see dropping().
         */
        private long droppedAt = Long.MIN_VALUE;

        /** Still on the thrown arc, before the bounces. */
        private boolean inAir;

        private Item(int piece, int slot) {
            this.piece = piece;
            this.slot = slot;
        }

        boolean dropping() {
            return droppedAt != Long.MIN_VALUE;
        }

        boolean inAir() {
            return inAir;
        }
    }

    /** A piece rising off the platform to where it is worn. */
    record Rise(int piece, float fromX, float fromY, float toX, float toY, long startedAt,
            float fromZ, float toZ) {

        /** A rise without depth. */
        Rise(int piece, float fromX, float fromY, float toX, float toY, long startedAt) {
            this(piece, fromX, fromY, toX, toY, startedAt, 0.0F, 0.0F);
        }

        /** Where the flight is, see {@link #hop}. */
        float[] at(long now) {
            return hop(fromX, fromY, toX, toY, inOut(progress(now)), RISE_HOP);
        }

        /** The depth eases like the rest of the path. */
        float z(long now) {
            return (float) (fromZ + (toZ - fromZ) * inOut(progress(now)));
        }

        /** Shrinks towards {@link #RISE_END_SCALE} over the rise. */
        float scale(long now) {
            // Scale shrinks linearly, not eased; halfway through, it is 1 - 0.45 * 0.5 = 0.775.
            return (float) (1 - (1 - RISE_END_SCALE) * progress(now));
        }

        private double progress(long now) {
            // Clamped, so before the start or after the end the rise holds at its endpoints.
            return Math.max(0, Math.min(1, (now - startedAt) / (double) RISE_MILLIS));
        }
    }

    private final Map<Integer, Item> items = new LinkedHashMap<>();

    private final List<Rise> rises = new ArrayList<>();

    /**
     * False until the first update. The first snapshot places pieces without drops and snaps them
     * with ease 1.
     */
    private boolean primed;

    private long lastUpdate;

    /**
     * Spot for slot {@code index} of {@code count}, alternating left and right of the center.
     * The first pair sits on the ellipse around the center; further pairs line up outward,
     * pushed closer together when they would run past {@code reach}.
     */
    static float[] place(int index, int count, float centerX, float centerY, float radiusX, float radiusY,
            float size, float reach) {
        // Even slots go left, odd slots right.
        int flank = index % 2 == 0 ? -1 : 1;
        int row = index / 2;

        if (row == 0) {
            // The angles mirror each other: cos 144° = -0.809 and cos 36° = 0.809, both with sin
            // 0.588. So with radiusX 40, the pair sits 32.4 to each side.
            double angle = Math.toRadians(flank < 0 ? 144.0 : 36.0);
            return new float[] {(float) (centerX + radiusX * Math.cos(angle)),
                    (float) (centerY + radiusY * Math.sin(angle))};
        }

        // Number of rows outside the ellipse; with a count of 7 that is 8 / 2 - 1 = 3.
        int rows = (count + 1) / 2 - 1;
        float first = radiusX + size * 0.62F;
        float gap = size * 1.1F;
        // Example: size 10 and radiusX 40 give first 46.2 and gap 11. Three rows would end at
        // 68.2, so with a reach of 60 the gap becomes (60 - 46.2) / 2 = 6.9. If first already
        // passes reach, the gap is 0 and the rows coincide.
        if (rows > 1 && first + gap * (rows - 1) > reach) gap = Math.max(0, (reach - first) / (rows - 1));
        return new float[] {centerX + flank * (first + gap * (row - 1)), centerY + radiusY * 0.35F};
    }

    /** The up-and-down bob above the resting height; every piece bobs in its own phase. */
    static float bob(long now, int piece) {
        double progress = (now % BOB_MILLIS) / (double) BOB_MILLIS;
        // Since 1 + sin never goes below 0, a piece never bobs below its spot; piece * 2.3 radians
        // offsets the phase.
        return (float) (BOB_HEIGHT * (1 + Math.sin(2 * Math.PI * progress + piece * 2.3)));
    }

    /**
     * How wide the turning piece appears, as a share of its width, never below
     * {@link #MIN_WIDTH}. Every piece turns in its own phase.
     */
    static float width(long now, int piece) {
        double progress = (now % TURN_MILLIS) / (double) TURN_MILLIS + 0.29 * piece;
        // The absolute cosine narrows twice per turn, at half-turn intervals; the width runs from
        // MIN_WIDTH up to 1.
        return (float) (MIN_WIDTH + (1 - MIN_WIDTH) * Math.abs(Math.cos(2 * Math.PI * progress)));
    }

    /** A straight path with a parabolic hop of {@code height} on top, at {@code progress} from 0 to 1. */
    static float[] hop(float fromX, float fromY, float toX, float toY, double progress, float height) {
        double p = Math.max(0, Math.min(1, progress));
        // 4p(1 - p) peaks at 1 when p = 0.5, so the hop tops out exactly height above the line. It
        // is subtracted because up is smaller y.
        return new float[] {(float) (fromX + (toX - fromX) * p),
                (float) (fromY + (toY - fromY) * p - height * 4 * p * (1 - p))};
    }

    /**
     * A ballistic throw from one point to another over {@code millis}, rising at least
     * {@code apex} above the start. Gravity and launch speed are chosen so the arc ends
     * exactly on the target.
     */
    static float[] thrown(float fromX, float fromY, float toX, float toY, double elapsed, double millis, float apex) {
        double t = Math.max(0, Math.min(millis, elapsed));
        double drop = toY - fromY;
        // Raising the apex to at least -drop keeps high + drop non-negative, so the second root is
        // real even for a target above the start.
        double high = Math.max(apex, -drop);
        // From y(t) = -v t + g t² / 2 with v = sqrt(2 g high), hitting drop at t = millis gives
        // sqrt(g) = this root. Example: apex 10, drop 30 and 560 ms give gravity ≈ 0.000574 and
        // speed ≈ 0.107, ending at -60.0 + 90.0 = 30.
        double root = (Math.sqrt(2 * high) + Math.sqrt(2 * (high + drop))) / millis;
        double gravity = root * root;
        double speed = Math.sqrt(2 * gravity * high);
        return new float[] {(float) (fromX + (toX - fromX) * t / millis),
                (float) (fromY - speed * t + gravity * t * t / 2)};
    }

    /** Height of a single parabolic bounce at {@code elapsed} of {@code millis}. */
    private static float bounce(double elapsed, double millis, float height) {
        double progress = Math.max(0, Math.min(1, elapsed / millis));
        return (float) (height * 4 * progress * (1 - progress));
    }

    /** Symmetrical quadratic easing in and out. */
    private static double inOut(double progress) {
        // Both branches give 0.5 at 0.5, so the curve is continuous.
        return progress < 0.5 ? 2 * progress * progress : 1 - Math.pow(-2 * progress + 2, 2) / 2;
    }

    /**
     * Moves every piece towards the spot it has now.
     * <p>
     * Resting pieces ease exponentially towards their spots. The glide is time-based, not per
     * frame, so the refresh rate does not change how fast they arrive.
     *
     * @param held  pieces on the platform
     * @param place where the piece in a slot lies to rest
     * @param size  item size, scales the height of the toss
     * @param above where a piece is worn, or {@code null}
     */
    void update(int[] held, IntFunction<float[]> place, float size, IntFunction<float[]> above, long now) {
        // Clamped to 0..0.1 s, so a clock going backwards does not move anything and a long stall
        // only covers part of the way (at most about 71%).
        float dt = Math.max(0, Math.min(0.1F, (now - lastUpdate) / 1000.0F));
        // Example: a 16 ms frame closes 1 - exp(-0.2) ≈ 18% of the remaining distance.
        float ease = primed ? 1 - (float) Math.exp(-dt / GLIDE_SECONDS) : 1;

        Set<Integer> heldPieces = new HashSet<>();
        for (int piece : held) heldPieces.add(piece);

        // What has just left the platform rises to where it is worn.
        Iterator<Item> dropping = items.values().iterator();
        // Removal comes before new pieces are added, so emptySlot can reuse freed slots in the
        // same update.
        while (dropping.hasNext()) {
            Item item = dropping.next();
            if (heldPieces.contains(item.piece)) continue;
            dropping.remove();
            float[] target = above.apply(item.piece);
            // The rise starts where the piece is now, even mid-throw. If above returns null, the
            // piece just vanishes.
            if (target != null) rises.add(new Rise(item.piece, item.x, item.y, target[0], target[1], now, item.z,
                    depth(target)));
        }

        for (int piece : held) {
            Item item = items.get(piece);
            if (item == null) {
                item = new Item(piece, emptySlot());
                float[] spot = place.apply(item.slot);
                item.x = spot[0];
                item.y = spot[1];
                item.z = depth(spot);
                // The first snapshot places pieces without a drop.
                float[] origin = primed ? above.apply(piece) : null;
                if (origin != null) {
                    item.fromX = origin[0];
                    item.fromY = origin[1];
                    item.fromZ = depth(origin);
                    item.droppedAt = now;
                }
                items.put(piece, item);
                // A returning piece ends any rise still in flight, so it is not shown twice.
                rises.removeIf(rise -> rise.piece() == piece);
            }

            // The spot is read again every update, so a drop follows a spot that moves.
            float[] spot = place.apply(item.slot);
            if (item.dropping()) {
                long elapsed = now - item.droppedAt;
                item.inAir = elapsed < DROP_MILLIS;
                if (item.inAir) {
                    float[] position = thrown(item.fromX, item.fromY, spot[0], spot[1], elapsed, DROP_MILLIS,
                            size * DROP_APEX);
                    item.x = position[0];
                    item.y = position[1];
                    // Depth moves linearly over the throw.
                    item.z = item.fromZ + (depth(spot) - item.fromZ)
                            * Math.min(1, elapsed / (float) DROP_MILLIS);
                } else {
                    long bouncing = elapsed - DROP_MILLIS;
                    item.x = spot[0];
                    item.z = depth(spot);
                    item.y = spot[1] - (bouncing < BOUNCE_MILLIS
                            ? bounce(bouncing, BOUNCE_MILLIS, BOUNCE_HEIGHT * size)
                            : bounce(bouncing - BOUNCE_MILLIS, SECOND_BOUNCE_MILLIS, SECOND_BOUNCE_HEIGHT * size));
                    // A whole drop takes 560 + 230 + 130 = 920 ms; after that the piece glides.
                    if (bouncing >= BOUNCE_MILLIS + SECOND_BOUNCE_MILLIS) {
                        item.droppedAt = Long.MIN_VALUE;
                        item.y = spot[1];
                    }
                }
            } else {
                item.x += (spot[0] - item.x) * ease;
                item.y += (spot[1] - item.y) * ease;
                item.z += (depth(spot) - item.z) * ease;
            }
        }

        // Finished rises are pruned only after the loop.
        rises.removeIf(rise -> now - rise.startedAt() >= RISE_MILLIS);
        primed = true;
        lastUpdate = now;
    }

    /** The depth of a spot, or 0 when it carries none. */
    private static float depth(float[] spot) {
        // Spots with only x and y carry no depth.
        return spot.length > 2 ? spot[2] : 0;
    }

    /** The lowest slot no item holds yet. */
    private int emptySlot() {
        Set<Integer> taken = new HashSet<>();
        for (Item item : items.values()) taken.add(item.slot);
        // With slots 0, 1 and 3 taken, this yields 2.
        int slot = 0;
        while (taken.contains(slot)) slot++;
        return slot;
    }

    /** Items in the order they appeared in. */
    Collection<Item> items() {
        // The live view, in insertion order.
        return items.values();
    }

    /** The animation state of this piece, or {@code null} if it has none. */
    Item item(int piece) {
        return items.get(piece);
    }

    List<Rise> rises() {
        // The live list, not a copy.
        return rises;
    }

    /** The piece at this position, or 0; the last matching piece wins, dropping pieces are skipped. */
    int pieceAt(double x, double y, float size) {
        int found = 0;
        for (Item item : items.values()) {
            if (item.dropping()) continue;
            // The hit box is centered LIFT item sizes above the spot, with half-width 0.55 and
            // half-height 0.6 item sizes.
            if (Math.abs(x - item.x) <= size * 0.55F
                    && Math.abs(y - (item.y - size * LIFT)) <= size * 0.6F) {
                found = item.piece;
            }
        }
        return found;
    }
}
