/*
 * Turns a preview avatar's armour piece, bare body or held items into a per-pixel screen mask with
 * depth, and answers hit tests against it. `of` caches one silhouette per piece for each outline
 * frame and calls `capture`, which poses the player model and feeds a proxy collector from `Sink`.
 * `Capture` consumers record projected quads, and `Sink.silhouette` rasterises them with `fill`
 * and traces the outline with `ring`. `pieceAt`, `contains` and `seen` then compare depths across
 * pieces, so they trigger a capture of each piece they touch the first time in a frame. The
 * texture cache and the frame cache are static and shared by all callers.
 */
package com.zentaza.mod.client.rendering;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zentaza.mod.common.util.SafeImageReader;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The shape of an armour piece as it is drawn on the preview avatar.
 *
 * The piece's geometry is captured, projected onto the screen and filled in
 * triangle by triangle, keeping only texels that are opaque enough. Each
 * filled pixel records its projected depth, so pieces, the body and the held
 * item can be compared per pixel.
 */
@OnlyIn(Dist.CLIENT)
public final class PreviewArmorSilhouette {
    // Namespace and .png path of a texture named in a render type's description.
    private static final Pattern TEXTURE = Pattern.compile(
            "([a-z0-9_.-]+):([a-z0-9_./-]+\\.png)");
    /**
     * Largest width or height in pixels a silhouette may have. Larger bounds give no silhouette,
     * which caps a mask at 2048 × 2048 pixels.
     */
    private static final int MAX_SIDE = 2048;
    // Texels with an alpha below this are treated as holes.
    private static final int MIN_ALPHA = 26;
    // Piece keys for the bare body and for the held items.
    private static final int BODY = 0;
    private static final int HELD = 16;
    /**
     * Another silhouette hides a point only when it is nearer by more than this, so coplanar
     * surfaces such as armour resting on skin do not flicker between each other.
     */
    private static final float DEPTH_TOLERANCE = 0.01F;

    /** Decoded textures by resource key; the least recently used is dropped first. */
    private static final Map<String, BufferedImage> TEXTURES = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Used only as a marker compared by identity: quads carrying it are filled without any alpha
     * test. Its single pixel is never read.
     */
    private static final BufferedImage OPAQUE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    /**
     * Once more textures than this are cached, the least recently accessed ones are evicted.
     */
    private static final int MAX_TEXTURES = 32;

    /**
     * Silhouettes of the current outline frame by piece key. Null values are stored too, so a
     * failed trace is not retried within the same frame.
     */
    private static final Map<Integer, PreviewArmorSilhouette> FRAME = new HashMap<>();
    /**
     * Starts at -1 so that the first call to `of` clears the cache and adopts the frame number.
     */
    private static int frame = -1;
    /**
     * Set after the first failed trace, so a broken trace is logged once per run rather than every
     * frame.
     */
    private static boolean warned;

    /**
     * Screen position of the top-left pixel of the mask. `width` and `height` span the bounds plus
     * a one-pixel margin.
     */
    private final int x0;
    private final int y0;
    private final int width;
    private final int height;
    /**
     * Row-major bits, where bit `y * width + x` marks a covered pixel at screen (`x0 + x`, `y0 +
     * y`). `depth` uses the same indexing and holds -infinity where no pixel was filled.
     */
    private final BitSet mask;
    // Projected depth per pixel: larger is nearer.
    private final float[] depth;
    // Pixels just outside the silhouette, in screen space, for the outline.
    private final int[] ring;

    private PreviewArmorSilhouette(
            int x0, int y0, int width, int height, BitSet mask, float[] depth, int[] ring) {
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.depth = depth;
        this.ring = ring;
    }

    /** The depth drawn at a screen point, or NaN where the point is not covered. */
    float depthAt(double screenX, double screenY) {
        // Screen coordinates are floored to whole pixels and then made relative to the mask.
        // Points outside the bounds or on unfilled pixels give NaN, which callers test for with
        // `Float.isNaN`.
        int x = (int) Math.floor(screenX) - x0;
        int y = (int) Math.floor(screenY) - y0;
        return x >= 0 && y >= 0 && x < width && y < height && mask.get(y * width + x)
                ? depth[y * width + x] : Float.NaN;
    }

