package com.zentaza.mod.networking;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.ZentaZaClient;
import com.zentaza.mod.client.api.ClientNetworkActions.ArmorHiding;
import com.zentaza.mod.client.compat.AccessoryCapeVisibility;
import com.zentaza.mod.client.api.ClientNetworkActions.NicknameAnswer.Outcome;
import com.zentaza.mod.client.api.ClientNetworkActions.NicknameDelivery;
import com.zentaza.mod.client.compat.CpmModelWorkflow;
import com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.rendering.WorldPose;
import com.zentaza.mod.client.services.CooldownService;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.LocalHiddenArmor;
import com.zentaza.mod.client.services.LocalNicknameService;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.config.AccountSkinPreferences;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.event.CommonEvents;
import com.zentaza.mod.mixin.StandInWeave;
import com.zentaza.mod.networking.payloads.*;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolSessions;
import com.zentaza.mod.server.data.ServerPlayerAppearanceRepository;
import com.zentaza.mod.server.storage.ServerTextureCache;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's jobs as the program joins them: the stand-in client, set going by ZentaZaClient, plays on the
 *  integrated server over an in-memory connection whose payloads cross through their codecs. */
class ClientJobsTest {
    /**
     * Shared by all tests: the FML paths, the library skins and the config files live under it.
     */
    @TempDir static Path root;
    final Minecraft minecraft = Minecraft.getInstance();
    /**
     * The client's own account id; it identifies me on the server and in payloads.
     */
    final UUID me = minecraft.getUser().getProfileId();
    Path world;
    MinecraftServer server;
    ServerPlayer meOnServer;

    /** Another player's client, with or without the mod: what it has received. */
    record Other(ServerPlayer player, Connection end, List<Object> received) {
        <T> List<T> got(Class<T> type) {
            // Ticking the end first delivers queued packets before the list is filtered by type.
            end.tick();
            return received.stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    @BeforeAll
    static void wire() throws IOException {
        // Points FML's config and game directories under the temporary root before anything reads
        // them.
        FMLPaths.loadAbsolutePaths(root);
        // A skin named alpha in the server's skin folder, for the admin assignment test.
        png(Files.createDirectories(root.resolve("config/zentaza-skins")).resolve("alpha.png"), 1);
        ProtocolNetwork.register();
        CommonEvents.init();
        StandInWeave.apply();
        ZentaZaClient.init();
    }

    @BeforeEach
    void start() throws IOException {
        // Set again for each test before the config is touched.
        FMLPaths.loadAbsolutePaths(root);
        ClientConfig config = ClientConfig.getInstance();
        // Clears the client settings that earlier tests may have changed: the active skin,
        // nicknames and hidden armour.
        config.activeSkinHash = "";
        config.accountNicknames = new AccountSkinPreferences.Nicknames();
        config.accountHiddenArmor = new AccountSkinPreferences.HiddenArmor();
        // Each test gets its own world directory, so server data from one test does not carry over
        // to the next.
        world = Files.createTempDirectory(root, "world");
        startServer();
        connect();
    }

    @AfterEach
    void stop() {
        leave();
        server.stopServer();
    }

    void startServer() {
        server = new MinecraftServer(world);
        server.initServer();
    }

    /** This client logs in as an operator and waits for the handshake. */
    void connect() {
        meOnServer = StandInWeave.player(server.overworld(), new GameProfile(me, minecraft.getUser().getName()));
        // Permission level 2 lets this player run the /zentaza commands.
        meOnServer.setPermissions(new PermissionSet(2));
        minecraft.joinServer(server, meOnServer);
        // Logging in is not enough; tests start only once the client's session reports the
        // protocol as negotiated.
        until(() -> ProtocolSessions.getInstance().clientProfile(minecraft.getConnection()).negotiated());
    }

    void leave() {
        minecraft.disconnect();
        // Removes my player from the server as well as disconnecting the client, so a later
        // connect can place me again.
        server.getPlayerList().remove(meOnServer);
    }

    Other other(String name, boolean mod) {
        // ends[0] is the other client's side and ends[1] the server's. The flag is passed on to
        // the pair depending on whether that client has the mod.
        Connection[] ends = Connection.localPair(mod);
        // Name-based UUIDs give the same id for the same name in every test.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = StandInWeave.player(server.overworld(), profile);
        List<Object> received = new ArrayList<>();
        // Custom payload packets are stored as their payloads, so got can filter by payload
        // record.
        ends[0].setListener(p -> received.add(p instanceof ClientboundCustomPayloadPacket c ? c.payload() : p));
        server.getPlayerList().placeNewPlayer(ends[1], player, CommonListenerCookie.createInitial(profile, false));
        // Only a modded client says hello, with version 2 and every capability. Without it, as for
        // Vic, the server sends no look syncs.
        if (mod) ends[0].send(new ServerboundCustomPayloadPacket(new ProtocolHelloPayload(2, EnumSet.allOf(ProtocolCapability.class))));
        return new Other(player, ends[0], received);
    }

    /** Server and client tick (the client's file work runs off-thread) until done holds. */
    void until(BooleanSupplier done) {
        // At most 1000 rounds, each ticking the server and the client and then parking 2 ms, so
        // the client's off-thread file work can finish.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            server.tickServer(() -> true);
            minecraft.tick();
            LockSupport.parkNanos(2_000_000);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    void run(String line) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    static Path png(Path file, int shade) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            // Each pixel encodes x in red, shade in green and y in blue. For example, shade 2 at
            // (3, 5) is 0xFF030205, so different shades give different content ids.
            for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF000000 | shade << 8 | x << 16 | y);
        }
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    static String librarySkin(int shade) throws IOException {
        // Imports a fresh picture into the local library and returns its skin id, which is the
        // hash with the local_skin: prefix.
        return "local_skin:" + LocalAssetManager.getInstance().importSkin(png(Files.createTempFile(root, "skin", ".png"), shade)).hash();
    }

