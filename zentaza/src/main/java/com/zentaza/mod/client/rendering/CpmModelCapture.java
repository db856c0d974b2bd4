/*
 * Turns a customplayermodels model into a ModelMesh. The model is bound to a private default
 * player model and submitted to a proxy collector that only records the draw calls. Those draws
 * are replayed afterwards into Recorder vertex consumers that feed a ModelMesh.Builder, and the
 * bound skin is then read back from its DynamicTexture and attached to the mesh. mesh() is the
 * entry point: it caches one Slot per model hash in an access-ordered map, paces attempts while
 * the model yields nothing, and backs off after a failure.
 */
package com.zentaza.mod.client.rendering;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zentaza.mod.client.compat.CpmModelPreview;
import com.zentaza.mod.common.util.ModelMesh;
import com.zentaza.mod.platform.MinecraftCompat;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Captures a customplayermodels model as a mesh by submitting it to a collector that only records.
 *
 * <p>Parts drawn with the model's own skin become textured quads; flat-colour and glowing parts become coloured or
 * unlit quads, and lines are dropped.
 */
@OnlyIn(Dist.CLIENT)
public final class CpmModelCapture {

    /** The most distinct models kept before the least recently used is dropped. */
    private static final int MAX_MESHES = 8;
    /** Captured textures are downsampled to at most this many pixels, so an oversized one cannot exhaust memory. */
    private static final int MAX_TEXTURE_PIXELS = 1 << 20;
    /**
     * Minimum gap between capture attempts for the same model while it still yields nothing: 150
     * ms.
     */
    private static final long ATTEMPT_INTERVAL_NANOS = 150_000_000L;
    /**
     * After a slot gives up, no new attempt is made until this long after its last attempt: 60 s.
     */
    private static final long RETRY_AFTER_GIVING_UP_NANOS = 60_000_000_000L;
    /**
     * How long a model that has finished loading may keep yielding no mesh, counted from the
     * round's first attempt, before its slot gives up: 8 s.
     */
    private static final long GIVE_UP_NANOS = 8_000_000_000L;

    /**
     * Per-hash capture state: the finished mesh once it is captured, or else the timing that paces
     * further attempts. A firstAttemptNanos of 0 means no attempt has been made in the current
     * round.
     */
    private static final class Slot {

        ModelMesh mesh;
        long firstAttemptNanos;
        long lastAttemptNanos;
        boolean gaveUp;
    }

    /**
     * The map is access-ordered because the third constructor argument is true. Each get or put
     * moves a hash to the end, so iteration starts at the least recently used one.
     */
    private static final Map<String, Slot> SLOTS = new LinkedHashMap<>(16, 0.75F, true);
    /** A default player model used only for capture. */
    private static PlayerModel captureModel;

    private CpmModelCapture() {
    }

    /**
     * The mesh of a customplayermodels model, or {@code null} if it could not be read. A failure is retried only after
     * a minute, so a model that cannot be read never costs a full capture per frame.
     */
    public static ModelMesh mesh(String hash, Path file) {
        if (hash == null || file == null || !CpmModelPreview.isAvailable()) {
            return null;
        }
        Slot slot = SLOTS.get(hash);
        if (slot == null) {
            slot = new Slot();
            SLOTS.put(hash, slot);
            // The map held at most MAX_MESHES before this put, so a single removal from the front
            // is enough. That removal never reaches the slot just added, which sits last in order.
            Iterator<String> eldest = SLOTS.keySet().iterator();
            while (SLOTS.size() > MAX_MESHES && eldest.hasNext()) {
                eldest.next();
                eldest.remove();
            }
        }
        // A captured mesh stays until its slot is evicted, forgotten or cleared. It is never
        // recaptured in the meantime.
        if (slot.mesh != null) {
            return slot.mesh;
        }
        long now = System.nanoTime();
        // Once the back-off has passed, the slot starts a fresh round. Clearing firstAttemptNanos
        // restarts the eight-second give-up window.
        if (slot.gaveUp) {
            if (now - slot.lastAttemptNanos < RETRY_AFTER_GIVING_UP_NANOS) {
                return null;
            }
            slot.gaveUp = false;
            slot.firstAttemptNanos = 0L;
        }
        // Pacing: after a round's first attempt, a call within 150 ms of the last attempt returns
        // null without capturing. For example, with attempts at 0 ms and 100 ms, the second
        // returns at once, while a call at 200 ms captures again.
        if (slot.firstAttemptNanos != 0L && now - slot.lastAttemptNanos < ATTEMPT_INTERVAL_NANOS) {
            return null;
        }
        if (slot.firstAttemptNanos == 0L) {
            slot.firstAttemptNanos = now;
        }
        slot.lastAttemptNanos = now;
        // capture returns null while the model has not bound or has produced no geometry yet.
        // Runtime exceptions and linkage errors are turned into a give-up instead of propagating.
        try {
            slot.mesh = capture(file);
        } catch (RuntimeException | LinkageError failure) {
            // Release whatever binding the failed capture may have left behind.
            CpmModelPreview.unbind();
            slot.gaveUp = true;
            ZentaZaInfo.LOGGER.debug("Unable to capture the CPM model {}", file.getFileName(), failure);
            return null;
        }
        // A null mesh only makes the slot give up once the model is no longer loading and more
        // than 8 s have passed since the round's first attempt. While it is still loading,
        // attempts continue every 150 ms.
        if (slot.mesh == null && !CpmModelPreview.isLoading(file) && now - slot.firstAttemptNanos > GIVE_UP_NANOS) {
            // The model is loaded, but it yields no mesh: stop trying for a while.
            slot.gaveUp = true;
        }
        return slot.mesh;
    }