    /** The nearest of the given pieces at a point, or {@code 0} when none covers it
     * or the body or the held item is nearer there. */
    public static int pieceAt(double screenX, double screenY, int[] pieces) {
        // `drawn` stays 0 unless some piece covers the point, so 0 doubles as "nothing" and as the
        // body's key. Pieces that fail to trace give NaN and are skipped.
        int drawn = 0;
        float best = Float.NEGATIVE_INFINITY;
        for (int piece : pieces) {
            PreviewArmorSilhouette slot = of(piece);
            float depth = slot == null ? Float.NaN : slot.depthAt(screenX, screenY);
            if (!Float.isNaN(depth) && depth > best) {
                best = depth;
                drawn = piece;
            }
        }
        if (drawn == 0) {
            return 0;
        }
        // For example, pieces {1, 2} with depths 0.4 and 0.6 pick piece 2. If the body then reads
        // 0.65 there, it beats 0.6 + 0.01 and the result is 0. If the body reads 0.605, piece 2 is
        // kept.
        return nearer(of(BODY), screenX, screenY, best) || nearer(of(HELD), screenX, screenY, best)
                ? 0 : drawn;
    }

    /** Whether the bare body covers a point. */
    public static boolean bodyCovers(double screenX, double screenY) {
        PreviewArmorSilhouette body = of(BODY);
        return body != null && !Float.isNaN(body.depthAt(screenX, screenY));
    }

    /**
     * True only when `front` covers the point and is nearer than `depth` by more than
     * `DEPTH_TOLERANCE`. A missing silhouette never hides anything.
     */
    private static boolean nearer(@Nullable PreviewArmorSilhouette front, double screenX, double screenY, float depth) {
        if (front == null) {
            return false;
        }
        float frontDepth = front.depthAt(screenX, screenY);
        return !Float.isNaN(frontDepth) && frontDepth > depth + DEPTH_TOLERANCE;
    }

    /** Whether a point falls on the piece or on its outline ring. */
    public boolean contains(double screenX, double screenY) {
        int x = (int) Math.floor(screenX) - x0;
        int y = (int) Math.floor(screenY) - y0;
        // Ring pixels lie inside the one-pixel margin, so anything further than one pixel outside
        // the mask index range can be rejected before the linear ring scan.
        if (x < -1 || y < -1 || x > width || y > height) {
            return false;
        }
        if (x >= 0 && y >= 0 && x < width && y < height && mask.get(y * width + x)) {
            return true;
        }
        // `ring` holds screen x, y pairs, so the comparison adds `x0` and `y0` back.
        for (int index = 0; index < ring.length; index += 2) {
            if (ring[index] == x + x0 && ring[index + 1] == y + y0) {
                return true;
            }
        }
        return false;
    }

    /** The centre of the piece's bounds. */
    public float[] center() {
        // For example, `x0` 9 and `width` 14 give a centre x of 16.
        return new float[] {x0 + width / 2.0F, y0 + height / 2.0F};
    }

    /**
     * Flat screen-space pairs in walk order from the `ring` tracer. The field's array is returned
     * as it is.
     */
    public int[] ring() {
        return ring;
    }