    String serverSkin() {
        // The skin id the server holds for me.
        return ServerPlayerAppearanceRepository.getInstance().getAppearance(me).getSkinId();
    }

    List<String> chat() {
        // The system messages my player has received, as plain strings.
        return minecraft.player.systemMessages().stream().map(Component::getString).toList();
    }

    @Test
    void myNicknameIsSetClearedAndRefusedDuringTheCooldown() {
        assertEquals(NicknameDelivery.SENT, LocalNicknameService.choose("Captain"));
        // The server's answer comes back asynchronously, so the test waits for it before checking.
        until(() -> answered(Outcome.ACCEPTED));
        assertEquals("Captain", ServerNicknames.displayedNickname(me));
        assertEquals("Captain", LocalNicknameService.shownName());

        // After a restart the stored name is sent again on joining, and a rename is free once more.
        leave();
        server.stopServer();
        startServer();
        connect();
        // After the restart the stored nickname is resent on joining, and the server answers
        // UNCHANGED.
        until(() -> answered(Outcome.UNCHANGED));
        // An empty name clears the nickname, and the shown name falls back to the account name.
        assertEquals(NicknameDelivery.SENT, LocalNicknameService.choose(""));
        until(() -> answered(Outcome.ACCEPTED));
        assertEquals("", ServerNicknames.displayedNickname(me));
        assertEquals(minecraft.getUser().getName(), LocalNicknameService.shownName());

        LocalNicknameService.choose("Major");
        // A further change straight after is refused with COOLDOWN, and the server keeps the empty
        // name.
        until(() -> answered(Outcome.COOLDOWN));
        assertEquals("", ServerNicknames.displayedNickname(me));
        assertTrue(LocalNicknameService.lastAnswer().retryAfterMillis() > 0);
    }

    static boolean answered(Outcome outcome) {
        return LocalNicknameService.lastAnswer() != null && LocalNicknameService.lastAnswer().outcome() == outcome;
    }

    @Test
    void myHiddenArmourReachesTheServerAndIsBlankedForOthers() {
        Other bob = other("Bob", true);
        meOnServer.setItemSlot(EquipmentSlot.HEAD, new ItemStack("minecraft:iron_helmet", 1));
        // Hides the head slot locally and waits until the server's record for me matches.
        LocalHiddenArmor.set(LocalHiddenArmor.HEAD);
        until(() -> ServerHiddenArmor.hidden(me) == LocalHiddenArmor.HEAD);
        assertEquals(ArmorHiding.ACTIVE, LocalHiddenArmor.hiding());
        assertEquals(LocalHiddenArmor.HEAD, LocalHiddenArmor.inEffect());

        // The last equipment packet Bob got is about my entity and carries an empty head slot,
        // while the server itself still holds the helmet.
        ClientboundSetEquipmentPacket toBob = bob.got(ClientboundSetEquipmentPacket.class).getLast();
        assertEquals(meOnServer.getId(), toBob.getEntity());
        assertTrue(toBob.getSlots().stream().filter(s -> s.getFirst() == EquipmentSlot.HEAD).allMatch(s -> s.getSecond().isEmpty()));
    }

