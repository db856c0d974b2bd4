package com.zentaza.mod.client.compat;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.concurrent.ClientIoExecutor;
import com.zentaza.mod.common.util.BoundedFileReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a CPM model file into the character previews outside a world.
 *
 * <p>CPM reads and draws the file itself. Every CPM class and member is reached by name through
 * reflection. There are two ways: CPM's API player renderer aimed at any model, or, when the API offers
 * no such renderer, CPM's own render manager bound by hand.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class CpmModelPreview {

    private static final Logger LOG = LoggerFactory.getLogger("ZentaZa-CPM");

    /**
     * 32 MiB, that is 33,554,432 bytes.
     */
    private static final int MAX_MODEL_FILE_BYTES = 32 * 1024 * 1024;
    /** Most model files kept loaded at once. */
    private static final int MAX_MODELS = 16;
    private static final long API_RETRY_NANOS = 1_000_000_000L;
    private static final int MAX_API_ATTEMPTS = 30;
    private static final long FAILED_MODEL_RETRY_NANOS = 10_000_000_000L;
    /**
     * How long a model may be waited on before a preview stops treating it as loading.
     */
    private static final long LOADING_GRACE_NANOS = 5_000_000_000L;
    /**
     * How recently a preview must have asked for the model for the current wait to go on; after a longer
     * gap the wait starts anew.
     */
    private static final long ASKED_AGAIN_NANOS = 1_000_000_000L;
    private static final String API_HOLDER = "api";

    /**
     * The pose a preview draws the model in.
     */
    public record Pose(boolean walking, boolean sitting) {
        public static final Pose STANDING = new Pose(false, false);
    }

    /** What is bound to CPM for the model currently being rendered. */
    private enum Bound { NOTHING, THROUGH_API, DIRECTLY }

    /**
     * The CPM classes, members and objects this class uses, gathered once.
     */
    private static final class Handles {
        Object clientApi;
        Object clientAccess;
        Object playerMode;

        Class<?> localModelType;
        Method loadModel;
        Method getPlayerIdObject;
        Method localStartRender;
        Method localUniqueKey;
        Method localGameProfile;
        /** CPM's wrapper around a submit node collector. */
        Constructor<?> collector;
        /** Null on builds whose API offers no renderer for other mods' models. */
        Object renderer;
        Object rendererState;
        Method setLocalModel;
        Method setRenderModel;
        Method getDefaultTexture;
        Method preRender;
        Method postRender;
        Direct direct;
        boolean directUnavailable;
        Throwable directFailure;

        Field moveAmountZ;
        Field riding;
        Field inGui;
    }

    /** The second way: CPM's own render manager, bound by hand. */
    private static final class Direct {
        Object renderManager;
        Object loader;
        Object animationEngine;
        Object state;
        Object skinSheet;

        Method loadPlayer;
        Method getModelDefinition;
        Method bindModel;
        Method bindSkin;
        Method flushBatch;
        Method unbindModel;
        Method prepareAnimations;
        Method textureOf;

        Constructor<?> texture;
        Field persistentState;
        Field animationMode;
        Field encodedState;
        Field itemTransforms;
        Field previousPose;
    }

    private static final class Entry {
        final long size;
        final long modified;
        volatile Object localModel;
        volatile boolean failed;
        volatile long failedAtNanos;
        /** When the current wait on the model began. Zero while there is no wait. */
        volatile long awaitedSinceNanos;
        /** When a preview last asked for the model. */
        volatile long lastAskedNanos;
        volatile boolean direct;

        Entry(long size, long modified) {
            this.size = size;
            this.modified = modified;
        }
    }

    /**
     * Access-ordered: every get, including the one in entry(), moves a file to the end, so
     * iteration starts at the file asked for least recently. Every access is synchronized on this
     * map.
     */
    private static final Map<Path, Entry> ENTRIES = new LinkedHashMap<>(16, 0.75f, true);
    private static final AtomicBoolean unavailableLogged = new AtomicBoolean();
    private static final AtomicBoolean bindFailedLogged = new AtomicBoolean();

    private static volatile Handles handles;
    private static volatile boolean unavailable;
    /**
     * apiAttempts and nextApiAttemptNanos are touched only under the class lock.
     */
    private static long nextApiAttemptNanos;
    private static int apiAttempts;
    /**
     * bound and boundModel are plain fields used without a lock, so bind, submit and unbind must
     * all run on one thread.
     */
    private static Bound bound = Bound.NOTHING;
    /** The model the current binding is bound to. */
    private static Object boundModel;

    private CpmModelPreview() {
    }

    public static boolean isAvailable() {
        // This may try to resolve CPM, at most once a second, until it succeeds or gives up.
        return handles() != null;
    }

    /**
     * Loads the file and aims CPM at {@code model}, so a submission made while it stays bound is drawn
     * by CPM. On the direct way it also makes CPM bind its texture to {@code skin}.
     *
     * @return the texture the model is drawn with, or {@code null} when this model draws nothing: the
     *         file is not loaded yet, or CPM could not draw it here.
     */
    public static Identifier bind(final Path file, final Model model, final Pose pose, final Identifier skin) {
        final Handles h = handles();
        // Only one model is bound at a time. A second bind before unbind draws nothing.
        if (h == null || file == null || model == null || bound != Bound.NOTHING) {
            return null;
        }
        final Object localModel = localModel(h, file);
        // Looked up after localModel, because the entry may have been replaced or evicted in
        // between.
        final Entry entry = entry(file);
        if (localModel == null || entry == null) {
            return null;
        }
        final Pose drawn = pose != null ? pose : Pose.STANDING;

        Object texture = null;
        if (h.renderer != null && !entry.direct) {
            try {
                texture = bindThroughApi(h, localModel, model, null, drawn);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                // The API call may have set bound before it threw. Without this release the next
                // bind would be refused, because only one model can be bound at a time.
                unbind();
                if (direct(h) != null) {
                    // The switch is kept on the entry, so this file goes straight to the direct
                    // way from now on. The block below runs in this same call. A changed file gets
                    // a new entry and tries the API way again.
                    entry.direct = true;
                } else {
                    // The entry stays failed, and so draws nothing, until localModel re-reads the
                    // file after FAILED_MODEL_RETRY_NANOS.
                    fail(file, cause(error));
                    return null;
                }
            }
        }
        if (h.renderer == null || entry.direct) {
            final Direct d = direct(h);
            if (d == null) {
                return null;
            }
            try {
                texture = bindDirectly(h, d, localModel, model, null, drawn, skin);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                unbind();
                fail(file, cause(error));
                return null;
            }
        }
        // Anything other than an Identifier, null included, counts as nothing drawn.
        if (texture instanceof Identifier location) {
            // Each draw restarts the grace period, so isLoading stays true while the model keeps
            // being drawn.
            awaited(entry, true);
            return location;
        }
        // No texture came back: nothing is drawn this time, and the wait on the model goes on.
        awaited(entry, false);
        // Releases a renderer the API way left bound. It does nothing when the direct way returned
        // before binding.
        unbind();
        return null;
    }

    /** The API way: CPM's own player renderer, aimed at the given model. */
    private static Object bindThroughApi(final Handles h, final Object localModel, final Object model,
            final Object poseStack, final Pose pose) throws ReflectiveOperationException {
        h.setLocalModel.invoke(h.renderer, localModel);
        h.setRenderModel.invoke(h.renderer, model);
        applyPose(h, h.rendererState, pose);
        // Set before preRender, so unbind releases the renderer through postRender even when
        // preRender or getDefaultTexture throws. A failure in the calls above leaves nothing
        // bound.
        bound = Bound.THROUGH_API;
        boundModel = model;
        h.preRender.invoke(h.renderer, poseStack, h.playerMode);
        return h.getDefaultTexture.invoke(h.renderer);
    }

    /**
     * The direct way: CPM's render manager, bound by hand for one model, with CPM's texture made from
     * {@code skin}.
     */
    private static Object bindDirectly(final Handles h, final Direct d, final Object localModel, final Object model,
            final Object poseStack, final Pose pose, final Object skin)
            throws ReflectiveOperationException {
        h.localStartRender.invoke(localModel);
        final Object profile = h.localGameProfile.invoke(localModel);
        final Object player = d.loadPlayer.invoke(d.loader, profile, h.localUniqueKey.invoke(localModel));
        final Object definition = player != null ? d.getModelDefinition.invoke(player) : null;
        if (definition == null) {
            return null;
        }
        // d.state is one object shared by every model drawn this way, so the mode and encoded
        // state are reset on each bind.
        d.animationMode.set(d.state, h.playerMode);
        if (d.encodedState != null) {
            d.encodedState.setInt(d.state, 0);
        }
        applyPose(h, d.state, pose);

        final Object persistent = d.persistentState.get(player);
        if (d.previousPose != null && persistent != null) {
            // Forget the pose kept from the last draw.
            d.previousPose.set(persistent, null);
        }
        if (d.itemTransforms != null) {
            // A preview holds no items, so the definition keeps no item transforms.
            final Object transforms = d.itemTransforms.get(definition);
            if (transforms instanceof Map<?, ?> map) {
                map.clear();
            } else if (transforms instanceof Collection<?> collection) {
                collection.clear();
            }
        }
        // Set before bindModel for the same reason: if bindModel, prepareAnimations or bindSkin
        // throws, unbind still flushes and unbinds the model.
        bound = Bound.DIRECTLY;
        boundModel = model;

        // API_HOLDER must match the flushBatch call in unbind.
        d.bindModel.invoke(d.renderManager, model, API_HOLDER, poseStack, definition, player, d.state);
        d.prepareAnimations.invoke(d.animationEngine, persistent, d.state, definition);

        // A new CPM texture is made from the skin on every bind.
        final Object texture = d.texture.newInstance(skin);
        d.bindSkin.invoke(d.renderManager, model, texture, d.skinSheet);
        return d.textureOf.invoke(texture);
    }

    /**
     * Submits the bound model with the given render type through CPM's collector, so CPM draws it.
     *
     * @return whether the model was submitted through CPM.
     */
    public static boolean submit(final OrderedSubmitNodeCollector source,
            final Model<? super Unit> model, final PoseStack poseStack, final RenderType renderType,
            final int light, final int overlay) {
        final Handles h = handles;
        if (bound == Bound.NOTHING || h == null || h.collector == null) {
            return false;
        }
        try {
            // A new CPM wrapper is made around the caller's collector on every submit.
            final OrderedSubmitNodeCollector wrapped =
                    (OrderedSubmitNodeCollector) h.collector.newInstance(source);
            wrapped.submitModel(model, Unit.INSTANCE, poseStack, renderType, light, overlay, -1, null, 0);
            return true;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
            // This flag is shared with fail(), so only the first of these problems is ever logged.
            if (bindFailedLogged.compareAndSet(false, true)) {
                LOG.warn("CPM could not submit a preview model; the preview keeps its ordinary look", error);
            }
            return false;
        }
    }

    public static void unbind() {
        // The binding is cleared before CPM is called, so a throw below still leaves nothing
        // bound. A second call does nothing.
        final Bound how = bound;
        final Object model = boundModel;
        bound = Bound.NOTHING;
        boundModel = null;
        final Handles h = handles;
        if (how == Bound.NOTHING || h == null) {
            return;
        }
        try {
            if (how == Bound.THROUGH_API) {
                h.postRender.invoke(h.renderer);
            } else {
                final Direct d = h.direct;
                d.flushBatch.invoke(d.renderManager, model, API_HOLDER);
                d.unbindModel.invoke(d.renderManager, model);
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
            // A model that cannot be released must not be bound again: stop using CPM in previews.
            unavailable = true;
            handles = null;
            LOG.warn("CPM could not release a preview model; CPM models are no longer drawn in previews",
                    cause(error));
        }
    }

    public static boolean isBound() {
        return bound != Bound.NOTHING;
    }

    /**
     * Whether the file's model is still being waited on: not failed, and either never waited on yet or
     * waited on for less than {@link #LOADING_GRACE_NANOS}. Starts reading the file if needed.
     */
    public static boolean isLoading(final Path file) {
        final Handles h = handles();
        if (file == null || h == null) {
            return false;
        }
        // Called only to start or refresh the read. The model itself is not needed here.
        localModel(h, file);
        final Entry entry = entry(file);
        // A long-failed file was just re-read by the call above, so its new entry counts as
        // loading again.
        if (entry == null || entry.failed) {
            return false;
        }
        final long since = entry.awaitedSinceNanos;
        // A zero start means the model has never been awaited, which counts as loading.
        return since == 0L || System.nanoTime() - since < LOADING_GRACE_NANOS;
    }

    /** Forgets the cached models. */
    public static void clear() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    private static Entry entry(final Path file) {
        synchronized (ENTRIES) {
            return ENTRIES.get(file);
        }
    }

    /** Records how long the model has been waited on, for {@link #isLoading}. */
    private static void awaited(final Entry entry, final boolean drawn) {
        final long now = System.nanoTime();
        // A wait that stopped being asked for starts over from the present rather than inheriting
        // the old one.
        if (drawn || entry.awaitedSinceNanos == 0L || now - entry.lastAskedNanos > ASKED_AGAIN_NANOS) {
            entry.awaitedSinceNanos = now;
        }
        entry.lastAskedNanos = now;
    }

    /** Writes the pose onto CPM's animation state, where the fields exist. */
    private static void applyPose(final Handles h, final Object state, final Pose pose)
            throws IllegalAccessException {
        if (state == null) {
            return;
        }
        if (h.moveAmountZ != null) {
            h.moveAmountZ.setFloat(state, pose.walking() ? 0.5f : 0.0f);
        }
        if (h.riding != null) {
            h.riding.setBoolean(state, pose.sitting());
        }
        if (h.inGui != null) {
            // Always set: every draw here is a preview.
            h.inGui.setBoolean(state, true);
        }
    }

    /**
     * Unwraps reflection's wrapper so the log shows CPM's own exception.
     */
    private static Throwable cause(final Throwable error) {
        return error instanceof InvocationTargetException && error.getCause() != null
                ? error.getCause() : error;
    }

    private static void fail(final Path file, final Throwable cause) {
        final Entry entry = entry(file);
        if (entry != null) {
            entry.failed = true;
            entry.failedAtNanos = System.nanoTime();
        }
        if (bindFailedLogged.compareAndSet(false, true)) {
            LOG.warn("CPM could not draw the model {} in a preview; the preview keeps its ordinary look",
                    file.getFileName(), cause);
        }
    }

    /**
     * Returns CPM's model for the file, or {@code null} while it is not loaded or has failed.
     *
     * <p>A new, changed (size or timestamp) or long-failed file is read again in the background. The
     * read is bounded in bytes, and CPM is given an in-memory copy of it.</p>
     */
    private static Object localModel(final Handles h, final Path file) {
        final long size;
        final long modified;
        try {
            final BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            // Directories and other non-regular files get no entry. A missing or unreadable file
            // returns null at the catch below.
            if (!attributes.isRegularFile()) {
                return null;
            }
            size = attributes.size();
            modified = attributes.lastModifiedTime().toMillis();
        } catch (final IOException | RuntimeException error) {
            return null;
        }
        Entry entry;
        synchronized (ENTRIES) {
            entry = ENTRIES.get(file);
            // Changes are detected by size and modification time in milliseconds only.
            final boolean stale = entry != null && (entry.size != size || entry.modified != modified);
            final boolean retry = entry != null && entry.failed
                    && System.nanoTime() - entry.failedAtNanos > FAILED_MODEL_RETRY_NANOS;
            if (entry == null || stale || retry) {
                entry = new Entry(size, modified);
                ENTRIES.put(file, entry);
                // The entry just put is last, so trimming from the eldest end never removes it.
                // With 17 files, the one asked for least recently is dropped. A load still running
                // for it writes into an entry nothing reads any more.
                final Iterator<Path> eldest = ENTRIES.keySet().iterator();
                while (ENTRIES.size() > MAX_MODELS && eldest.hasNext()) {
                    eldest.next();
                    eldest.remove();
                }
                final Entry loading = entry;
                // The read runs on the I/O executor. Entry's volatile fields carry the result back
                // to the rendering thread, which sees null until the load finishes.
                ClientIoExecutor.runAsync(() -> load(h, file, loading));
            }
        }
        // failed is checked first, so a model from a failed entry is never handed out.
        return entry.failed ? null : entry.localModel;
    }

    private static void load(final Handles h, final Path file, final Entry entry) {
        try {
            final byte[] bytes = BoundedFileReader.readBytes(file, MAX_MODEL_FILE_BYTES);
            final Object parsed;
            try (final InputStream input = new ByteArrayInputStream(bytes)) {
                // CPM reads only the in-memory copy, capped at MAX_MODEL_FILE_BYTES, never the
                // file. The file name is given as the model's name.
                parsed = h.loadModel.invoke(h.clientApi, file.getFileName().toString(), input);
            }
            // A null parse counts as a failure, so it is retried after FAILED_MODEL_RETRY_NANOS.
            if (parsed == null) {
                throw new IOException("CPM parsed no model");
            }
            entry.localModel = asLocalAccountModel(h, parsed);
        } catch (final ReflectiveOperationException | IOException | RuntimeException | LinkageError error) {
            entry.failed = true;
            entry.failedAtNanos = System.nanoTime();
            LOG.warn("CPM could not read the model file {} for a preview", file.getFileName(), cause(error));
        }
    }

    /**
     * Wraps CPM's local model so that its game profile is the one CPM's client access reports, falling
     * back to the model's own; the render calls are delegated.
     */
    private static Object asLocalAccountModel(final Handles h, final Object parsed) {
        // Any method not named below, toString among them, returns the fixed string.
        return Proxy.newProxyInstance(h.localModelType.getClassLoader(),
                new Class<?>[] { h.localModelType }, (proxy, method, arguments) -> switch (method.getName()) {
                    case "getGameProfile" -> {
                        try {
                            final Object playerId = h.getPlayerIdObject.invoke(h.clientAccess);
                            if (playerId != null) {
                                yield playerId;
                            }
                        } catch (final ReflectiveOperationException | RuntimeException ignored) {
                            // Falls through to the delegate below.
                        }
                        yield h.localGameProfile.invoke(parsed);
                    }
                    case "startRender" -> h.localStartRender.invoke(parsed);
                    case "getUniqueKey" -> h.localUniqueKey.invoke(parsed);
                    // Identity hash and equality, so that the proxy equals only itself.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == arguments[0];
                    default -> "ZentaZaCpmModel";
                });
    }

    private static Handles handles() {
        Handles resolved = handles;
        // unavailable is final once set: no later call tries again.
        if (resolved != null || unavailable) {
            return resolved;
        }
        if (!CPMCompatIntegration.isAvailable()) {
            unavailable = true;
            return null;
        }
        synchronized (CpmModelPreview.class) {
            resolved = handles;
            if (resolved != null || unavailable) {
                return resolved;
            }
            // Asked on every preview frame: try at most once per API_RETRY_NANOS.
            final long now = System.nanoTime();
            // No wait before the first attempt. After that, at most one attempt per second. The
            // times are compared by difference so that a wrap of nanoTime does no harm.
            if (apiAttempts > 0 && now - nextApiAttemptNanos < 0L) {
                return null;
            }
            apiAttempts++;
            nextApiAttemptNanos = now + API_RETRY_NANOS;
            try {
                resolved = resolve();
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
                giveUp("CPM offers no way to draw its models on other mods' models here", cause(error));
                return null;
            }
            // A null result means CPM's client is not up yet. After 30 attempts at least a second
            // apart, about 30 s in all, the wait stops. A reflection failure gives up at once, in
            // the catch above.
            if (resolved == null && apiAttempts >= MAX_API_ATTEMPTS) {
                giveUp("CPM's client API did not start", null);
            }
            handles = resolved;
            return resolved;
        }
    }

    private static void giveUp(final String reason, final Throwable error) {
        unavailable = true;
        if (unavailableLogged.compareAndSet(false, true)) {
            LOG.warn("{}; CPM models keep their icon in previews outside a world", reason, error);
        }
    }

    private static Handles resolve() throws ReflectiveOperationException {
        final Class<?> commonAccessType = Class.forName("com.tom.cpm.shared.MinecraftCommonAccess");
        final Object commonAccess = commonAccessType.getMethod("get").invoke(null);
        if (commonAccess == null) {
            return null;
        }
        final Object apiManager = commonAccessType.getMethod("getApi").invoke(commonAccess);
        if (apiManager == null) {
            return null;
        }
        final Handles h = new Handles();
        h.clientApi = apiManager.getClass().getMethod("clientApi").invoke(apiManager);
        final Class<?> clientAccessType = Class.forName("com.tom.cpm.shared.MinecraftClientAccess");
        h.clientAccess = clientAccessType.getMethod("get").invoke(null);
        if (h.clientApi == null || h.clientAccess == null) {
            return null;
        }
        h.getPlayerIdObject = clientAccessType.getMethod("getPlayerIDObject");

        final Class<?> apiType = Class.forName("com.tom.cpm.api.IClientAPI");
        h.localModelType = Class.forName("com.tom.cpm.api.IClientAPI$LocalModel");
        h.loadModel = apiType.getMethod("loadModel", String.class, InputStream.class);
        h.localStartRender = h.localModelType.getMethod("startRender");
        h.localUniqueKey = h.localModelType.getMethod("getUniqueKey");
        h.localGameProfile = h.localModelType.getMethod("getGameProfile");

        final Class<?> modeType =
                Class.forName("com.tom.cpm.shared.animation.AnimationEngine$AnimationMode");
        h.playerMode = enumConstant(modeType, "PLAYER");
        h.collector = Class.forName("com.tom.cpm.client.CPMOrderedSubmitNodeCollector")
                .getConstructor(OrderedSubmitNodeCollector.class);

        // Optional: without these fields the pose is not applied.
        final Class<?> stateType = Class.forName("com.tom.cpm.shared.animation.AnimationState");
        h.moveAmountZ = optionalField(stateType, "moveAmountZ", float.class);
        h.riding = optionalField(stateType, "riding", boolean.class);
        h.inGui = optionalField(stateType, "inGui", boolean.class);

        @SuppressWarnings({ "unchecked", "rawtypes" })
        final Class<Model> modelRaw = Model.class;
        final Class<?> textureType = Identifier.class;
        final Function<Identifier, RenderType> renderType = RenderTypes::entityTranslucent;
        // On builds whose API has no renderer for other mods' models this returns null, and the
        // direct way is used.
        h.renderer = apiType
                .getMethod("createPlayerRenderer", Class.class, Class.class, Class.class, Class.class, Class.class)
                .invoke(h.clientApi, modelRaw, textureType, RenderType.class, Void.class, GameProfile.class);
        if (h.renderer != null) {

            final Class<?> rendererType = Class.forName("com.tom.cpm.api.IClientAPI$PlayerRenderer");
            h.setLocalModel = rendererType.getMethod("setLocalModel", h.localModelType);
            h.setRenderModel = rendererType.getMethod("setRenderModel", Object.class);
            h.getDefaultTexture = rendererType.getMethod("getDefaultTexture");
            h.preRender = rendererType.getMethod("preRender", Object.class, modeType);
            h.postRender = rendererType.getMethod("postRender");

            // The render type is set once for every model drawn through the API renderer.
            rendererType.getMethod("setRenderType", Function.class).invoke(h.renderer, renderType);

            h.rendererState = rendererType.getMethod("getAnimationState").invoke(h.renderer);
            prepareAnimationState(h.rendererState);
            LOG.info("CPM models are drawn in previews outside a world");
        } else if (direct(h) != null) {
            LOG.info("CPM models are drawn in previews outside a world, on CPM's render manager"
                    + " (this CPM build offers no renderer for other mods' models)");
        } else {
            // Thrown so that handles() gives up, with the direct way's failure as the cause.
            throw (NoSuchMethodException) new NoSuchMethodException(
                    "no renderer for other mods' models, and its render manager cannot be used")
                    .initCause(h.directFailure);
        }
        return h;
    }

    /**
     * The second way, resolved lazily and only once. A failure is kept in {@code directFailure} so it can
     * be reported as a cause later.
     */
    private static Direct direct(final Handles h) {
        // Resolved at most once per Handles. After a failure this keeps returning null.
        if (h.direct != null || h.directUnavailable) {
            return h.direct;
        }
        try {
            final Direct d = new Direct();
            final Class<?> clientAccessType = Class.forName("com.tom.cpm.shared.MinecraftClientAccess");
            d.renderManager = clientAccessType.getMethod("getPlayerRenderManager").invoke(h.clientAccess);
            d.loader = clientAccessType.getMethod("getDefinitionLoader").invoke(h.clientAccess);
            if (d.renderManager == null || d.loader == null) {
                // Raised as a reflection error so that it ends in the same catch as a missing
                // member.
                throw new NoSuchFieldException("CPM's render manager is not there");
            }
            final Class<?> managerType = Class.forName("com.tom.cpm.shared.model.render.ModelRenderManager");
            final Class<?> playerType = Class.forName("com.tom.cpm.shared.config.Player");
            final Class<?> definitionType = Class.forName("com.tom.cpm.shared.definition.ModelDefinition");
            final Class<?> stateType = Class.forName("com.tom.cpm.shared.animation.AnimationState");
            final Class<?> sheetType = Class.forName("com.tom.cpm.shared.model.TextureSheetType");

            d.loadPlayer = d.loader.getClass().getMethod("loadPlayer", Object.class, String.class);
            d.getModelDefinition = playerType.getMethod("getModelDefinition");
            d.persistentState = playerType.getField("persistentState");
            d.bindModel = managerType.getMethod("bindModel",
                    Object.class, String.class, Object.class, definitionType, playerType, stateType);
            d.bindSkin = managerType.getMethod("bindSkin", Object.class, Object.class, sheetType);
            d.flushBatch = managerType.getMethod("flushBatch", Object.class, String.class);
            d.unbindModel = managerType.getMethod("unbindModel", Object.class);
            d.animationEngine = managerType.getMethod("getAnimationEngine").invoke(d.renderManager);
            d.prepareAnimations = d.animationEngine.getClass().getMethod("prepareAnimations",
                    d.persistentState.getType(), stateType, definitionType);
            d.skinSheet = enumConstant(sheetType, "SKIN");

            final Class<?> textureHandler = Class.forName("com.tom.cpm.client.ModelTexture");
            d.texture = textureHandler.getConstructor(Identifier.class);
            d.textureOf = textureHandler.getMethod("getTexture");

            d.state = stateType.getConstructor().newInstance();
            d.animationMode = stateType.getField("animationMode");
            d.encodedState = optionalField(stateType, "encodedState", int.class);
            // A null field type accepts the field whatever its type.
            d.previousPose = optionalField(d.persistentState.getType(), "prevPose", null);
            d.itemTransforms = optionalField(definitionType, "itemTransforms", null);
            prepareAnimationState(d.state);
            h.direct = d;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Not tried again; the failure is kept for the report.
            h.directUnavailable = true;
            h.directFailure = cause(error);
        }
        return h.direct;
    }

    /**
     * Fills the state's {@code syncState} field with a fresh instance when it is empty.
     */
    private static void prepareAnimationState(final Object state) {
        if (state == null) {
            return;
        }
        try {
            final Field syncState = state.getClass().getField("syncState");
            if (syncState.get(state) == null) {
                syncState.set(state, syncState.getType().getConstructor().newInstance());
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Left as it is when the field is missing or cannot be filled.
        }
    }

    /** A field that may be absent from this CPM build, or of another type; then {@code null}. */
    private static Field optionalField(final Class<?> type, final String name, final Class<?> fieldType) {
        try {
            final Field field = type.getField(name);
            // The type must match exactly. A field of another type is treated as absent.
            return fieldType == null || field.getType() == fieldType ? field : null;
        } catch (final ReflectiveOperationException | RuntimeException error) {
            return null;
        }
    }

    private static Object enumConstant(final Class<?> type, final String name) throws NoSuchFieldException {
        // getEnumConstants is null for a non-enum type, and that ends in NoSuchFieldException. The
        // cast below holds because only enums have constants.
        final Object[] constants = type.getEnumConstants();
        if (constants != null) {
            for (final Object constant : constants) {
                if (name.equals(((Enum<?>) constant).name())) {
                    return constant;
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + '.' + name);
    }
}