    /**
     * The visible part of a piece: {@code {x, endX, y}} spans per row, and the
     * outline pixels that border the visible part.
     */
    public record Seen(int[] spans, int[] ring) {}
    /**
     * A pixel of this piece counts as seen unless the body, the held items or another entry of
     * `drawn` is nearer there. When this silhouette is itself the held items, it also appears in
     * `pieces` and is tested against its own depth, which the tolerance makes fail.
     */
    public Seen seen(int[] drawn) {
        PreviewArmorSilhouette body = of(BODY);
        List<PreviewArmorSilhouette> pieces = new ArrayList<>();
        PreviewArmorSilhouette held = of(HELD);
        if (held != null) {
            pieces.add(held);
        }
        // The held item and the other drawn pieces can hide this one.
        for (int overlay : drawn) {
            PreviewArmorSilhouette slot = of(overlay);
            if (slot != null && slot != this) {
                pieces.add(slot);
            }
        }
        // Each filled pixel is tested at its centre, the same sample point `fill` used.
        BitSet seen = new BitSet(width * height);
        for (int index = mask.nextSetBit(0); index >= 0; index = mask.nextSetBit(index + 1)) {
            double screenX = (index % width) + x0 + 0.5;
            double screenY = (index / width) + y0 + 0.5;
            boolean drawnOver = nearer(body, screenX, screenY, depth[index]);
            for (int overlay = 0; overlay < pieces.size() && !drawnOver; overlay++) {
                drawnOver = nearer(pieces.get(overlay), screenX, screenY, depth[index]);
            }
            if (!drawnOver) {
                seen.set(index);
            }
        }
        // One span per run of visible pixels, rows in order.
        int[] spans = new int[seen.cardinality() * 3];
        // `spans` is sized for the worst case of one-pixel runs. It is trimmed to `at` at the end.
        int at = 0;
        for (int row = 0; row < height; row++) {
            // After each run, the search jumps to the first clear bit after it and then to the
            // next set bit. A result at or beyond the row's end stops the row.
            for (int bit = seen.nextSetBit(row * width); bit >= 0 && bit < (row + 1) * width;
                    bit = seen.nextSetBit(seen.nextClearBit(bit))) {
                // `end` is exclusive and clamped to the row, because a run can carry over into the
                // next row's bits. For example, with width 10, x0 5 and y0 3, bits 22 to 24 give
                // the span {7, 10, 5}.
                int end = Math.min(seen.nextClearBit(bit), (row + 1) * width);
                spans[at++] = bit - row * width + x0;
                spans[at++] = end - row * width + x0;
                spans[at++] = row + y0;
            }
        }
        // Keep the ring pixels that sit next to a visible pixel.
        int[] frame = new int[ring.length];
        int count = 0;
        for (int index = 0; index < ring.length; index += 2) {
            int x = ring[index] - x0;
            int y = ring[index + 1] - y0;
            if (filled(seen, width, height, x - 1, y) || filled(seen, width, height, x + 1, y)
                    || filled(seen, width, height, x, y - 1) || filled(seen, width, height, x, y + 1)) {
                frame[count++] = ring[index];
                frame[count++] = ring[index + 1];
            }
        }
        // Only the used prefixes are returned. The kept ring pixels stay in the outline's walk
        // order.
        return new Seen(Arrays.copyOf(spans, at), Arrays.copyOf(frame, count));
    }

