package com.zentaza.mod.event;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.features.animation.client.AnimationManager;
import com.zentaza.mod.features.animation.util.AnimationValidator;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles client-side MOD event bus events, such as setup phases.
 */
@Mod.EventBusSubscriber(modid = "zentaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    /**
     * Event handler for registering client-side resource reload listeners.
     * This is registered by the MOD event bus.
     */
    @SubscribeEvent
    public static void onRegisterReloadListener(RegisterClientReloadListenersEvent event) {
        // Without GeckoLib, neither the animation manager nor the validator is registered, so no
        // animation work runs on reload.
        if (ZentaZa.isGeckoLibLoaded) {
            event.registerReloadListener(AnimationManager.getInstance());

            // A new lambda listener runs AnimationValidator.validate against the reloaded resource
            // manager on each reload. It is registered after the manager.
            event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> AnimationValidator.validate(resourceManager));
        } else {
            ZentaZa.LOGGER.info("Client setup: GeckoLib not found, skipping animation listeners.");
        }
    }
}
