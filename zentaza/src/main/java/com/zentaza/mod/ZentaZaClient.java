package com.zentaza.mod;

import com.zentaza.mod.client.compat.JourneyMapPlayerFaces;
import com.zentaza.mod.client.concurrent.ClientIoExecutor;
import com.zentaza.mod.client.gui.fan.FavouritesFanIntegration;
import com.zentaza.mod.client.gui.integration.SkinMenuEntry;
import com.zentaza.mod.client.services.CooldownService;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.client.services.SavedAppearanceRestorer;
import com.zentaza.mod.client.services.SkinCapes;
import com.zentaza.mod.common.data.PlayerNicknameRepository;
import com.zentaza.mod.config.AccountSkinSession;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.event.GameCallbacks;
import com.zentaza.mod.networking.ClientNetworkHandler;
import com.zentaza.mod.runtime.ImmersivePoseBroadcast;
import com.zentaza.mod.runtime.NicknameDisplay;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.client.ClientTickEvent;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The client side's start and end. {@link #init()} runs once at client setup, on the main thread:
 * it reads the config and the local library, sets the client networking going and registers the
 * client events. {@link #close()} runs when the game shuts down.
 */
@OnlyIn(Dist.CLIENT)
public final class ZentaZaClient {
    private static boolean initialized;

    private ZentaZaClient() {
    }

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        // Read now, not on the first frame that needs them.
        ClientConfig.getInstance();
        LocalAssetManager.getInstance();
        ClientNetworkHandler.register();
        NicknameDisplay.bindClientNicknames(PlayerNicknameRepository.getInstance()::nickname);
        // The title screen and the game menu get the way into the skin menu.
        SkinMenuEntry.init();
        // The favourites fan: its key, its input while open and its HUD drawing.
        FavouritesFanIntegration.init();

        ClientTickEvent.CLIENT_POST.register(minecraft -> GameCallbacks.guarded("run the client's tick work", () -> {
            ClientNetworkHandler.tick();
            // Reports the immersive pose; drops other players' poses when the world changes.
            ImmersivePoseBroadcast.tick();
            // Retries until the worn skin is in the library, then never again.
            SkinCapes.migrateWornCapeOnce();
        }));
        ClientPlayerEvent.CLIENT_PLAYER_JOIN.register(player -> GameCallbacks.guarded("start the session of the world joined",
                () -> joined(player)));
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> GameCallbacks.guarded("end the session of the world left",
                ZentaZaClient::left));
    }

    /** Stops the client's file work and keeps the config. */
    public static void close() {
        ClientIoExecutor.shutdown();
        ClientConfig.getInstance().save();
    }

    private static void joined(LocalPlayer player) {
        ClientNetworkHandler.joined(player);
        SavedAppearanceRestorer.restore(player.getUUID());
    }

    private static void left() {
        ClientNetworkHandler.left();
        PlayerAppearanceService.getInstance().clearSession();
        CooldownService.getInstance().clear();
        AccountSkinSession.getInstance().clear();
        ClientConfig.getInstance().setServerOverride(null);
        FavouritesFanIntegration.resetSessionState();
        JourneyMapPlayerFaces.clear();
    }
}