    /** The silhouette of a piece for the current outline frame, captured once
     * per frame; null when nothing could be traced. */
    public static @Nullable PreviewArmorSilhouette of(int piece) {
        // A new outline frame number throws away every silhouette from the previous one, so a
        // piece is traced at most once per frame.
        int now = PreviewEquipment.outlineFrame();
        if (now != frame) {
            FRAME.clear();
            frame = now;
        }
        // `containsKey` rather than a null check, so cached nulls count as hits.
        if (FRAME.containsKey(piece)) {
            return FRAME.get(piece);
        }
        PreviewArmorSilhouette silhouette = null;
        try {
            silhouette = capture(piece);
        } catch (RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                ZentaZaInfo.LOGGER.warn("Could not trace an armour piece's outline", e);
            }
        }
        FRAME.put(piece, silhouette);
        return silhouette;
    }

    private static @Nullable PreviewArmorSilhouette capture(int piece) {
        final var minecraft = Minecraft.getInstance();
        final var player = minecraft.player;
        final var placement = PreviewEquipment.placement();
        // No player or no placement means there is nothing to pose, so the piece has no
        // silhouette.
        if (player == null || placement == null) {
            return null;
        }
        // The renderer must expose the preview layers and also be a `LivingEntityRenderer`,
        // because both its layers and `createRenderState` are used below.
        final Object renderer = PreviewEquipment.playerRendererFor(minecraft, placement.slim());
        if (!(renderer instanceof PreviewEquipment.RendererLayers layers)
                || !(renderer instanceof LivingEntityRenderer)) {
            return null;
        }
        // A fresh pose stack starts from the placement's GUI transform, so vertices come out ready
        // for the sink's projection.
        final var poseStack = new PoseStack();
        poseStack.last().pose().set(placement.toGui());
        var sink = new Sink(placement.projection());
        // The body path skips the render state and layers entirely. It draws only the placement
        // model through an OPAQUE consumer, so no alpha test applies.
        if (piece == BODY) {
            // The bare player model, drawn fully opaque.
            placement.model().renderToBuffer(poseStack, sink.opaque(), 0xF000F0, 0, -1);
            return sink.silhouette();
        }
        // The renderer is posed before capturing, and `restore` is run in the `finally` block,
        // including on the accessory early return and on exceptions.
        var restore = PreviewEquipment.poseRenderer(placement.model(), renderer);
        final boolean heldItems = piece == HELD;
        // The capturing flag stays set for exactly the span of the try block.
        PreviewEquipment.setCapturing(true);
        try {
            final var entityRenderState = (EntityRenderState) CosmeticArmorPreview.wearing(
                    player, heldItems ? 0 : piece,
                    () -> ((LivingEntityRenderer) renderer).createRenderState(player, 1.0F));
            // Hide every other armour piece.
            PlayerModelRenderer.blankPieces(entityRenderState, 0xf
                    & ~CosmeticArmorPreview.slotOf(piece));
            // The render state's pose is bound to the placement model, so layers draw the piece
            // where the avatar stands.
            PreviewEquipment.bindPose(entityRenderState, placement.model());
            final SubmitNodeCollector commandQueue = sink.collector();
            // The accessory path returns from inside the try block, so `finally` still clears the
            // flag and restores the renderer.
            if (CuriosPreview.isAccessory(piece)) {
                // An accessory is drawn alone, as Curios draws it.
                CuriosPreview.renderPiece(player, piece, renderer, poseStack, commandQueue, 0xF000F0);
                return sink.silhouette();
            }
            for (var layer : layers.zentaza$previewLayers()) {
                // Only the layers that draw the held items or the worn piece.
                if (!(heldItems ? PreviewEquipment.drawsHeldItems(layer)
                        : PreviewEquipment.drawsWornPiece(layer))) {
                    continue;
                }
                // Each selected layer submits into `commandQueue`, which draws straight into the
                // sink. Nothing is queued for later.
                PreviewEquipment.alongBody(layer, placement.model(), poseStack,
                        () -> ((RenderLayer) layer).submit(poseStack, commandQueue,
                                0xF000F0, entityRenderState, 0.0F, 0.0F));
            }
        } finally {
            PreviewEquipment.setCapturing(false);
            restore.run();
        }
        // Null when the layers submitted no quads.
        return sink.silhouette();
    }

    /** Collects the projected quads the layers draw, with the texture of each. */
    private static final class Sink {
        /**
         * Each quad is 20 floats: four vertices of (screen x, screen y, u, v, depth). `textures`
         * is parallel to it, one entry per quad.
         */
        private final List<float[]> quads = new ArrayList<>();
        private final List<BufferedImage> textures = new ArrayList<>();
        private final @Nullable Matrix4f projection;

        Sink(@Nullable Matrix4f projection) {
            this.projection = projection;
        }

        Vector3f onGui(float x, float y, float z) {
            return PreviewEquipment.toGui(projection, new Vector3f(x, y, z));
        }

        VertexConsumer opaque() {
            // Quads from this consumer are filled without an alpha test.
            return new Capture(this, OPAQUE);
        }

        VertexConsumer buffer(Object type) {
            // A null texture from `texture` makes the consumer drop every quad it receives, which
            // is how trims and glint are left out.
            return new Capture(this, texture(type));
        }

        /** A collector that draws submitted models, parts, quads and custom
         * geometry straight into capturing buffers. */
        SubmitNodeCollector collector() {
            final var self = new SubmitNodeCollector[1];
            self[0] = (SubmitNodeCollector) Proxy.newProxyInstance(
                    SubmitNodeCollector.class.getClassLoader(),
                    new Class<?>[] {SubmitNodeCollector.class},
                    (proxy, method, command) -> {
                        // `Object` methods are answered without touching the sink. With no
                        // parameters, an int return means `hashCode` (identity) and anything else
                        // means `toString`; with a parameter, it is `equals` by identity.
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getParameterCount()) {
                                case 0 -> method.getReturnType() == int.class
                                        ? System.identityHashCode(proxy) : "ZentaZaArmourOutline";
                                default -> proxy == command[0];
                            };
                        }
                        // Default interface methods run their own body on the proxy, so they end
                        // up in the abstract methods handled below.
                        if (method.isDefault()) {
                            return InvocationHandler.invokeDefault(proxy, method, command);
                        }
                        // Ordered sub-collectors are this same collector.
                        if (OrderedSubmitNodeCollector.class.isAssignableFrom(method.getReturnType())) {
                            return proxy;
                        }
                        // Every draw needs a pose. The render type may be absent, and `texture`
                        // then treats the geometry as opaque.
                        final var parameters = method.getParameterTypes();
                        final var pose = find(command, PoseStack.class);
                        final var buffered = findRenderType(command);
                        if (pose == null || parameters.length == 0) {
                            return null;
                        }
                        // Submissions are told apart by the first parameter type. A model is
                        // animated with its render state, the second argument, before being drawn.
                        if (Model.class.isAssignableFrom(parameters[0]) && command[0] != null) {
                            var model = (Model) command[0];
                            model.setupAnim(command[1]);
                            model.renderToBuffer(pose, buffer(buffered),
                                    0xF000F0, OverlayTexture.NO_OVERLAY, -1);
                        } else if (ModelPart.class.isAssignableFrom(parameters[0]) && command[0] != null) {
                            ((ModelPart) command[0]).render(pose, buffer(buffered),
                                    0xF000F0, OverlayTexture.NO_OVERLAY);
                        } else if (Arrays.asList(parameters).contains(int[].class)) {
                            // Baked quads, either as ItemQuads or as a plain list.
                            final List<?> quads = quadsOf(command);
                            // Nothing is drawn when no quad list is found among the arguments.
                            if (quads != null) {
                                var writer = buffer(buffered);
                                for (var quad : quads) {
                                    writer.putBakedQuad(pose.last(), (BakedQuad) quad, new QuadInstance());
                                }
                            }
                        } else {
                            // Any other submission is drawn only if it carries a custom geometry
                            // renderer. Otherwise it is ignored.
                            final var custom = find(command, SubmitNodeCollector.CustomGeometryRenderer.class);
                            if (custom != null) {
                                custom.render(pose.last(), buffer(buffered));
                            }
                        }
                        // Draw methods return null through the proxy, since their results are not
                        // needed.
                        return null;
                    });
            return self[0];
        }

        /**
         * The first `ItemQuads` or `List` argument wins, in argument order.
         */
        private static @Nullable List<?> quadsOf(Object[] command) {
            for (var arg : command) {
                if (arg instanceof ItemQuads quads) {
                    return quads.all();
                }
                if (arg instanceof List<?> list) {
                    return list;
                }
            }
            return null;
        }

        /**
         * Returns the first argument of the given type, or null when there is none or the argument
         * array is null.
         */
        private static <T> @Nullable T find(Object[] command, Class<T> kind) {
            if (command == null) {
                return null;
            }
            for (var arg : command) {
                if (kind.isInstance(arg)) {
                    return kind.cast(arg);
                }
            }
            return null;
        }

        /** The first RenderType among the arguments; its description names the texture. */
        private static @Nullable Object findRenderType(Object[] command) {
            if (command == null) {
                return null;
            }
            for (var arg : command) {
                if (arg instanceof RenderType) {
                    return arg;
                }
            }
            return null;
        }

        /**
         * At most 4096 quads are kept per capture; any beyond that are dropped silently.
         */
        void add(float[] quad, @Nullable BufferedImage texture) {
            if (quads.size() < 4096) {
                quads.add(quad);
                textures.add(texture);
            }
        }

        @Nullable PreviewArmorSilhouette silhouette() {
            if (quads.isEmpty()) {
                return null;
            }
            // The bounds are taken over all four vertices of every quad, whatever its texture.
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            for (var quad : quads) {
                for (int vertex = 0; vertex < 20; vertex += 5) {
                    minX = Math.min(minX, quad[vertex]);
                    maxX = Math.max(maxX, quad[vertex]);
                    minY = Math.min(minY, quad[vertex + 1]);
                    maxY = Math.max(maxY, quad[vertex + 1]);
                }
            }
            // A pixel of margin on each side keeps the outline ring inside the mask. For example,
            // x from 10.3 to 20.7 gives x0 9 and width 21 − 9 + 2 = 14.
            int x0 = (int) Math.floor(minX) - 1;
            int y0 = (int) Math.floor(minY) - 1;
            int width = (int) Math.ceil(maxX) - x0 + 2;
            int height = (int) Math.ceil(maxY) - y0 + 2;
            // This also rejects bounds made huge by stray projected vertices, returning null
            // instead of allocating a vast mask.
            if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) {
                return null;
            }
            var mask = new BitSet(width * height);
            var depth = new float[width * height];
            // Starting at -infinity lets the first filled depth win at every pixel.
            Arrays.fill(depth, Float.NEGATIVE_INFINITY);
            // Quads are filled in capture order, and the depth test makes the result independent
            // of that order.
            for (int index = 0; index < quads.size(); index++) {
                var quad = quads.get(index);
                // A quad is two triangles sharing its first and third vertices.
                fill(mask, depth, x0, y0, width, height, quad, 0, 5, 10, textures.get(index));
                fill(mask, depth, x0, y0, width, height, quad, 0, 10, 15, textures.get(index));
            }
            // Null when every quad was degenerate, transparent or outside the bounds.
            if (mask.isEmpty()) {
                return null;
            }
            return new PreviewArmorSilhouette(x0, y0, width, height, mask, depth,
                    ring(mask, x0, y0, width, height));
        }
    }

    private static void fill(
            BitSet mask, float[] depth, int x0, int y0, int width, int height,
            float[] quad, int a, int b, int c, @Nullable BufferedImage texture) {
        float ax = quad[a];
        float ay = quad[a + 1];
        float bx = quad[b];
        float by = quad[b + 1];
        float cx = quad[c];
        float cy = quad[c + 1];
        // Twice the signed triangle area. Dividing the edge terms by it below makes the weights
        // positive inside for either winding.
        float area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        if (Math.abs(area) < 1.0E-6F) {
            return;
        }
        // The triangle's pixel bounding box, clamped to the mask.
        int left = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))) - x0);
        int right = Math.min(width - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))) - x0);
        int top = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))) - y0);
        int bottom = Math.min(height - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))) - y0);
        for (int py = top; py <= bottom; py++) {
            // Pixels are sampled at their centres.
            float y = py + y0 + 0.5F;
            for (int px = left; px <= right; px++) {
                float x = px + x0 + 0.5F;
                // Barycentric weights of the pixel centre.
                float wa = ((bx - x) * (cy - y) - (by - y) * (cx - x)) / area;
                float wb = ((cx - x) * (ay - y) - (cy - y) * (ax - x)) / area;
                float wc = 1.0F - wa - wb;
                // Any negative weight means the centre lies outside the triangle. Centres exactly
                // on an edge are kept.
                if (wa < 0.0F || wb < 0.0F || wc < 0.0F) {
                    continue;
                }
                // Skip pixels whose texel is transparent.
                if (texture != OPAQUE && texture != null) {
                    float u = wa * quad[a + 2] + wb * quad[b + 2] + wc * quad[c + 2];
                    float v = wa * quad[a + 3] + wb * quad[b + 3] + wc * quad[c + 3];
                    // UVs are mapped onto texel indices and clamped to the image. For example, u
                    // 0.5 on a 64-wide texture gives texel 32, and u 1.0 clamps to 63.
                    int tx = Math.min(texture.getWidth() - 1, Math.max(0, (int) Math.floor(u * texture.getWidth())));
                    int ty = Math.min(texture.getHeight() - 1, Math.max(0, (int) Math.floor(v * texture.getHeight())));
                    if ((texture.getRGB(tx, ty) >>> 24) < MIN_ALPHA) {
                        continue;
                    }
                }
                // The pixel is marked even when its depth is not nearer, because coverage and
                // depth are tracked separately.
                mask.set(py * width + px);
                // Keep the nearest interpolated depth.
                float z = wa * quad[a + 4] + wb * quad[b + 4] + wc * quad[c + 4];
                if (z > depth[py * width + px]) {
                    depth[py * width + px] = z;
                }
            }
        }
    }

    private static boolean filled(BitSet mask, int width, int height, int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && mask.get(y * width + x);
    }

    /**
     * Returns flat screen-space x, y pairs, one for each ring pixel, in walk order.
     */
    private static int[] ring(BitSet mask, int x0, int y0, int width, int height) {
        // Empty pixels with a filled 4-neighbour.
        var frame = new BitSet(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!mask.get(y * width + x) && (filled(mask, width, height, x - 1, y)
                        || filled(mask, width, height, x + 1, y) || filled(mask, width, height, x, y - 1)
                        || filled(mask, width, height, x, y + 1))) {
                    frame.set(y * width + x);
                }
            }
        }
        // Ordered by walking from neighbour to neighbour, starting anew when a walk ends.
        var order = new int[frame.cardinality() * 2];
        int written = 0;
        // Pixels are cleared from this copy as they are visited, so each pixel is written exactly
        // once and the walk always ends.
        var left = (BitSet) frame.clone();
        // Straight steps are tried before diagonals, so the walk follows the edge and takes a
        // corner only when no straight neighbour is left.
        int[][] steps = {
            {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}
        };
        int start = left.nextSetBit(0);
        // Each new walk starts at the lowest remaining index, row-major, and continues until no
        // unvisited neighbour is left. Separate pieces of the outline become separate runs in
        // `order`.
        while (start >= 0) {
            int x = start % width;
            int y = start / width;
            while (true) {
                left.clear(y * width + x);
                order[written++] = x + x0;
                order[written++] = y + y0;
                boolean moved = false;
                for (int[] step : steps) {
                    int nx = x + step[0];
                    int ny = y + step[1];
                    if (nx >= 0 && ny >= 0 && nx < width && ny < height && left.get(ny * width + nx)) {
                        x = nx;
                        y = ny;
                        moved = true;
                        break;
                    }
                }
                if (!moved) {
                    break;
                }
            }
            start = left.nextSetBit(0);
        }
        return order;
    }

    /** The texture a render type draws with: {@code OPAQUE} where every texel
     * counts, null where the layer is skipped (trims, glint). */
    private static @Nullable BufferedImage texture(@Nullable Object renderType) {
        if (renderType == null) {
            return OPAQUE;
        }
        // The render type is identified only through its text description.
        String type = renderType.toString();
        // Trim overlays are excluded from the silhouette.
        if (type.contains("armor_trims")) {
            return null;
        }
        var matcher = TEXTURE.matcher(type);
        if (!matcher.find()) {
            // With no texture named, glint types are skipped and everything else counts as opaque.
            return type.contains("glint") ? null : OPAQUE;
        }
        if (matcher.group(2).contains("enchanted_glint") || matcher.group(2).contains("armor_trims")) {
            return null;
        }
        // Atlas textures are not read; their quads count as opaque.
        if (matcher.group(2).startsWith("textures/atlas/")) {
            return OPAQUE;
        }
        // The key is "namespace:path", which is also what `Identifier.tryParse` receives.
        String texture = matcher.group(1) + ":" + matcher.group(2);
        // The lock guards only the map. Loading happens outside it, so two threads may both read
        // the same texture, and the last to store it wins.
        synchronized (TEXTURES) {
            if (TEXTURES.containsKey(texture)) {
                return TEXTURES.get(texture);
            }
        }
        // Falls back to OPAQUE when the texture cannot be found or read.
        var image = OPAQUE;
        // Unparsable keys, missing resources, unreadable streams and a null from the reader all
        // leave OPAQUE. That result is cached too, so the texture is not retried until
        // `clearTextures`.
        Identifier id = Identifier.tryParse(texture);
        if (id != null) {
            var resource = Minecraft.getInstance().getResourceManager().getResource(id);
            if (resource.isPresent()) {
                try (var input = resource.get().open()) {
                    var read = SafeImageReader.readPng(input);
                    if (read != null) {
                        image = read;
                    }
                } catch (Exception ignored) {
                    image = OPAQUE;
                }
            }
        }
        synchronized (TEXTURES) {
            TEXTURES.put(texture, image);
            // The map is in access order, so the first key is the least recently used one.
            while (TEXTURES.size() > MAX_TEXTURES) {
                TEXTURES.remove(TEXTURES.keySet().iterator().next());
            }
        }
        return image;
    }

    /** Drops the cached textures. */
    public static void clearTextures() {
        // Afterwards, textures are reloaded from the resource manager on first use.
        synchronized (TEXTURES) {
            TEXTURES.clear();
        }
    }

    /** A vertex consumer that gathers projected positions and UVs into quads
     * and hands each finished quad to the sink, unless its texture is null. */
    private static final class Capture implements VertexConsumer {
        private final Sink sink;
        private final @Nullable BufferedImage texture;
        private final boolean skip;
        /**
         * Same 5-float-per-vertex layout as in `Sink`.
         */
        private float[] quad = new float[20];
        /**
         * -1 means no vertex has started yet, so a UV before any position is ignored.
         */
        private int vertex = -1;

        Capture(Sink sink, @Nullable BufferedImage texture) {
            this.sink = sink;
            this.texture = texture;
            this.skip = texture == null;
        }

        private void begin(float x, float y, float z) {
            // Normally a quad is sent on its fourth UV. A fifth position arriving with the count
            // still at 3 (skipped layers, or vertices without UVs) sends the previous quad here
            // instead and starts a new one.
            vertex++;
            if (vertex == 4) {
                if (!skip) {
                    sink.add(quad, texture);
                }
                // A fresh array is needed because the sink keeps a reference to the one just
                // handed over.
                quad = new float[20];
                vertex = 0;
            }
            var point = sink.onGui(x, y, z);
            quad[vertex * 5] = point.x;
            quad[vertex * 5 + 1] = point.y;
            quad[vertex * 5 + 4] = point.z;
        }

        private void texel(float u, float v) {
            if (vertex < 0) {
                return;
            }
            quad[vertex * 5 + 2] = u;
            quad[vertex * 5 + 3] = v;
            // The fourth corner's UV completes the quad.
            if (vertex == 3 && !skip) {
                sink.add(quad, texture);
                // The count returns to -1 so the next position becomes vertex 0.
                quad = new float[20];
                vertex = -1;
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            begin(x, y, z);
            return this;
        }

        /**
         * Colour, line width, light, overlay and normals do not affect coverage, so these setters
         * keep nothing.
         */
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            return this;
        }

        public VertexConsumer setLineWidth(float lineWidth) {
            return this;
        }

        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // Only the base UV is recorded, and it finishes the current vertex.
            texel(u, v);
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

}