    /**
     * Drops every cached mesh and all back-off state, so the next mesh() call for any hash
     * captures afresh.
     */
    public static void clear() {
        SLOTS.clear();
    }

    /**
     * Drops one hash's slot, so its next mesh() call captures again even if the slot had given up.
     */
    public static void forget(String hash) {
        SLOTS.remove(hash);
    }

    /**
     * Binds the model, records its submissions, unbinds, then replays the recorded draws and
     * builds the mesh with the bound texture's pixels. It returns null when binding yields no
     * texture or no quads are recorded. It throws when textured quads exist but the texture could
     * not be read.
     */
    private static ModelMesh capture(Path file) {
        ensureModel();
        ModelMesh.Builder builder = new ModelMesh.Builder();
        List<Recorder> recorders = new ArrayList<>();
        Identifier texture = CpmModelPreview.bind(file, captureModel, CpmModelPreview.Pose.STANDING,
                fallbackSkin());
        if (texture == null) {
            return null;
        }
        List<Runnable> draws = new ArrayList<>();
        try {
            // The collector records submissions that use exactly this RenderType object as
            // skin-textured quads.
            RenderType skinType = RenderTypes.entityTranslucent(texture);
            Model.Simple model = new Model.Simple(captureModel.root(), RenderTypes::entityTranslucent);
            // A fresh PoseStack starts at identity, so the recorded positions are in the model's
            // own space.
            CpmModelPreview.submit(collector(builder, recorders, draws, skinType, texture), model, new PoseStack(),
                    skinType, 15728880, OverlayTexture.NO_OVERLAY);
        } finally {
            CpmModelPreview.unbind();
        }
        // The collector only records the draws; they run here, after the model has been unbound.
        for (Runnable draw : draws) {
            draw.run();
        }
        // finish closes the last vertex each recorder left open. Without it, the fourth vertex of
        // a recorder's final quad would never be counted and that quad would be lost.
        for (Recorder recorder : recorders) {
            recorder.finish();
        }
        if (builder.quadCount() == 0) {
            return null; // The model is there, but it never submitted geometry: nothing to preview.
        }
        // Single-element arrays serve as out-parameters. If readTexture returns early, pixels[0]
        // stays null and both sizes stay 0.
        int[][] pixels = new int[1][];
        int[] size = new int[2];
        readTexture(texture, pixels, size);
        ModelMesh mesh = builder.build(pixels[0], size[0], size[1]);
        // A mesh built with no texture width cannot show its skin-textured quads, so this is
        // thrown as a failure, which mesh() turns into a one-minute back-off. Meshes made only of
        // coloured quads are kept even without a texture.
        if (mesh.textureWidth() == 0 && hasTexturedQuads(mesh)) {
            throw new IllegalStateException("the model's texture cannot be read");
        }
        return mesh;
    }