    @Test
    void theSavedLookIsRestoredOnJoinAndUploaded() throws IOException {
        // Disconnects first so the saved skin is in the config before the join that restores it.
        leave();
        String skin = librarySkin(2);
        // The config stores the bare hash, so the prefix is stripped.
        ClientConfig.getInstance().activeSkinHash = skin.substring("local_skin:".length());
        connect();
        assertEquals(skin, PlayerAppearanceService.getInstance().getAppearance(me).getSkinId());
        // Waits until the server holds a local skin for me and its texture is in the server cache.
        until(() -> serverSkin().startsWith("local_skin:")
                && ServerTextureCache.getInstance().getTexture(serverSkin().substring("local_skin:".length())) != null);
    }

    @Test
    void anAssignedSkinArrivesWithItsNoticeAndIsLifted() {
        run("/zentaza skin set Player alpha");
        until(() -> chat().contains("An admin gave you a skin"));
        String alpha = PlayerAppearanceService.getInstance().getAppearance(me).getSkinId();
        // The skin applied on my client is the first entry of what the server's assignment shows
        // for me.
        assertEquals(ServerSkinAssignments.shownSkin(me)[0], alpha);
        run("/zentaza skin reset Player");
        until(() -> chat().contains("You wear your own skin again"));
        // After the reset, my client holds an empty skin id again.
        assertEquals("", PlayerAppearanceService.getInstance().getAppearance(me).getSkinId());
    }

    /** The server's skin-change cooldown, as its config file sets it. */
    static void cooldown(int seconds) throws IOException {
        // The file only needs to exist while the config reloads; it is deleted right after.
        Path file = root.resolve("config/zentaza-server.json");
        Files.writeString(file, "{\"skinChangeCooldownSeconds\": " + seconds + "}");
        ServerConfig.reload();
        Files.delete(file);
    }

    @Test
    void aSkinChangeInTheCooldownIsRefusedAndTheLookOthersSeeWornAgain() throws IOException {
        cooldown(60);
        Other bob = other("Bob", true);
        assertFalse(CooldownService.getInstance().isCooldownActive());
        PlayerAppearanceService.getInstance().applySkin(me, librarySkin(3), null);
        // The first change starts the cooldown, which the client learns from the server.
        until(() -> CooldownService.getInstance().isCooldownActive());
        assertTrue(CooldownService.getInstance().getRemainingCooldownSeconds() > 50);
        String worn = serverSkin();

        // A second change is refused: this client wears again what the server holds and Bob sees.
        String refused = librarySkin(6);
        // Activates the second skin locally before asking the server, so the refusal has something
        // to undo.
        CpmModelWorkflow.activateSkin(refused.substring("local_skin:".length()));
        PlayerAppearanceService.getInstance().applySkin(me, refused, null);
        // The refusal reaches my client as an overlay message with the seconds left.
        until(() -> minecraft.player.overlayMessages().stream()
                .anyMatch(m -> m.getString().matches("You can change your skin again in \\d+ s")));
        assertEquals(worn, serverSkin());
        assertEquals(worn, PlayerAppearanceService.getInstance().getAppearance(me).getSkinId());
        // The client's active skin hash is also set back to the one worn, matching what Bob last
        // received for me.
        assertEquals(worn, "local_skin:" + ClientConfig.getInstance().activeSkinHash);
        assertEquals(worn, bob.got(SyncAppearanceElytraPayload.class).stream().filter(l -> l.playerId().equals(me))
                .toList().getLast().skinId());
    }

    @Test
    void inASingleplayerWorldItsHostHoldsNoCooldownButLanPlayersDo() throws IOException {
        cooldown(60);
        // My player becomes the singleplayer host. My two quick changes both go through despite
        // the 60-second cooldown.
        server.setSingleplayerProfile(meOnServer.getGameProfile());
        PlayerAppearanceService.getInstance().applySkin(me, librarySkin(7), null);
        until(() -> serverSkin().startsWith("local_skin:"));
        String first = serverSkin();
        PlayerAppearanceService.getInstance().applySkin(me, librarySkin(8), null);
        until(() -> !serverSkin().equals(first));

        Other bob = other("Bob", true);
        UUID id = bob.player().getUUID();
        // Bob, a LAN player, sends two changes in a row. Once his cooldown update arrives, the
        // server still holds the first one.
        bob.end().send(new ServerboundCustomPayloadPacket(new UpdateAppearanceElytraPayload(id, "known:a", "", "", "classic")));
        bob.end().send(new ServerboundCustomPayloadPacket(new UpdateAppearanceElytraPayload(id, "known:b", "", "", "classic")));
        until(() -> !bob.got(CooldownUpdatePayload.class).isEmpty());
        assertEquals("known:a", ServerPlayerAppearanceRepository.getInstance().getAppearance(id).getSkinId());
    }

