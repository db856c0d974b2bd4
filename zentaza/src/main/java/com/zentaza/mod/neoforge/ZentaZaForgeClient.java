/*
 * Client-only NeoForge hooks: key registration, client setup, the skin preview renderer, and
 * shutdown cleanup.
 */
package com.zentaza.mod.neoforge;

import com.zentaza.mod.ZentaZaClient;
import com.zentaza.mod.client.compat.AccessoryCapeVisibility;
import com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.client.input.KeybindRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

@EventBusSubscriber(modid = "zentaza", value = Dist.CLIENT)
public class ZentaZaForgeClient {

    /**
     * Package-private and called only from ZentaZaForge's constructor, when the dist is the
     * client.
     */
    static void registerKeys() {
        KeybindRegistry.registerKeys();
    }

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // Both steps run together as main-thread work, and useCaelus runs before
        // ZentaZaClient.init.
        event.enqueueWork(() -> {
            AccessoryCapeVisibility.useCaelus();
            ZentaZaClient.init();
        });
    }

    /** The skin menu's live preview is drawn as a picture in the GUI. */
    @SubscribeEvent
    public static void onRegisterPictures(final RegisterPictureInPictureRenderersEvent event) {
        // Ties PreviewPicture states to a PreviewRenderer built through its constructor reference.
        event.register(PlayerSkinMenuScreen.PreviewPicture.class, PlayerSkinMenuScreen.PreviewRenderer::new);
    }

    @SubscribeEvent
    public static void onGameShuttingDown(final GameShuttingDownEvent event) {
        // Closes the client side when the game shuts down.
        ZentaZaClient.close();
    }
}