    /**
     * Scans the quads in order and returns true at the first one that uses either textured
     * shading.
     */
    private static boolean hasTexturedQuads(ModelMesh mesh) {
        for (int quad = 0; quad < mesh.quadCount(); quad++) {
            ModelMesh.Shading shading = mesh.shading(quad);
            if (shading == ModelMesh.Shading.TEXTURED || shading == ModelMesh.Shading.TEXTURED_UNLIT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passed to bind as the fallback skin.
     */
    private static Identifier fallbackSkin() {
        return Identifier.fromNamespaceAndPath("minecraft",
                "textures/entity/player/wide/steve.png");
    }

    /**
     * Builds the capture model once, from the vanilla player mesh baked at 64 by 64 texels, and
     * reuses it for every capture. setYoung(false) keeps it from being posed as a young model.
     */
    private static void ensureModel() {
        if (captureModel != null) {
            return;
        }
        ModelPart root = LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64)
                .bakeRoot();
        captureModel = new PlayerModel(root, false);
        MinecraftCompat.INSTANCE.setYoung(captureModel, false);
    }

    /**
     * Picks the shading for a non-skin RenderType from its lower-cased string form. A name
     * containing "eyes" and the skin identifier yields TEXTURED_UNLIT, while one containing
     * neither yields COLOR. Line render types get a recorder with no builder, so their vertices
     * are consumed and discarded.
     */
    private static VertexConsumer recorder(ModelMesh.Builder builder, List<Recorder> recorders, Object renderType,
            Identifier skin) {
        String name = String.valueOf(renderType).toLowerCase(Locale.ROOT);
        Recorder recorder;
        if (name.contains("lines")) {
            recorder = new Recorder(null, ModelMesh.Shading.COLOR);
        } else {
            boolean glowing = name.contains("eyes") || name.contains("glow");
            boolean skinTextured = skin != null && name.contains(skin.toString().toLowerCase(Locale.ROOT));
            ModelMesh.Shading shading = skinTextured
                    ? (glowing ? ModelMesh.Shading.TEXTURED_UNLIT : ModelMesh.Shading.TEXTURED)
                    : (glowing ? ModelMesh.Shading.COLOR_UNLIT : ModelMesh.Shading.COLOR);
            recorder = new Recorder(builder, shading);
        }
        recorders.add(recorder);
        return recorder;
    }

    /**
     * The fake collector: it sends nothing to the GPU, it only records. Submissions of a model or a model part are
     * kept as draws with a copy of the submitted pose, to be run into recorders later; everything else is ignored.
     */
    private static OrderedSubmitNodeCollector collector(ModelMesh.Builder builder, List<Recorder> recorders,
            List<Runnable> draws, RenderType skinType, Identifier skin) {
        // Only SubmitNodeCollector is implemented. The handler treats each call by its declaring
        // class, return type and argument types rather than by method name.
        return (OrderedSubmitNodeCollector) Proxy.newProxyInstance(SubmitNodeCollector.class.getClassLoader(),
                new Class<?>[]{SubmitNodeCollector.class}, (proxy, method, args) -> {
                    // Object methods: toString and hashCode take no arguments, and equals takes
                    // one and compares identity with the proxy.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getParameterCount()) {
                            case 0 -> method.getReturnType() == int.class ? System.identityHashCode(proxy)
                                    : "ZentaZaCpmCapture";
                            default -> proxy == args[0];
                        };
                    }
                    // Default interface methods run their own body against this proxy.
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    // Methods that return a collector hand back the proxy itself, so submissions
                    // made through the result are recorded too.
                    if (OrderedSubmitNodeCollector.class.isAssignableFrom(method.getReturnType())) {
                        return proxy;
                    }
                    Class<?>[] types = method.getParameterTypes();
                    // Calls with no arguments or a null first argument record nothing.
                    if (args == null || types.length == 0 || args[0] == null) {
                        return null;
                    }
                    PoseStack poseStack = null;
                    Object renderType = null;
                    // The pose stack and the render type are found by type anywhere in the
                    // argument list; if several match, the last one wins.
                    for (Object arg : args) {
                        if (arg instanceof PoseStack found) {
                            poseStack = found;
                        } else if (arg instanceof RenderType) {
                            renderType = arg;
                        }
                    }
                    if (poseStack == null) {
                        return null; // Nothing to place the geometry with.
                    }
                    VertexConsumer consumer;
                    // A missing render type, or the same skinType instance that capture passed to
                    // submit, means the part is drawn with the model's own skin.
                    if (renderType == null || renderType == skinType) {
                        Recorder body = new Recorder(builder, ModelMesh.Shading.TEXTURED);
                        recorders.add(body);
                        consumer = body;
                    } else {
                        consumer = recorder(builder, recorders, renderType, skin);
                    }
                    // The deferred draw must use the pose as it was at submission. The top pose
                    // and normal matrices are therefore copied into a new stack now, rather than
                    // keeping the caller's stack.
                    PoseStack placed = new PoseStack();
                    placed.last().pose().set(poseStack.last().pose());
                    placed.last().normal().set(poseStack.last().normal());
                    Object first = args[0];
                    Object state = args.length > 1 ? args[1] : null;
                    // Only Model and ModelPart submissions become draws. For a Model, the second
                    // argument, if any, is passed to setupAnim as its state before rendering.
                    if (Model.class.isAssignableFrom(types[0])) {
                        draws.add(() -> {
                            Model model = (Model) first;
                            model.setupAnim(state);
                            model.renderToBuffer(placed, consumer, 15728880,
                                    OverlayTexture.NO_OVERLAY, -1);
                        });
                    } else if (ModelPart.class.isAssignableFrom(types[0])) {
                        draws.add(() -> ((ModelPart) first).render(placed, consumer, 15728880,
                                OverlayTexture.NO_OVERLAY));
                    }
                    return null;
                });
    }