    @Test
    void myNewSkinIsUploadedAndSentOnAndOthersSkinsAreFetched() throws IOException {
        Other bob = other("Bob", true);
        Other vic = other("Vic", false);
        String skin = librarySkin(4);
        // A cape worn on the elytra only: its picture goes up too, and Bob gets it when he asks for it.
        String cape = LocalAssetManager.getInstance().importCape(png(root.resolve("cape.png"), 6)).hash();
        PlayerAppearanceService.getInstance().applyElytra(me, "local_cape:" + cape);
        PlayerAppearanceService.getInstance().applySkin(me, skin, null);
        // Waits until the server holds my uploaded skin and Bob has a look sync for me with both
        // that skin and the elytra cape.
        until(() -> serverSkin().startsWith("local_skin:") && bob.got(SyncAppearanceElytraPayload.class).stream()
                .anyMatch(l -> l.playerId().equals(me) && l.skinId().equals(serverSkin())
                        && l.elytraId().equals("local_cape:" + cape)));
        assertNotNull(ServerTextureCache.getInstance().getTexture(serverSkin().substring("local_skin:".length())));
        // Vic has no mod, so he never receives a look sync.
        assertTrue(vic.got(SyncAppearanceElytraPayload.class).isEmpty());
        // Bob asks for the cape picture and gets chunks carrying its content id.
        bob.end().send(new ServerboundCustomPayloadPacket(new TextureRequestPayload(cape, "cape")));
        until(() -> bob.got(TextureChunkV2Payload.class).stream().anyMatch(c -> c.contentId().equals(cape)));

        // Bob wears a skin this client lacks: his look arrives and its texture is asked for and kept.
        byte[] bytes = Files.readAllBytes(png(root.resolve("bob.png"), 5));
        String sha = com.zentaza.mod.common.util.HashUtil.computeContentId(bytes);
        // Bob uploads his picture as a single chunk (index 0 of 1) before the look that uses it,
        // then my client fetches and keeps the texture.
        bob.end().send(new ServerboundCustomPayloadPacket(new TextureChunkV2Payload(sha, "skin", 0, 1, bytes)));
        bob.end().send(new ServerboundCustomPayloadPacket(new UpdateAppearanceElytraPayload(bob.player().getUUID(), "local_skin:" + sha, "", "", "classic")));
        until(() -> LocalAssetManager.getInstance().hasTexture(sha));
        assertEquals("local_skin:" + sha, PlayerAppearanceService.getInstance().getAppearance(bob.player().getUUID()).getSkinId());
    }

    @Test
    void myImmersivePoseReachesPlayersWithTheModAndTheirsPoseTheirAvatars() {
        Other bob = other("Bob", true);
        // Immersive mode is switched on before the menu opens, so frames drawn while it is open
        // pose the player.
        ClientConfig.getInstance().immersiveMenu = true;
        PlayerSkinMenuScreen menu = new PlayerSkinMenuScreen(null);
        minecraft.gui.setScreen(menu);
        // The frames drawn after each tick start the immersive mode and draw the menu, which poses the player.
        until(() -> bob.got(SyncImmersivePosePayload.class).stream().anyMatch(s -> s.playerId().equals(me) && s.pose().active()));

        // Bob walks in his menu: the frames draw his avatar here posed from a preview that walks.
        ImmersivePose walk = new ImmersivePose(ImmersivePose.WALK, 90F, 0, 0, 0);
        // Bob's pose, sent through the server, makes my frames draw his avatar with a preview that
        // plays the walk animation.
        bob.end().send(new ServerboundCustomPayloadPacket(new ImmersivePosePayload(bob.player().getUUID(), 1, walk)));
        until(() -> drawnPose(bob.player().getUUID()) != null);
        assertEquals("walk", drawnPose(bob.player().getUUID()).preview().getCurrentAnimation());
        minecraft.gui.setScreen(null);
        // Waits for immersive mode to stop after the menu closes, so later tests start without it.
        until(() -> !ImmersiveMode.running());
    }

