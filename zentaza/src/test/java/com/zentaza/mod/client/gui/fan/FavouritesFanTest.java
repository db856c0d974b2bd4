package com.zentaza.mod.client.gui.fan;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.ZentaZaClient;
import com.zentaza.mod.client.input.KeybindRegistry;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.event.CommonEvents;
import com.zentaza.mod.mixin.StandInWeave;
import com.zentaza.mod.networking.ProtocolNetwork;
import com.zentaza.mod.networking.protocol.ProtocolSessions;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The favourites fan as the player uses it in game: its key, the mouse steering it, a click wearing the skin
 *  pointed at; the client, set going by ZentaZaClient, plays on the integrated server. */
class FavouritesFanTest {
    @TempDir static Path root;
    final Minecraft minecraft = Minecraft.getInstance();
    final UUID me = minecraft.getUser().getProfileId();
    MinecraftServer server;

    /** Server and client tick (each client tick draws a frame of the HUD) until done holds. */
    void until(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            server.tickServer(() -> true);
            minecraft.tick();
            LockSupport.parkNanos(2_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    String favourite(String name, int shade) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF000000 | shade << 8 | x << 16 | y);
        }
        Path file = root.resolve(name + ".png");
        ImageIO.write(image, "png", file.toFile());
        String hash = LocalAssetManager.getInstance().importSkin(file).hash();
        LocalAssetManager.getInstance().setFavorite(hash, true);
        return hash;
    }

    /** One tick of the server and the client, with its frame. */
    void tick() {
        server.tickServer(() -> true);
        minecraft.tick();
    }

    void pressFanKey() {
        KeybindRegistry.FAVOURITES_FAN.click();
        tick();
    }

    @Test
    void theFanOpensWithItsKeyIsSteeredAndWearsTheSkinPointedAt() throws IOException {
        FMLPaths.loadAbsolutePaths(root);
        ProtocolNetwork.register();
        CommonEvents.init();
        StandInWeave.apply();
        ZentaZaClient.init();
        server = new MinecraftServer(Files.createTempDirectory(root, "world"));
        server.initServer();
        ServerPlayer meOnServer = StandInWeave.player(server.overworld(), new GameProfile(me, minecraft.getUser().getName()));
        minecraft.joinServer(server, meOnServer);
        until(() -> ProtocolSessions.getInstance().clientProfile(minecraft.getConnection()).negotiated());

        // With no favourites the key only says so, on the action bar.
        pressFanKey();
        assertFalse(FavouritesFan.capturesMouse());
        assertEquals(Component.translatable("zentaza.fan.no_favourites").getString(),
                minecraft.player.overlayMessages().getLast().getString());

        favourite("Ada", 10);
        favourite("Bea", 11);
        // A click before the pointer has moved points at nothing, and closes the fan.
        pressFanKey();
        assertTrue(FavouritesFan.capturesMouse());
        minecraft.mouseHandler.onButton(1, 1);
        assertFalse(FavouritesFan.capturesMouse());

        // Open, the mouse steers the pointer to the right-hand card and the camera stays still.
        pressFanKey();
        float yaw = minecraft.player.getViewYRot(1);
        minecraft.mouseHandler.moveBy(200, 0);
        assertEquals(yaw, minecraft.player.getViewYRot(1));
        tick();
        minecraft.mouseHandler.onButton(1, 1);
        String picked = "local_skin:" + FavouriteSkins.list().get(1).hash();
        until(() -> PlayerAppearanceService.getInstance().getAppearance(me) != null);
        assertEquals(picked, PlayerAppearanceService.getInstance().getAppearance(me).getSkinId());
        until(() -> !FavouritesFan.capturesMouse() && FavouritesFan.phase() == FanMotion.Phase.CLOSED);

        // Closed, the mouse turns the camera again.
        minecraft.mouseHandler.moveBy(200, 0);
        assertNotEquals(yaw, minecraft.player.getViewYRot(1));
        minecraft.disconnect();
        server.stopServer();
    }
}
