package com.zentaza.mod.event;

import com.zentaza.mod.core.util.TextureAlphaDetector;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles client-side events related to texture transparency detection.
 */
@Mod.EventBusSubscriber(modid = "zentaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CapeTransparencyEvents {

    /**
     * Resource reload listener to clear the transparency cache when assets are reloaded.
     */
    public static class TransparencyResourceReloadListener implements ResourceManagerReloadListener {
        @Override
        public void m_6213_(ResourceManager resourceManager) {
            // Cached results describe textures from before the reload. Clearing them makes later
            // checks read the reloaded resources.
            TextureAlphaDetector.clearCache();
        }
    }

    /**
     * Event handler for registering client-side resource reload listeners.
     * This is registered by the MOD event bus.
     */
    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // Registered on the MOD bus for the client side only, with a fresh listener instance each
        // time this event fires.
        event.registerReloadListener(new TransparencyResourceReloadListener());
    }
}
