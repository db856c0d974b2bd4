/*
 * Runs the mod's server side as a game would, inside JUnit. Each test starts a MinecraftServer in
 * its own temp folder and joins players over in-memory connection pairs, so mod payloads pass
 * through their codecs both ways. It then types commands as those players, ticks the server, and
 * checks command feedback, received packets and the server stores. Setup has a fixed order:
 * registration, event hooks and weaving happen once before any server exists. Then each test
 * points FMLPaths at its folder, writes one pool PNG and only then starts the server, so that skin
 * is loaded at start.
 */
package com.zentaza.mod.networking;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import com.zentaza.mod.common.data.ContentAliases;
import com.zentaza.mod.event.CommonEvents;
import com.zentaza.mod.mixin.StandInWeave;
import com.zentaza.mod.networking.payloads.*;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.server.concurrent.ServerCacheIoExecutor;
import com.zentaza.mod.server.data.ServerPlayerAppearanceRepository;
import com.zentaza.mod.server.data.ServerSkinAssignmentStore;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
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

/** The server half as the game runs it: the stand-in server's events, typed commands, and clients on
 *  in-memory connections whose payloads cross through their codecs. */
class ServerJobsTest {
    /**
     * Each test's config and world folders live under this root, which JUnit removes afterwards.
     */
    @TempDir Path root;
    MinecraftServer server;
    /**
     * Id of the skin written as config/zentaza-skins/alpha.png before start, which the pool lists
     * by its file name, alpha.
     */
    String alpha;

    /** A player's client end: what it sends, and what it has received. */
    record Client(ServerPlayer player, Connection end, List<Object> received) {
        UUID id() {
            return player.getUUID();
        }

        void send(CustomPacketPayload payload) {
            end.send(new ServerboundCustomPayloadPacket(payload));
        }