    /**
     * Writes the texture's pixels as ARGB into pixels[0] and its width and height into size. Only
     * a DynamicTexture with a non-empty image is read; otherwise the outputs are left untouched.
     */
    private static void readTexture(Identifier texture, int[][] pixels, int[] size) {
        if (!(Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic)) {
            return;
        }
        NativeImage image = dynamic.getPixels();
        if (image == null || image.getWidth() < 1 || image.getHeight() < 1) {
            return;
        }
        // Finds the smallest whole step whose sampled grid fits MAX_TEXTURE_PIXELS. For a 2048 by
        // 2048 image (4,194,304 pixels), step 2 gives 1024 by 1024 = 1,048,576, which is not over
        // the limit, so every second pixel in each direction is taken.
        int step = 1;
        while ((long) (image.getWidth() / step) * (image.getHeight() / step) > MAX_TEXTURE_PIXELS) {
            step++;
        }
        int width = Math.max(1, image.getWidth() / step);
        int height = Math.max(1, image.getHeight() / step);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // NativeImage pixels are ABGR; swap red and blue for ARGB.
                int abgr = MinecraftCompat.INSTANCE.getPixel(image, x * step, y * step);
                // Example: 0xFF112233 keeps 0xFF002200, moves 0x33 up to 0x330000 and moves 0x11
                // down to the low byte, giving 0xFF332211.
                argb[y * width + x] = (abgr & 0xFF00FF00) | ((abgr & 0x000000FF) << 16) | ((abgr >> 16) & 0xFF);
            }
        }
        pixels[0] = argb;
        size[0] = width;
        size[1] = height;
    }

    /**
     * Captures one material's vertices. Quads are emitted as four consecutive vertices of five floats each (x, y, z, u,
     * v) and colours as packed ARGB, both indexed by the vertex's position within its quad.
     */
    private static final class Recorder implements VertexConsumer {

        private final ModelMesh.Builder builder;
        private final ModelMesh.Shading shading;
        /**
         * Holds four vertices of x, y, z, u and v, written at offset vertex * 5.
         */
        private final float[] quad = new float[4 * 5];
        private final int[] colors = new int[4];
        /**
         * Index of the vertex being written, from 0 to 3; it returns to 0 whenever a quad
         * completes.
         */
        private int vertex;
        /**
         * True from addVertex until the next addVertex or finish. The attribute setters only write
         * while a vertex is open.
         */
        private boolean open;

        Recorder(ModelMesh.Builder builder, ModelMesh.Shading shading) {
            this.builder = builder;
            this.shading = shading;
        }

        /**
         * Resets the new vertex's uv to 0 and its colour to opaque white. A vertex that is given
         * no uv or colour therefore gets these defaults instead of values left from the previous
         * quad.
         */
        private void begin(float x, float y, float z) {
            close(); // Starting a vertex closes the previous one.
            open = true;
            quad[vertex * 5] = x;
            quad[vertex * 5 + 1] = y;
            quad[vertex * 5 + 2] = z;
            quad[vertex * 5 + 3] = 0.0F;
            quad[vertex * 5 + 4] = 0.0F;
            colors[vertex] = 0xFFFFFFFF;
        }

        /**
         * Counts the open vertex. On the fourth, it sends the quad to the builder in vertex order
         * and starts the next quad at 0. With no builder the quad is dropped.
         */
        private void close() {
            if (!open) {
                return;
            }
            open = false;
            vertex++;
            if (vertex < 4) {
                return;
            }
            vertex = 0;
            if (builder == null) {
                return;
            }
            for (int i = 0; i < 4; i++) {
                builder.vertex(quad[i * 5], quad[i * 5 + 1], quad[i * 5 + 2], quad[i * 5 + 3], quad[i * 5 + 4],
                        colors[i], shading);
            }
        }

        void finish() {
            close();
        }

        /**
         * Packs 0 to 255 channels into ARGB; for example, r 255, g 128, b 0, a 255 gives
         * 0xFFFF8000.
         */
        private void tint(int r, int g, int b, int a) {
            if (open) {
                colors[vertex] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
            }
        }

        private void texel(float u, float v) {
            if (open) {
                quad[vertex * 5 + 3] = u;
                quad[vertex * 5 + 4] = v;
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            begin(x, y, z);
            return this;
        }

        public VertexConsumer setColor(int r, int g, int b, int a) {
            tint(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            if (open) {
                colors[vertex] = color;
            }
            return this;
        }

        /**
         * The mesh keeps no line width, extra texture coordinates or normals, so these setters
         * accept their values and ignore them.
         */
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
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