    @Test
    void othersAreDrawnInTheLookTheirClientsSent() throws IOException {
        Other bob = other("Bob", true);
        UUID id = bob.player().getUUID();
        // Both pictures go up from Bob's client first, so the server can answer when my client
        // asks for them.
        String skin = upload(bob, "skin", 21);
        String cape = upload(bob, "cape", 22);
        bob.end().send(new ServerboundCustomPayloadPacket(new UpdateAppearanceElytraPayload(id, "local_skin:" + skin,
                "local_cape:" + cape, "local_cape:" + cape, "slim")));
        // His skin on the slim model, with his cape; the client had to ask the server for both pictures.
        until(() -> drawnWith(id, PlayerModel.class).contains(skin) && drawnWith(id, PlayerCapeModel.class).contains(cape));
        // Bob's slim model choice reaches the player model that is drawn.
        assertTrue(drawn(id).stream().anyMatch(d -> d.drawn() instanceof PlayerModel model && model.slim()));
        // With an elytra on, the wings show his elytra's picture in place of the cape.
        bob.player().setItemSlot(EquipmentSlot.CHEST, new ItemStack("minecraft:elytra", 1));
        until(() -> drawnWith(id, ElytraModel.class).contains(cape));
        // With the elytra on, the cape model is not drawn at all, so no texture is found.
        assertEquals("", drawnWith(id, PlayerCapeModel.class));
    }

    @Test
    void aCapeRuleHidesTheCapesItDoesNotAllow() throws IOException {
        Other bob = other("Bob", true);
        UUID id = bob.player().getUUID();
        String cape = upload(bob, "cape", 23);
        bob.end().send(new ServerboundCustomPayloadPacket(new UpdateAppearanceElytraPayload(id, "", "local_cape:" + cape, "", "classic")));
        until(() -> drawnWith(id, PlayerCapeModel.class).contains(cape));
        // The current rule is kept and put back in finally, so a rule that hides every cape does
        // not leak into other tests.
        AccessoryCapeVisibility.Rule before = AccessoryCapeVisibility.rule();
        AccessoryCapeVisibility.use(wearer -> false);
        try {
            // Only the cape disappears; the player model is still drawn.
            until(() -> drawnWith(id, PlayerCapeModel.class).isEmpty() && !drawnWith(id, PlayerModel.class).isEmpty());
        } finally {
            AccessoryCapeVisibility.use(before);
        }
    }

    @Test
    void inTheImmersiveMenuIAmDrawnPosedInThePreviewsSkin() throws IOException {
        String previewed = librarySkin(24).substring("local_skin:".length());
        PlayerAppearanceService.getInstance().applySkin(me, librarySkin(25), null);
        ClientConfig.getInstance().immersiveMenu = true;
        // The menu opens on the active skin hash, so it previews a skin different from the one
        // applied on the server.
        ClientConfig.getInstance().activeSkinHash = previewed; // the menu opens on it
        minecraft.gui.setScreen(new PlayerSkinMenuScreen(null));
        // The preview's skin wins over the look held for me, and the preview poses me.
        until(() -> drawnWith(me, PlayerModel.class).contains(previewed) && drawnPose(me) != null);
        minecraft.gui.setScreen(null);
        until(() -> !ImmersiveMode.running());
    }

    /** The draws this client's frames last submitted for the player's avatar. */
    List<SubmitNodeStorage.Submitted> drawn(UUID player) {
        // Returns an empty list when the player is not in the client level or no draws are
        // recorded for its entity.
        AbstractClientPlayer seen = minecraft.level.players().stream().filter(p -> p.getUUID().equals(player)).findFirst().orElse(null);
        SubmitNodeStorage nodes = seen == null ? null : minecraft.levelRenderer.lastDrawn.get(seen.getId());
        return nodes == null ? List.of() : nodes.submitted;
    }

    /** The texture the avatar's model of that kind was last drawn with, "" when none was drawn. */
    String drawnWith(UUID player, Class<?> model) {
        // The texture of the first matching draw, as a string that contains the content id.
        return drawn(player).stream().filter(d -> model.isInstance(d.drawn())).map(d -> d.renderType().texture().orElseThrow().toString())
                .findFirst().orElse("");
    }

    /** The pose the player's avatar was last drawn in, or null. */
    WorldPose.Binding drawnPose(UUID player) {
        // The first player-model draw whose state has a pose kept for it.
        return drawn(player).stream().filter(d -> d.drawn() instanceof PlayerModel).map(d -> WorldPose.kept(d.state()))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    /** The other client uploads a picture, as a player's client does before wearing it; its content id. */
    static String upload(Other who, String type, int shade) throws IOException {
        byte[] bytes = Files.readAllBytes(png(Files.createTempFile(root, type, ".png"), shade));
        String id = com.zentaza.mod.common.util.HashUtil.computeContentId(bytes);
        // Sends the whole picture as chunk 0 of 1 under its content id.
        who.end().send(new ServerboundCustomPayloadPacket(new TextureChunkV2Payload(id, type, 0, 1, bytes)));
        return id;
    }
}
