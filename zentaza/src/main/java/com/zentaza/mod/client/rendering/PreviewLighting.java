package com.zentaza.mod.client.rendering;

import com.mojang.blaze3d.platform.Lighting;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * The one set of lamps every preview is lit by: two lamps in front of the
 * figure, one to each side and slightly below, on top of an ambient base.
 */
@OnlyIn(Dist.CLIENT)
public final class PreviewLighting {

    /** Furthest past centre a lamp lies to the side. */
    static final float SIDE = 0.592f;
    /** How far below the horizon the lamps sit. */
    static final float ABOVE = 0.4f;
    /** How far in front of the figure the lamps sit. */
    static final float FRONT = 0.7f;

    /** Brightness of a face that no lamp reaches. */
    private static final float AMBIENT = 0.4f;

    /** Brightness the lamps add at full strength. */
    private static final float DIFFUSE = 0.6f;

    /** The most subjects that can be lit at once. */
    private static final int BOUND_SUBJECTS = 16;

    /** Whether the geometry being drawn right now is lit regardless of its subject. */
    private static boolean inline;

    /** The subjects lit by the handler. A ring, so the oldest make way. */
    private static final Object[] boundSubjects = new Object[BOUND_SUBJECTS];
    /**
     * Slot the next new subject takes. After 16 distinct subjects it wraps, and the oldest binding
     * is overwritten and forgotten.
     */
    private static int nextBinding;

    private static final Vector3f LAMP_0 = new Vector3f(SIDE, -ABOVE, FRONT);
    private static final Vector3f LAMP_1 = new Vector3f(-SIDE, -ABOVE, FRONT);

    private static Lighting lamps;
    private static boolean unavailable;

    private PreviewLighting() {
    }

    /**
     * The brightness of a face turned away by {@code (x, y, z)}: the ambient
     * level for one that is not under a lamp, at most 1 for one that is lit.
     */
    static float shade(float x, float y, float z) {
        // Worked values: a face along (0, 0, 1) sums to 1.4 and is capped at 1, and one along (0,
        // 1, 0) gets only the 0.4 ambient. A zero vector also gets ambient.
        final float length = (float) Math.sqrt(x * x + y * y + z * z);
        float lit = 0.0f;
        if (length > 0.0f) {
            final float common = (-ABOVE * y + FRONT * z) / length;
            final float sideways = SIDE * x / length;
            // Each term is the cosine toward one of LAMP_0 and LAMP_1, clamped on its own so a
            // lamp behind the face cannot cancel the other. Both use the same constants, so the
            // lamp vectors and this shade stay in step.
            lit = Math.max(0.0f, common + sideways) + Math.max(0.0f, common - sideways);
        }
        return Math.min(1.0f, AMBIENT + DIFFUSE * lit);
    }

    /** Lights everything drawn until {@link #endInline()}. */
    static void beginInline() {
        inline = true;
    }

    /** Drops inline lighting once the geometry it covered is closed. */
    static void endInline() {
        inline = false;
    }

    /** Remembers a subject once, however many frames it is drawn for. */
    static void bind(final Object subject) {
        // Subjects are compared by identity, so an equal but distinct object takes a slot of its
        // own.
        if (subject == null || isBound(subject)) {
            return;
        }
        boundSubjects[nextBinding] = subject;
        nextBinding = (nextBinding + 1) % BOUND_SUBJECTS;
    }

    private static boolean isBound(final Object subject) {
        for (int i = 0; i < BOUND_SUBJECTS; i++) {
            if (boundSubjects[i] == subject) {
                return true;
            }
        }
        return false;
    }

    /** Lights the subject about to be drawn if it is a bound Quick Skin subject or inline lighting is on. */
    public static void lightFor(final Object subject) {
        // A null subject is lit only while inline lighting is on.
        if (inline || subject != null && isBound(subject)) {
            apply();
        }
    }

    static void apply() {
        // Without lamps nothing is set up, and whatever lighting is current stays in effect.
        final Lighting own = lamps();
        if (own != null) {
            own.setupFor(Lighting.Entry.ENTITY_IN_UI);
        }
    }

    private static Lighting lamps() {
        // The lamps are built at most once. A failure sets unavailable and is never retried, so
        // the warning is logged only once.
        if (lamps == null && !unavailable) {
            try {
                final Lighting own = new Lighting();
                Method write = null;
                // Find the instance method that writes an entry's two lamp directions.
                for (final Method method : Lighting.class.getDeclaredMethods()) {
                    final Class<?>[] parameters = method.getParameterTypes();
                    // The method is matched by its parameter shape, not by name, and the first
                    // match listed is used.
                    if (!Modifier.isStatic(method.getModifiers()) && parameters.length == 3
                            && parameters[0] == Lighting.Entry.class
                            && parameters[1].isAssignableFrom(Vector3f.class)
                            && parameters[2].isAssignableFrom(Vector3f.class)) {
                        write = method;
                        break;
                    }
                }
                if (write == null) {
                    own.close();
                    throw new NoSuchMethodException("Lighting has no method that writes an entry's lamps");
                }
                write.setAccessible(true);
                write.invoke(own, Lighting.Entry.ENTITY_IN_UI, LAMP_0, LAMP_1);
                // The lamps are stored only after their directions are written, so an unwritten
                // instance is never handed out.
                lamps = own;
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
                unavailable = true;
                ZentaZaInfo.LOGGER.warn("Quick Skin's previews keep Minecraft's own light", error);
            }
        }
        return lamps;
    }
}
