package com.zentaza.mod.client.compat;

import com.zentaza.mod.platform.PlatformHelper;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Decides whether a cape may be drawn for a given AvatarRenderState.
 *
 * <p>By default every cape is allowed; when Caelus is installed its own cape check can be
 * used instead through a method handle proxy.
 */
public final class AccessoryCapeVisibility {
    private static Rule rule = wearer -> true;

    public static Rule rule() {
        return rule;
    }

    public static void use(Rule rendererRule) {
        rule = rendererRule;
    }

    public static void useCaelus() {
        // Without Caelus the current rule is left unchanged.
        if (!PlatformHelper.isModLoaded("caelus")) return;
        var owner = "com.illusivesoulworks." + "caelus.mixin.ClientMixinHooks";
        var subject = AvatarRenderState.class;
        try {
            // Loaded without initialization, so probing alone runs no Caelus static setup.
            var hooks = Class.forName(owner, false, AccessoryCapeVisibility.class.getClassLoader());
            // Needs a public static canRenderCape(AvatarRenderState) returning boolean; any other
            // shape throws and is caught below.
            var method = MethodHandles.publicLookup().findStatic(hooks, "canRenderCape", MethodType.methodType(boolean.class, subject));
            use(MethodHandleProxies.asInterfaceInstance(Rule.class, method));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            // On failure the current rule is kept, so capes are not hidden just because the hook
            // is missing.
            ZentaZaInfo.LOGGER.warn("Cannot check cape visibility with the installed Caelus version", unavailable);
        }
    }

    private AccessoryCapeVisibility() {
    }

    @FunctionalInterface
    public interface Rule {
        boolean allows(AvatarRenderState wearer);
    }
}