        <T> List<T> got(Class<T> type) {
            // Ticking the client end first delivers anything still queued. The filter then keeps
            // received objects of the wanted type in arrival order; custom payloads were already
            // unwrapped by the listener set in join.
            end.tick();
            return received.stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    @BeforeAll
    static void wire() {
        // These hooks must be in place before startServer, or payloads, events and the woven
        // behaviour would be missing.
        ProtocolNetwork.register();
        CommonEvents.init();
        StandInWeave.apply();
    }

    @BeforeEach
    void start() throws IOException {
        // Config reads and writes, the skin folder and the nickname list among them, then resolve
        // under this test's root.
        FMLPaths.loadAbsolutePaths(root);
        Path skins = Files.createDirectories(root.resolve("config/zentaza-skins"));
        // The id is local_skin: plus the SHA-256 of the exact PNG bytes, so the same image always
        // yields the same id.
        alpha = "local_skin:" + ContentAliases.forBytes(png(skins.resolve("alpha.png"), 1)).sha256();
        server = startServer();
    }

    @AfterEach
    void stop() {
        server.stopServer();
        // Resets FMLPaths so paths no longer resolve into the temp folder JUnit is about to
        // delete.
        FMLPaths.loadAbsolutePaths(Path.of(""));
    }

    MinecraftServer startServer() {
        // The world folder is where stopServer persists state, such as
        // world/zentaza/nicknames.json, that a restart reads back.
        MinecraftServer started = new MinecraftServer(root.resolve("world"));
        started.initServer();
        return started;
    }

    static byte[] png(Path file, int shade) throws IOException {
        // Red carries x, blue carries y and green carries the shade, so each shade gives different
        // bytes and thus a different SHA-256. For example, pixel x=1, y=2 with shade 3 is
        // 0xFF010302.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF000000 | shade << 8 | x << 16 | y);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // With a null file the bytes are only returned, as wear does.
        if (file != null) Files.write(file, out.toByteArray());
        return out.toByteArray();
    }

    /** A player joins; a client with the mod then says hello, as its client half does. */
    Client join(String name, boolean mod, boolean operator) {
        // ends[0] stays with the test as the client end; ends[1] is handed to the server's player
        // list.
        Connection[] ends = Connection.localPair(mod);
        // A name-based UUID means that rejoining under the same name gives the same id, which the
        // missing-mod and restart tests rely on.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = StandInWeave.player(server.overworld(), profile);
        // Level 2 reaches the admin commands; other players get "Unknown or incomplete command".
        if (operator) player.setPermissions(new PermissionSet(2));
        List<Object> received = new ArrayList<>();
        // Custom payload packets are unwrapped so that got() can filter by payload class, while
        // other packets are kept as they are.
        ends[0].setListener(packet -> received.add(
                packet instanceof ClientboundCustomPayloadPacket custom ? custom.payload() : packet));
        // The player is placed before the hello, so the server's join handling runs first.
        server.getPlayerList().placeNewPlayer(ends[1], player, CommonListenerCookie.createInitial(profile, false));
        Client client = new Client(player, ends[0], received);
        if (mod) {
            // Protocol version 2 with every capability; the tick lets the server handle it and
            // queue its acknowledgement.
            client.send(new ProtocolHelloPayload(2, EnumSet.allOf(ProtocolCapability.class)));
            tick(1);
        }
        return client;
    }

    /** The client uploads a skin texture and wears it; returns its skin id. */
    String wear(Client client, int shade) throws IOException {
        // The whole PNG goes as chunk 0 of 1, keyed by its SHA-256. The appearance update then
        // names that same id with the classic model, and one tick handles both.
        byte[] bytes = png(null, shade);
        String sha = ContentAliases.forBytes(bytes).sha256();
        client.send(new TextureChunkV2Payload(sha, "skin", 0, 1, bytes));
        client.send(new UpdateAppearanceElytraPayload(client.id(), "local_skin:" + sha, "", "", "classic"));
        tick(1);
        return "local_skin:" + sha;
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }

    /** Runs a typed command line as the player; what the player was shown, one line each. */
    String run(Client who, String line) {
        // Feedback collects on this source. Lines are joined with newlines, so a command that
        // shows nothing, such as a silent one, returns "".
        CommandSourceStack source = who.player().createCommandSourceStack();
        server.getCommands().performPrefixedCommand(source, line);
        return String.join("\n", source.feedback().stream().map(Component::getString).toList());
    }

    static String shown(Client client) {
        // shownSkin returns null when the player shows no skin; otherwise element 0 is the skin
        // id.
        String[] skin = ServerSkinAssignments.shownSkin(client.id());
        return skin == null ? null : skin[0];
    }

    static long seen(Client client, String text) {
        // Counts every matching system message, so a notice sent twice would count 2.
        return client.player().systemMessages().stream().filter(m -> m.getString().contains(text)).count();
    }

    @Test
    void skinPoolListAddRemoveAndReload() throws IOException {
        Client op = join("Op", true, true);
        Client ann = join("Ann", true, false);
        wear(ann, 2);
        // Non-operators get the parser's unknown-command answer, so the pool commands are not
        // visible to them.
        assertTrue(run(ann, "/zentaza skin pool list").startsWith("Unknown or incomplete command"));
        assertTrue(run(ann, "/zentaza skin pool reload").startsWith("Unknown or incomplete command"));
        // The only pool entry at start is the PNG written in start().
        assertEquals("Skin pool (1): alpha", run(op, "/zentaza skin pool list"));

        assertEquals("A pool skin's name uses letters, digits, _ - and . only, at most 32 characters",
                run(op, "/zentaza skin pool add bad+name Ann"));
        assertEquals("Added annskin to the skin pool", run(op, "/zentaza skin pool add annskin Ann"));
        // Ann's skin is already in the pool as annskin, so adding it under a new name is refused.
        assertEquals("The skin pool already has a skin called again, or that very skin",
                run(op, "/zentaza skin pool add again Ann"));
        assertEquals("The skin pool has no skin called nosuch", run(op, "/zentaza skin pool remove nosuch"));
        assertEquals("Removed annskin from the skin pool", run(op, "/zentaza skin pool remove annskin"));
        // There is no silent form of the pool commands.
        assertTrue(run(op, "/zentaza silent skin pool list").startsWith("Incorrect argument for command"));

        Path folder = root.resolve("config/zentaza-skins");
        png(folder.resolve("beta.png"), 4);
        // reload shows nothing at once. The folder is read on ServerCacheIoExecutor, so the test
        // drains that executor and then ticks once, which delivers the result message to the
        // operator.
        assertEquals("", run(op, "/zentaza skin pool reload"));
        assertTrue(ServerCacheIoExecutor.getInstance().drain(5000));
        tick(1);
        assertEquals(1, seen(op, folder + " gave the skin pool 2 skins"));
        assertEquals("Skin pool (2): alpha, beta", run(op, "/zentaza skin pool list"));

        run(op, "/zentaza skin pool remove alpha");
        run(op, "/zentaza skin pool remove beta");
        assertEquals("The skin pool is empty: add skins from the Player skins panel, with /zentaza skin pool add,"
                + " or as PNG files in " + folder, run(op, "/zentaza skin pool list"));
    }

    @Test
    void skinSetCopyRandomShuffleResetAndSilent() throws IOException {
        Client op = join("Op", true, true);
        Client ann = join("Ann", true, false);
        Client bob = join("Bob", true, false);
        String annOwn = wear(ann, 2);
        String bobOwn = wear(bob, 3);

        assertEquals("The skin pool has no skin called nosuch", run(op, "/zentaza skin set Ann nosuch"));
        assertEquals("Ann now wears alpha", run(op, "/zentaza skin set Ann alpha"));
        // Ann is told her assigned skin directly, and Bob receives Ann's new look through the
        // appearance sync.
        assertEquals(new AssignedSkinPayload(alpha, "classic"), ann.got(AssignedSkinPayload.class).getLast());
        SyncAppearanceElytraPayload look = bob.got(SyncAppearanceElytraPayload.class).getLast();
        assertEquals(List.of(ann.id(), alpha), List.of(look.playerId(), look.skinId()));

        // Op never wore a skin, so there is nothing to copy.
        assertTrue(run(op, "/zentaza skin copy Bob Op").matches("Op has no .* skin to copy"));
        assertEquals("Bob now wears the skin of Ann", run(op, "/zentaza skin copy Bob Ann"));
        assertEquals(alpha, shown(bob));
        assertEquals("Bob wears their own skin again", run(op, "/zentaza skin reset Bob"));
        assertEquals("No admin gave these players a skin", run(op, "/zentaza skin reset Bob"));
        // Bob's second reset finds nothing. The reset with no target then takes back only Ann's
        // alpha, one player, after which her own skin shows again.
        assertEquals("Took back every skin admins gave (1 players)", run(op, "/zentaza skin reset"));
        assertEquals(annOwn, shown(ann));

        assertTrue(run(op, "/zentaza skin shuffle Ann")
                .matches("Swapping needs at least two of these players with a .* skin of their own"));
        // Ann alone cannot swap. With @a, Op has no own skin, so only Ann and Bob swap, giving 2
        // players.
        assertEquals("Swapped the skins of 2 players", run(op, "/zentaza skin shuffle @a"));
        assertEquals(List.of(bobOwn, annOwn), List.of(shown(ann), shown(bob)));

        assertEquals("No player was found", run(op, "/zentaza skin random Nobody"));
        // With alpha as the only pool skin, the random pick must be alpha.
        assertEquals("Op now wears a random skin from the pool", run(op, "/zentaza skin random Op"));
        assertEquals(alpha, shown(op));

        // The silent forms show no feedback but still take effect; Op has no skin of his own, so
        // after the reset nothing shows.
        assertEquals("", run(op, "/zentaza silent skin set Bob alpha"));
        assertEquals(alpha, shown(bob));
        assertEquals("", run(op, "/zentaza silent skin reset Op"));
        assertNull(shown(op));
    }

    @Test
    void nicknameSetRandomResetClearLockAndSilent() throws IOException {
        Client op = join("Op", true, true);
        Client ann = join("Ann", true, false);
        Client bob = join("Bob", true, false);
        assertTrue(run(ann, "/zentaza nickname set Ann Queen").startsWith("Unknown or incomplete command"));
        assertEquals("That is not a valid nickname: letters, digits, spaces and _ - . ' , only, at most 32 characters",
                run(op, "/zentaza nickname set Ann B@d"));
        // A player's own account name is refused as a nickname, and "bob" is refused as too close
        // to the existing player Bob.
        assertEquals("Ann is that player's account name; to show their own nickname again, use reset",
                run(op, "/zentaza nickname set Ann Ann"));
        assertEquals("bob reads like the name or nickname of another player", run(op, "/zentaza nickname set Ann bob"));
        assertEquals("Ann now goes by Captain", run(op, "/zentaza nickname set Ann Captain"));
        // Setting the nickname a player already has is reported, not applied again.
        assertEquals("Ann already goes by Captain", run(op, "/zentaza nickname set Ann Captain"));

        Path list = root.resolve("config/zentaza-nicknames.txt");
        assertTrue(Files.exists(list), "the default list is written at start");
        // The list is read when the command runs, and # lines are skipped, which leaves Zed as the
        // only name. Once Bob holds Zed, none of the three players in @a gets a name.
        Files.writeString(list, "# one name\nZed\n");
        assertEquals("Bob now goes by Zed", run(op, "/zentaza nickname random Bob"));
        assertEquals("3 players got no nickname: no free name is left in " + list, run(op, "/zentaza nickname random @a"));

        assertEquals("Bob shows their own nickname again", run(op, "/zentaza nickname reset Bob"));
        // Only Ann's Captain is left to take back, so the count is 1 and the next reset finds
        // nothing.
        assertEquals("Took back every nickname admins gave (1 players)", run(op, "/zentaza nickname reset"));
        assertEquals("No admin gave these players a nickname", run(op, "/zentaza nickname reset"));

        // clear has nothing to remove before a nickname is set; afterwards it empties the
        // displayed nickname.
        assertEquals("These players have no nickname", run(op, "/zentaza nickname clear Ann"));
        run(op, "/zentaza nickname set Ann Captain");
        assertEquals("Removed the nicknames of Ann", run(op, "/zentaza nickname clear Ann"));
        assertEquals("", ServerNicknames.displayedNickname(ann.id()));

        assertEquals("Locked the nickname of Ann", run(op, "/zentaza nickname lock Ann"));
        assertEquals("Their nicknames were locked already", run(op, "/zentaza nickname lock Ann"));
        // With the lock on, Ann's own request is answered with its request id 7 and the LOCKED
        // status.
        ann.send(new SetNicknamePayload(ann.id(), 7, "Annie"));
        tick(1);
        NicknameResultPayload answer = ann.got(NicknameResultPayload.class).getLast();
        assertEquals(List.of(7, NicknameStatus.LOCKED.code()), List.of(answer.requestId(), answer.status()));
        // unlock @a counts only players who were locked, here Ann alone.
        assertEquals("Unlocked the nicknames of 1 players", run(op, "/zentaza nickname unlock @a"));
        assertEquals("Their nicknames were not locked", run(op, "/zentaza nickname unlock Ann"));

        // The silent form says nothing and keeps the account name hidden.
        assertEquals("", run(op, "/zentaza silent nickname set Bob Mystery"));
        assertEquals("Mystery", ServerNicknames.displayedNickname(bob.id()));
        // Only the silent form marks the nickname secret, so Ann's normally set one is not.
        assertTrue(ServerNicknames.isSecret(bob.id()));
        assertFalse(ServerNicknames.isSecret(ann.id()));
    }

    @Test
    void joinPreparesTheAppearanceAndSendsTheLooks() throws IOException {
        Client ann = join("Ann", true, false);
        String annOwn = wear(ann, 2);
        Client bob = join("Bob", true, false);

        // Bob's entry exists from the moment he joins, with no skin and the classic model.
        var entry = ServerPlayerAppearanceRepository.getInstance().getAppearance(bob.id());
        assertEquals(List.of("", "classic"), List.of(entry.getSkinId(), entry.getModel()));
        // The newcomer receives Ann's look with her own skin, one server config, and an
        // acknowledgement that offers NICKNAMES; Ann also learns of Bob.
        assertTrue(bob.got(SyncAppearanceElytraPayload.class).stream()
                .anyMatch(look -> look.playerId().equals(ann.id()) && look.skinId().equals(annOwn)));
        assertEquals(1, bob.got(ServerConfigPayload.class).size());
        assertTrue(ann.got(SyncAppearanceElytraPayload.class).stream().anyMatch(look -> look.playerId().equals(bob.id())));
        assertTrue(bob.got(ProtocolAckPayload.class).getLast().capabilities().contains(ProtocolCapability.NICKNAMES));
    }

    @Test
    void playersWithoutTheModAreToldOnceAfterTheDelay() {
        Client ann = join("Ann", true, false);
        Client vic = join("Vic", false, false);
        String notice = "Install the mod";
        // No notice after 1170 ticks but one by 1230, and never for Ann, who has the mod.
        tick(1170);
        assertEquals(0, seen(vic, notice));
        tick(60);
        assertEquals(1, seen(vic, notice));
        assertEquals(0, seen(ann, notice));
        // The notice is recorded as a file named by the player's UUID, written on the cache
        // executor, hence the drain.
        assertTrue(ServerCacheIoExecutor.getInstance().drain(5000));
        assertTrue(Files.exists(root.resolve("world/zentaza/missing_mod_notices/" + vic.id())));

        server.getPlayerList().remove(vic.player());
        // Rejoining under the same name gives the same UUID, the record is found, and no second
        // notice comes in 1300 ticks.
        Client again = join("Vic", false, false);
        tick(1300);
        assertEquals(0, seen(again, notice));
    }

    @Test
    void nicknamesReachClientsAndTheTabList() {
        Client op = join("Op", true, true);
        Client ann = join("Ann", true, false);
        Client vic = join("Vic", false, false);
        run(op, "/zentaza nickname set Ann Captain");
        run(op, "/zentaza silent nickname set Vic Mystery");

        assertTrue(op.got(SyncNicknamesPayload.class).stream()
                .anyMatch(sync -> sync.entries().contains(new NicknameEntry(ann.id(), "Captain"))));
        // Ann's client gets the ASSIGNED status, and the operator's clients get the nickname
        // through the sync payload.
        assertEquals(NicknameStatus.ASSIGNED.code(), ann.got(NicknameResultPayload.class).getLast().status());
        // Operators see account names beside nicknames, except secret ones; others see the nickname.
        assertEquals(List.of("Op", "Captain (Ann)", "Mystery"), tabList(op));
        // Vic has no mod, yet sees nicknames through the tab list packet.
        assertEquals(List.of("Op", "Captain", "Mystery"), tabList(vic));

        Client cy = join("Cy", true, false);
        // A later joiner gets every current nickname in its latest sync, the secret one included.
        assertTrue(cy.got(SyncNicknamesPayload.class).getLast().entries().containsAll(List.of(
                new NicknameEntry(ann.id(), "Captain"), new NicknameEntry(vic.id(), "Mystery"))));
    }

    /** The names in the last tab list update the client got; the account name where none is set. */
    List<String> tabList(Client client) {
        // Entries without a display name fall back to the player's scoreboard name.
        return client.got(ClientboundPlayerInfoUpdatePacket.class).getLast().entries().stream().map(e -> e.displayName() != null
                ? e.displayName().getString() : server.getPlayerList().getPlayer(e.profileId()).getScoreboardName()).toList();
    }

    @Test
    void hiddenArmourIsBlankedForOthersOnly() {
        Client ann = join("Ann", true, false);
        Client bob = join("Bob", true, false);
        ann.player().setItemSlot(EquipmentSlot.HEAD, new ItemStack("minecraft:iron_helmet", 1));
        ann.player().setItemSlot(EquipmentSlot.CHEST, new ItemStack("minecraft:iron_chestplate", 1));
        bob.send(new ArmorVisibilityPayload(ann.id(), 8));
        tick(1);
        // Bob sent the request about Ann's armour, and it changes nothing.
        assertEquals(0, ServerHiddenArmor.hidden(ann.id()), "only the wearer may hide their armour");

        ann.send(new ArmorVisibilityPayload(ann.id(), 8));
        tick(1);
        // After Ann's own request with value 8, Bob's next equipment packet for Ann shows the head
        // empty and the chest kept.
        ClientboundSetEquipmentPacket toBob = bob.got(ClientboundSetEquipmentPacket.class).getLast();
        assertEquals(ann.player().getId(), toBob.getEntity());
        assertEquals(List.of(true, false), empties(toBob));

        // Through the connections' send: Ann still sees her own gear; a bundle sent to Bob is blanked too.
        var gear = new ClientboundSetEquipmentPacket(ann.player().getId(), List.of(
                Pair.of(EquipmentSlot.HEAD, ann.player().getItemBySlot(EquipmentSlot.HEAD)),
                Pair.of(EquipmentSlot.CHEST, ann.player().getItemBySlot(EquipmentSlot.CHEST))));
        ann.player().connection.send(gear);
        // Ann's own connection passes the very same packet object, unaltered.
        assertSame(gear, ann.got(ClientboundSetEquipmentPacket.class).getLast());
        bob.player().connection.send(new ClientboundBundlePacket(List.of(gear)));
        // For Bob, the equipment packet inside a bundle is blanked as well.
        var bundle = bob.got(ClientboundBundlePacket.class).getLast();
        assertEquals(List.of(true, false), empties((ClientboundSetEquipmentPacket) bundle.subPackets().iterator().next()));

        // Value 0 shows both slots to Bob again.
        ann.send(new ArmorVisibilityPayload(ann.id(), 0));
        tick(1);
        assertEquals(List.of(false, false), empties(bob.got(ClientboundSetEquipmentPacket.class).getLast()));
    }

    /** Whether the head and chest slots of the packet are empty. */
    static List<Boolean> empties(ClientboundSetEquipmentPacket packet) {
        // Keeps only the head and chest slots, in packet order, so results read head first for the
        // packets built here.
        return packet.getSlots().stream().filter(s -> s.getFirst() == EquipmentSlot.HEAD || s.getFirst() == EquipmentSlot.CHEST)
                .map(Pair::getSecond).map(ItemStack::isEmpty).toList();
    }

    @Test
    void immersivePosesReachTheTrackersAndEnd() {
        Client ann = join("Ann", true, false);
        Client bob = join("Bob", true, false);
        ImmersivePose sit = new ImmersivePose(ImmersivePose.SIT, 0.0F, 0, 0, 0);
        ann.send(new ImmersivePosePayload(ann.id(), 1, sit));
        tick(1);
        // Ann's pose with sequence 1 reaches Bob, who tracks her, as a sync with her id.
        assertEquals(new SyncImmersivePosePayload(ann.id(), sit), bob.got(SyncImmersivePosePayload.class).getLast());

        // A player who starts tracking mid-pose joins it where it is.
        Client cy = join("Cy", true, false);
        // A tracker who arrives mid-pose gets the pose with SETTLED added.
        assertEquals(sit.with(ImmersivePose.SETTLED), cy.got(SyncImmersivePosePayload.class).getLast().pose());

        // Bob stops tracking Ann; then Ann starts spectating, which ends her pose.
        server.overworld().getChunkSource().chunkMap.zentaza$entityMap().get(ann.player().getId()).removePlayer(bob.player());
        tick(1);
        assertEquals(ImmersivePose.OFF, bob.got(SyncImmersivePosePayload.class).getLast().pose());
        assertEquals(1, cy.got(SyncImmersivePosePayload.class).size());
        // Spectating ends the pose: Cy gets OFF, while Bob, no longer tracking, gets no second OFF
        // and stays at 2.
        ann.player().setSpectator(true);
        tick(1);
        assertEquals(ImmersivePose.OFF, cy.got(SyncImmersivePosePayload.class).getLast().pose());
        assertEquals(2, bob.got(SyncImmersivePosePayload.class).size());
    }

    @Test
    void stopsCleanlyAndStartsAgain() throws IOException {
        Client op = join("Op", true, true);
        Client ann = join("Ann", true, false);
        run(op, "/zentaza nickname set Ann Captain");
        run(op, "/zentaza skin set Ann alpha");
        server.stopServer();
        // Stopping writes nicknames to the world folder and clears the in-memory nicknames and
        // pool.
        assertTrue(Files.exists(root.resolve("world/zentaza/nicknames.json")));
        assertEquals("", ServerNicknames.displayedNickname(ann.id()));
        assertTrue(ServerSkinAssignmentStore.getInstance().pool().isEmpty());

        // A fresh server reads them back. The same names give the same UUIDs, so Ann's nickname
        // and assigned skin return, and the pool again holds alpha.
        server = startServer();
        Client op2 = join("Op", true, true);
        Client ann2 = join("Ann", true, false);
        assertEquals("Captain", ServerNicknames.displayedNickname(ann2.id()));
        assertEquals(alpha, shown(ann2));
        assertEquals("Skin pool (1): alpha", run(op2, "/zentaza skin pool list"));
    }
}
