/*
 * Wraps the preview's player draw in other mods' player-render Pre and Post events, which are
 * looked up by reflection under the Forge or the NeoForge package names. around() asks api() for a
 * cached Api record, which resolve() builds on first use and stores in a volatile field. When
 * resolution fails, the record is the shared MISSING instance and around() draws without any
 * events. A reflective failure while posting replaces the cache with MISSING through disable(), so
 * every later draw skips the events.
 */
package com.zentaza.mod.client.rendering;

import com.zentaza.mod.platform.ZentaZaInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Posts the player-render events around the preview's draw.
 *
 * <p>The events live in loader code, so they are found by reflection rather
 * than named. A canceled {@code Pre} only keeps {@code Post} from being
 * posted; the draw itself always runs.
 */
@OnlyIn(Dist.CLIENT)
final class PlayerRenderEvents {
    private PlayerRenderEvents() {}

    /**
     * Posts {@code Pre} before {@code draw}, and {@code Post} after it in a
     * {@code finally}, but only when {@code Pre} was posted and not canceled.
     */
    static void around(
            Object player,
            Object renderer,
            Object stack,
            Object bufferSource,
            int light,
            Runnable draw) {
        Api api = api();
        // An identity check is enough, because every failure path in resolve() and disable()
        // returns or stores this one shared instance.
        if (api == MISSING) {
            draw.run();
            return;
        }
        boolean posted = false;
        try {
            final Object pre =
                    api.pre().newInstance(player, renderer, 1f, stack, bufferSource, light);
            api.postMethod().invoke(api.bus(), pre);
            // posted becomes true only if the construction, the post call and isCanceled all
            // succeed. Any exception leaves it false, so a Post is never sent without its Pre.
            posted = !((boolean) pre.getClass().getMethod("isCanceled").invoke(pre));
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The draw still runs after this failure, because the catch lets control fall through
            // to the next try.
            disable(e);
        }
        try {
            draw.run();
        } finally {
            if (posted) {
                try {
                    // Sitting in the finally block, Post is still sent when draw throws, so Pre
                    // and Post stay paired. It is built with the same arguments as Pre.
                    api.postMethod().invoke(
                            api.bus(),
                            api.post().newInstance(player, renderer, 1f, stack, bufferSource, light));
                } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                    disable(e);
                }
            }
        }
    }

    /**
     * The two event constructors, the event bus and its post method; all
     * null in {@link #MISSING}.
     */
    private record Api(
            @Nullable Constructor<?> pre,
            @Nullable Constructor<?> post,
            @Nullable Object bus,
            @Nullable Method postMethod) {
    }

    private static final Api MISSING = new Api(null, null, null, null);

    /**
     * Null means not resolved yet, and MISSING means resolved but unavailable. Two threads racing
     * here may each run resolve(), and the last write is the one that stays.
     */
    @Nullable
    private static volatile Api api;

    private static final boolean ERA = false;

    private static Api api() {
        Api result = api;
        if (result == null) {
            result = resolve();
            api = result;
        }
        return result;
    }

    private static void disable(final Throwable e) {
        if (api != MISSING) {
            // missing from here on: a broken pair should be tried once, not every draw
            api = MISSING;
            ZentaZaInfo.LOGGER.warn(
                    "The skin menu's preview leaves out other mods' player render events", e);
        }
    }

    private static Api resolve() {
        final ClassLoader loader = PlayerRenderEvents.class.getClassLoader();
        // Forge names are tried before NeoForge names. The first era whose three classes all load
        // decides the result, and a later failure returns MISSING without trying the next era.
        for (final String[] era : new String[][] {
            {
                "net.minecraftforge.client.event.RenderPlayerEvent",
                "net.minecraftforge.common.MinecraftForge"
            },
            {
                "net.neoforged.neoforge.client.event.RenderPlayerEvent",
                "net.neoforged.neoforge.common.NeoForge"
            },
        }) {
            final Class<?> eventer, pre, post;
            try {
                // The event classes load without initialization. The eventer class is initialized
                // so that its static EVENT_BUS field can be read.
                pre = Class.forName(era[0] + "$Pre", false, loader);
                post = Class.forName(era[0] + "$Post", false, loader);
                eventer = Class.forName(era[1], true, loader);
            } catch (final ClassNotFoundException e) {
                continue;
            }
            try {
                final Object bus = eventer.getField("EVENT_BUS").get(null);
                Method postMethod = null;
                // The loop keeps the last post overload whose single parameter accepts Pre.
                // getMethods() returns methods in no fixed order.
                for (final Method m : bus.getClass().getMethods()) {
                    if (m.getName().equals("post")
                            && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isAssignableFrom(pre)) {
                        postMethod = m;
                    }
                }
                final var preCtor = sixArguments(pre);
                final var postCtor = sixArguments(post);
                if (postMethod == null || preCtor == null || postCtor == null) {
                    return MISSING;
                }
                return new Api(preCtor, postCtor, bus, postMethod);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                ZentaZaInfo.LOGGER.warn(
                        "The skin menu's preview leaves out other mods' player render events", e);
                return MISSING;
            }
        }
        return MISSING;
    }

    @Nullable
    private static java.lang.reflect.Constructor<?> sixArguments(final Class<?> event) {
        // This returns the first public six-parameter constructor found, and getConstructors() has
        // no guaranteed order.
        for (final var constructor : event.getConstructors()) {
            if (constructor.getParameterCount() == 6) {
                return constructor;
            }
        }
        return null;
    }
}
