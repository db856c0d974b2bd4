/*
 * Drives the real skin screens the way a player would, with synthetic clicks, key and character
 * events, and file drops. wire() prepares the mod once for the class, join() starts a fresh
 * integrated server for each test and joins it as an operator, and leave() closes the screen,
 * disconnects and stops that server. The helpers find widgets by the text they show, collect every
 * text a screen draws in a frame, match translated lines whatever their arguments, and tick server
 * and client until a condition holds. All files and worlds live under one temporary root shared by
 * the whole class.
 */
package com.zentaza.mod.client.gui.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.ZentaZaClient;
import com.zentaza.mod.client.api.ClientNetworkApi;
import com.zentaza.mod.client.gui.widget.SkinListWidget;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.LocalNicknameService;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.client.services.SkinCapes;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.event.CommonEvents;
import com.zentaza.mod.mixin.StandInWeave;
import com.zentaza.mod.networking.ProtocolNetwork;
import com.zentaza.mod.networking.ServerSkinAssignments;
import com.zentaza.mod.networking.payloads.ProtocolHelloPayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolSessions;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player's jobs through the screens: the client, set going by ZentaZaClient, plays as an operator on the
 *  integrated server; the test clicks, types and drops files on the open screen as the player would. */
class SkinMenuJobsTest {
    /**
     * Static, so one folder holds the library and every test's world for the whole class.
     */
    @TempDir static Path root;
    final Minecraft minecraft = Minecraft.getInstance();
    /**
     * The same id is given to the server player, so the client sees its own appearance and
     * nickname changes come back to it.
     */
    final UUID me = minecraft.getUser().getProfileId();
    /**
     * Read again in join(), after the library singleton was reset in wire().
     */
    LocalAssetManager library;
    MinecraftServer server;
    ServerPlayer meOnServer;

    @BeforeAll
    static void wire() throws ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(root);
        // Test classes share the JVM: a library made by an earlier class sits in that class's
        // deleted folder, so this class starts its own.
        java.lang.reflect.Field library = LocalAssetManager.class.getDeclaredField("instance");
        library.setAccessible(true);
        library.set(null, null);
        // These steps run once for the class; join() then only has to build a new server and
        // player for each test.
        ProtocolNetwork.register();
        CommonEvents.init();
        StandInWeave.apply();
        ZentaZaClient.init();
    }

    @BeforeEach
    void join() throws IOException {
        FMLPaths.loadAbsolutePaths(root);
        // Cleared so that a skin worn in an earlier test is not the starting look.
        ClientConfig.getInstance().activeSkinHash = "";
        library = LocalAssetManager.getInstance();
        server = new MinecraftServer(Files.createTempDirectory(root, "world"));
        server.initServer();
        meOnServer = StandInWeave.player(server.overworld(), new GameProfile(me, minecraft.getUser().getName()));
        // Permission level 2 makes the player an operator, which the player-skins panel and the
        // nickname command below rely on.
        meOnServer.setPermissions(new PermissionSet(2));
        minecraft.joinServer(server, meOnServer);
        // Joining is asynchronous; the tests wait until protocol negotiation has finished before
        // any mod payload is sent.
        until(() -> ProtocolSessions.getInstance().clientProfile(minecraft.getConnection()).negotiated());
    }

    @AfterEach
    void leave() {
        minecraft.gui.setScreen(null);
        minecraft.disconnect();
        server.stopServer();
    }

    // The fixture: files, the open screen, clicks, and what the screen draws as text.

    static Path picture(String name, int width, int height, int shade, String format) throws IOException {
        // Opaque alpha, x in red, the shade in green and y in blue, so each shade gives different
        // bytes and a different hash. For example, shade 10 at (3,5) gives 0xFF030A05.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, 0xFF000000 | shade << 8 | x << 16 | y);
        }
        Path file = root.resolve(name);
        ImageIO.write(image, format, file.toFile());
        return file;
    }

    String skin(String name, int shade) throws IOException {
        // Writes a 64x64 PNG and imports it; the tests expect the file name without its extension
        // to become the friendly name.
        return library.importSkin(picture(name + ".png", 64, 64, shade, "png")).hash();
    }

    Screen screen() {
        return minecraft.gui.screen();
    }

    static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** The first widget of the open screen whose text reads as the key's. */
    AbstractWidget widget(String key) {
        return reading(text(key));
    }

    AbstractWidget reading(String shown) {
        // orElseThrow fails the test with NoSuchElementException when no child of the screen reads
        // that text.
        return screen().children().stream().filter(w -> w.getMessage().getString().equals(shown)).findFirst().orElseThrow();
    }

    void click(double x, double y, int button) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        screen().mouseClicked(event, false);
        // Sends both the press and the release at the same point, so the screen receives a
        // complete click.
        screen().mouseReleased(event);
    }

    void press(AbstractWidget widget) {
        // Clicks the widget's centre with button 1, the button these tests use for ordinary
        // clicks.
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 1);
    }

    /** Every text the open screen draws this frame, run together without spaces. */
    String shown() {
        StringBuilder texts = new StringBuilder();
        // Only the two text overloads are overridden, so shapes and textures are ignored; the
        // pointer is off-screen at (-1,-1) with partial tick 0.
        screen().extractRenderState(new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
                texts.append(text.getString());
            }

            @Override
            public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
                texts.append(text);
            }
        }, -1, -1, 0);
        // Spaces are dropped, so callers must strip them from expected text as well.
        return texts.toString().replace(" ", "");
    }

    /** Whether the screen draws the key's line this frame, whatever its arguments. */
    boolean shows(String key) {
        // Each argument becomes a NUL, the line is split at the NULs, and limit -1 keeps empty
        // trailing parts. The quoted parts are joined with a lazy ".*?", so a line such as
        // "Imported %s of %s" matches whatever numbers are drawn. Up to three arguments are
        // covered.
        String[] parts = text(key, "\0", "\0", "\0").replace(" ", "").split("\0", -1);
        return Pattern.compile(Arrays.stream(parts).map(Pattern::quote).collect(Collectors.joining(".*?"))).matcher(shown()).find();
    }

    /** Server and client tick, and the screen is drawn, until done holds. */
    void until(BooleanSupplier done) {
        // At most 1000 rounds of about 2 ms each; if done still fails afterwards, the assert below
        // ends the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            server.tickServer(() -> true);
            minecraft.tick();
            // Drawing the open screen each round runs its frame work just as it runs in play.
            if (screen() != null) shown();
            LockSupport.parkNanos(2_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    PlayerSkinMenuScreen openMenu() {
        // Opening from the pause screen makes closing the menu return there, which the confirm
        // test checks.
        minecraft.gui.setScreen(new PauseScreen(true));
        press(widget("zentaza.menu.skins"));
        return assertInstanceOf(PlayerSkinMenuScreen.class, screen());
    }

    /** Clicks a skin's tile in the list (tiles of three columns, the list unscrolled). */
    void clickTile(String hash, int button) {
        SkinListWidget list = (SkinListWidget) widget("zentaza.menu.skins");
        // The tile's position follows the list's order of hashes.
        int index = list.children().stream().map(e -> e.getMetadata().hash()).toList().indexOf(hash);
        int step = list.entryTileSize() + SkinListWidget.GAP;
        // Three tiles per row: index 4 is column 1, row 1, so the click lands at list x plus step
        // plus 10, list y plus step plus 10, with the 10-pixel inset putting it inside the tile.
        click(list.getX() + index % 3 * step + 10, list.getY() + index / 3 * step + 10, button);
    }

    /** Clicks row {@code row} of a context menu opened at (x, y): 13-pixel rows under a 2-pixel frame. */
    void clickRow(int x, int y, int row) {
        // For example, row 3 of a menu opened at y = 60 is clicked at 60 + 2 + 39 + 6 = 107, the
        // middle of that row.
        click(x + 20, y + 2 + row * 13 + 6, 1);
    }

    // The jobs

    @Test
    void theMenuOpensFromTheTitleScreenAndTheGameMenu() {
        minecraft.gui.setScreen(new TitleScreen());
        press(widget("zentaza.menu.skins"));
        // Closing the menu returns to the title screen it was opened from.
        assertInstanceOf(PlayerSkinMenuScreen.class, screen()).onClose();
        assertInstanceOf(TitleScreen.class, screen());
        openMenu();
    }

    @Test
    void aSkinIsListedSelectedAndWornOnConfirm() throws IOException {
        skin("Aaron", 10);
        String abby = skin("Abby", 11);
        openMenu();
        // Selecting the tile alone does not wear the skin; Confirm writes the config and applies
        // the appearance.
        clickTile(abby, 1);
        press(widget("zentaza.button.confirm"));
        assertEquals(abby, ClientConfig.getInstance().activeSkinHash);
        assertEquals("local_skin:" + abby, PlayerAppearanceService.getInstance().getAppearance(me).getSkinId());
        assertInstanceOf(PauseScreen.class, screen(), "the menu closes once the skin is worn");
    }

    @Test
    void uploadedSkinsEnterTheLibraryAndABrokenFileIsRefusedWithItsReason() throws IOException {
        openMenu();
        press(widget("zentaza.button.upload_skin"));
        Screen upload = assertInstanceOf(UploadScreen.class, screen());
        // A text file with a .png name, so it passes the extension but is not a readable image.
        Path broken = Files.writeString(root.resolve("broken.png"), "not a picture");
        // Two valid files, one PNG and one GIF, are dropped together with the broken one; the
        // broken file is refused while the others are still imported.
        upload.onFilesDrop(List.of(picture("Cara.png", 64, 64, 12, "png"), picture("Dora.gif", 64, 64, 13, "gif"), broken));
        List<String> names = library.getAllSkins().stream().map(AssetMetadata::friendlyName).toList();
        assertTrue(names.containsAll(List.of("Cara", "Dora")));
        // Each refusal reads as the file name, a colon and the reason; the reason is stripped of
        // spaces to match shown().
        assertTrue(shown().contains("broken.png:" + text("zentaza.skin.error.invalid_image").replace(" ", "")), shown());
        assertTrue(shows("zentaza.import.done"));
        press(reading(CommonComponents.GUI_DONE.getString()));
        assertInstanceOf(PlayerSkinMenuScreen.class, screen());
    }

    @Test
    void theStarOnATileFavouritesItsSkinAndTheTileMovesToTheFront() throws IOException {
        String starred = skin("Adam", 17);
        skin("Ada", 18);
        openMenu();
        SkinListWidget list = (SkinListWidget) widget("zentaza.menu.skins");
        int index = list.children().stream().map(e -> e.getMetadata().hash()).toList().indexOf(starred);
        // The skin must not already be first, or moving to the front could not be observed.
        assertTrue(index > 0);
        // The pointer rests on the tile's star while a frame is drawn, then clicks there.
        int step = list.entryTileSize() + SkinListWidget.GAP;
        // Mouse handler coordinates are in window pixels, so GUI coordinates are multiplied by
        // this ratio; at GUI scale 2 it is 2.
        double pixels = (double) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
        // The 5-pixel offset from the tile's corner lands on the star.
        minecraft.mouseHandler.onMove(minecraft.getWindow().handle(), (list.getX() + index % 3 * step + 5) * pixels,
                (list.getY() + index / 3 * step + 5) * pixels, 0, 0);
        // A tick between the move and the click lets the hover register first.
        minecraft.tick();
        minecraft.mouseHandler.onButton(1, 1);
        // Press (action 1) then release (action 0), as the window would report them.
        minecraft.mouseHandler.onButton(1, 0);
        assertTrue(library.isFavorite(starred));
        // Favouriting takes effect at once, but the list reorders later, so the test waits for it.
        until(() -> list.children().stream().map(e -> e.getMetadata().hash()).toList().indexOf(starred) < index);
    }

    @Test
    void theContextMenuFavouritesRenamesAndDeletesOnTheSecondClick() throws IOException {
        String hash = skin("Abel", 14);
        String marked = skin("Abe", 15);
        PlayerSkinMenuScreen menu = openMenu();
        menu.openSkinContextMenu(library.getMetadata(hash), 100, 60);
        // Row 0 is favourite.
        clickRow(100, 60, 0);
        assertTrue(library.isFavorite(hash));

        menu.openSkinContextMenu(library.getMetadata(hash), 100, 60);
        clickRow(100, 60, 1);
        ((net.minecraft.client.gui.components.EditBox) widget("zentaza.context.rename")).setValue("Abelard");
        // The key press on the menu commits the rename box's value.
        menu.keyPressed(new KeyEvent(40, 0, 0));
        assertEquals("Abelard", library.getMetadata(hash).friendlyName());

        // Favourite, rename, cape, delete: the first click on delete only arms it.
        menu.openSkinContextMenu(library.getMetadata(hash), 100, 60);
        // The first click on row 3 only arms the delete, so the metadata is still there; the
        // second click on the same row deletes it.
        clickRow(100, 60, 3);
        assertNotNull(library.getMetadata(hash));
        clickRow(100, 60, 3);
        assertNull(library.getMetadata(hash));

        // Delete mode: a click marks a tile, and Confirm, now a delete button, deletes what is marked.
        press(widget("zentaza.context.delete"));
        clickTile(marked, 1);
        assertTrue(menu.isMarkedForDeletion(library.getMetadata(marked)));
        List<AbstractWidget> delete = screen().children().stream()
                .filter(w -> w.getMessage().getString().equals(text("zentaza.context.delete"))).toList();
        // In delete mode two widgets read as delete: the mode button and Confirm; the last one is
        // Confirm.
        press(delete.getLast());
        assertNull(library.getMetadata(marked));
        // Deleting what is marked also leaves delete mode.
        assertFalse(menu.isDeleteMode());
    }

    @Test
    void theBodyWidthButtonSwitchesTheArmsAndTheWebsiteLinksOpen() throws IOException {
        String hash = skin("Abbot", 16);
        openMenu();
        clickTile(hash, 1);
        // The starting preference is not fixed, so the test only checks that a second press flips
        // the first result.
        press(bodyWidth());
        String first = library.getSkinModelPreference(hash);
        press(bodyWidth());
        assertEquals("slim".equals(first) ? "classic" : "slim", library.getSkinModelPreference(hash));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            press(widget("zentaza.button.skin_websites"));
            press(widget("zentaza.button.website_normal"));
            press(widget("zentaza.button.skin_websites"));
            press(widget("zentaza.button.website_hd"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[open link] https://laby.net/skins"), printed.toString());
        assertTrue(printed.toString().contains("[open link] https://mcskins.top/128x128/"), printed.toString());
    }

    AbstractWidget bodyWidth() {
        // An empty argument leaves the label's fixed prefix, which startsWith matches whatever
        // width is shown.
        String body = text("zentaza.menu.body_width", "");
        return screen().children().stream().filter(w -> w.getMessage().getString().startsWith(body)).findFirst().orElseThrow();
    }

    @Test
    void theCapeScreenPicksABuiltInCapeImportsCapesAndRemovesOne() throws IOException {
        String hash = skin("Abner", 17);
        openMenu();
        clickTile(hash, 1);
        press(widget("zentaza.button.cape"));
        Screen capes = assertInstanceOf(CapeSelectionScreen.class, screen());
        // Two valid 64x32 capes and a GIF that has only a header.
        capes.onFilesDrop(List.of(picture("Aurora.png", 64, 32, 1, "png"), picture("Comet.gif", 64, 32, 2, "gif"),
                Files.writeString(root.resolve("Broken.gif"), "GIF89a, then nothing")));
        List<AssetMetadata> imported = library.getAllCapes();
        // Capes are listed in drop order, and the broken GIF adds nothing.
        assertEquals(List.of("Aurora", "Comet"), imported.stream().map(AssetMetadata::friendlyName).toList());
        String cape = imported.getFirst().hash();
        assertTrue(shown().contains("Broken.gif:") && shows("zentaza.cape.error.dimensions"), shown());

        // The grid starts at (16, 38): the built-in section's row under its 14-pixel header, then
        // the library's, after a 6-pixel gap and its own header; cells are 44 by 60.
        click(20, 38 + 14 + 10, 1);
        assertNull(SkinCapes.assigned(hash), "the built-in \"no cape\"");
        // 38 + 14 + 60 + 6 + 14 = 132 is the top of the library's row, and the extra 10 puts the
        // click inside its first cell at 142.
        int localY = 38 + 14 + 60 + 6 + 14 + 10;
        click(20, localY, 1);
        assertEquals("local_cape:" + cape, SkinCapes.assigned(hash));

        // Right click: favourite, wear on elytra, edit, delete; delete takes one click here.
        click(20, localY, 3);
        // Row 3 is delete, which acts on the first click in this menu.
        clickRow(20, localY, 3);
        assertNull(library.getMetadata(cape));
        // Deleting the cape also clears the skin's assignment to it.
        assertNull(SkinCapes.assigned(hash));
    }

    @Test
    void anAnimatedCapeIsTrimmedReversedSpedUpAndSavedInTheLibrary() throws IOException {
        String hash = skin("Abram", 19);
        // The cape tests share the library: each leaves it without capes.
        library.getAllCapes().forEach(c -> library.delete(c.hash()));
        Path gif = root.resolve("Pulse.gif");
        // The GIF is written with default parameters, three solid frames of red, green and blue.
        var writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (var out = ImageIO.createImageOutputStream(gif.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int rgb : new int[] {0xFF0000, 0x00FF00, 0x0000FF}) {
                var frame = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
                // p walks every pixel in row-major order: x is p % 64, y is p / 64.
                for (int p = 0; p < 64 * 32; p++) frame.setRGB(p % 64, p / 64, rgb);
                writer.writeToSequence(new javax.imageio.IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        openMenu();
        clickTile(hash, 1);
        press(widget("zentaza.button.cape"));
        screen().onFilesDrop(List.of(gif));
        // The library held no capes before this drop, so the first cape is the one just imported.
        String cape = library.getAllCapes().getFirst().hash();
        int localY = 38 + 14 + 60 + 6 + 14 + 10;
        click(20, localY, 1);
        click(20, localY, 3);
        // Row 2 of the cape's context menu opens the animation editor.
        clickRow(20, localY, 2);

        // Frames 2 to 3 of the red, green, blue GIF, reversed, at 1.25 times 100 ms.
        press(widget("zentaza.cape.editor.start_later"));
        assertTrue(shown().contains(text("zentaza.cape.editor.start", 2).replace(" ", "")), shown());
        press(widget("zentaza.cape.editor.reverse"));
        press(widget("zentaza.cape.editor.faster"));
        press(widget("zentaza.cape.editor.save"));
        String edited = library.getAllCapes().getFirst().hash();
        // Saving writes a new file, so the edited cape gets a new hash.
        assertNotEquals(cape, edited);
        assertEquals("local_cape:" + edited, SkinCapes.assigned(hash), "the skin keeps its cape");
        // 100 ms divided by 1.25 is 80 ms per frame; the two frames kept are numbered 0 and 1.
        assertEquals(List.of(new AnimationMetadata.FrameData(80, 0), new AnimationMetadata.FrameData(80, 1)),
                library.getAnimationMetadata(edited).frames());
        BufferedImage atlas = ImageIO.read(library.getMetadata(edited).path().toFile());
        // Frames are stacked vertically, 2 × 32 = 64 rows. Green and blue reversed become blue
        // then green, so y 5 is blue and y 37 is green.
        assertEquals(64, atlas.getHeight());
        assertEquals(0xFF0000FF, atlas.getRGB(5, 5));
        assertEquals(0xFF00FF00, atlas.getRGB(5, 37));
        library.delete(edited);
    }

    @Test
    void theNicknameIsChosenInItsDialog() {
        openMenu();
        press(widget("zentaza.screen.nickname.title"));
        Screen dialog = assertInstanceOf(NicknameScreen.class, screen());
        for (int i = 0; i < 40; i++) dialog.keyPressed(new KeyEvent(42, 0, 0));
        "Captain".codePoints().forEach(c -> dialog.charTyped(new CharacterEvent(c, 0)));
        press(reading(CommonComponents.GUI_DONE.getString()));
        assertInstanceOf(PlayerSkinMenuScreen.class, screen());
        // The chosen nickname is stored locally at once; the shown name only changes after the
        // server round trip.
        assertEquals("Captain", LocalNicknameService.nickname());
        until(() -> "Captain".equals(LocalNicknameService.shownName()));
    }

    /** Bob joins the server with the mod. */
    GameProfile joinBob() {
        // An in-memory connection pair: the server side goes to placeNewPlayer, and the other end
        // sends Bob's hello.
        Connection[] bob = Connection.localPair(true);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Bob".getBytes()), "Bob");
        server.getPlayerList().placeNewPlayer(bob[1], StandInWeave.player(server.overworld(), profile),
                CommonListenerCookie.createInitial(profile, false));
        // A hello with every capability makes the server treat Bob as a client running the mod.
        bob[0].send(new ServerboundCustomPayloadPacket(new ProtocolHelloPayload(2, EnumSet.allOf(ProtocolCapability.class))));
        return profile;
    }

    @Test
    void aRefusedNicknameIsToldAndANameAnAdminGaveIsNotChosen() {
        joinBob();
        openMenu();
        press(widget("zentaza.screen.nickname.title"));
        "Bob".codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
        press(reading(CommonComponents.GUI_DONE.getString()));
        // The name is refused because the player Bob already uses it.
        until(() -> shows("zentaza.nickname.taken"));
        // The dialog opens on the name the player is shown by: still none.
        press(widget("zentaza.screen.nickname.title"));
        // The refused name was not adopted, so the box starts empty.
        assertEquals("", ((EditBox) widget("zentaza.screen.nickname.title")).getValue());
        screen().onClose();

        // The operator assigns the nickname by a server command instead of through the dialog.
        server.getCommands().performPrefixedCommand(meOnServer.createCommandSourceStack(),
                "/zentaza nickname set " + minecraft.getUser().getName() + " Captain");
        until(() -> "Captain".equals(LocalNicknameService.shownName()));
        press(widget("zentaza.screen.nickname.title"));
        // With an assigned name the nickname button does not open the dialog; the menu shows why.
        assertInstanceOf(PlayerSkinMenuScreen.class, screen(), "an admin's name is not the player's to choose");
        assertTrue(shows("zentaza.nickname.assigned"));
    }

    @Test
    void filesDroppedOnTheMenuAreImported() throws IOException {
        PlayerSkinMenuScreen menu = openMenu();
        // A 128x64 skin has no resolution of its own; its tile still draws.
        menu.onFilesDrop(List.of(picture("Edda.png", 64, 64, 20, "png"), picture("Enzo.png", 128, 64, 21, "png")));
        SkinListWidget list = (SkinListWidget) widget("zentaza.menu.skins");
        assertTrue(list.children().stream().map(entry -> entry.getMetadata().friendlyName()).toList().containsAll(List.of("Edda", "Enzo")));
        assertTrue(shows("zentaza.import.done"));
    }

    @Test
    void operatorsGiveRandomiseShuffleRestoreAndKeepThePoolFromThePlayerSkinsPanel() throws IOException {
        String hash = skin("Abigail", 18);
        GameProfile profile = joinBob();
        // The tab list the server's player-info packets fill.
        minecraft.getConnection().addPlayer(meOnServer.getGameProfile());
        // Both profiles are added by hand, since the panel lists players from the tab list.
        minecraft.getConnection().addPlayer(profile);

        openMenu();
        press(widget("zentaza.screen.player_skins.title"));
        assertInstanceOf(PlayerSkinsScreen.class, screen());
        press(widget("zentaza.player_skins.all"));
        // The list's first row starts 24 pixels below the all button.
        int listTop = widget("zentaza.player_skins.all").getY() + 24;
        AbstractWidget catalogTab = widget("zentaza.player_skins.your_skins");
        AbstractWidget poolTab = widget("zentaza.player_skins.pool");
        int skinsX = catalogTab.getX();
        // Clicks inside the 18-pixel action column at the right edge of the pool tab, 6 pixels
        // from its left side.
        int actionX = poolTab.getX() + poolTab.getWidth() - 18 + 6;
        // The catalog is scrolled a row per notch until the skin is the top row.
        int index = library.getAllSkins().stream().map(AssetMetadata::hash).toList().indexOf(hash);
        // Each notch of -1 scrolls one row, so index notches bring the skin to the top row.
        for (int i = 0; i < index; i++) screen().mouseScrolled(skinsX + 5, listTop + 5, 0, -1);

        // The top row's action adds the skin to the pool; clicking its name below gives it to
        // everyone selected.
        click(actionX, listTop + 9, 1);
        until(() -> shows("zentaza.player_skins.done.pool_add"));
        click(skinsX + 30, listTop + 9, 1);
        until(() -> shows("zentaza.player_skins.done.give"));
        String given = ServerSkinAssignments.shownSkin(me)[0];
        // Both players were selected with all, so both are shown the same skin.
        assertEquals(given, ServerSkinAssignments.shownSkin(profile.id())[0]);
        press(widget("zentaza.player_skins.random"));
        until(() -> shows("zentaza.player_skins.done.random"));
        press(widget("zentaza.player_skins.shuffle"));
        until(() -> shows("zentaza.player_skins.nothing.shuffle"));
        press(widget("zentaza.player_skins.restore"));
        until(() -> shows("zentaza.player_skins.done.restore"));
        // The admin view reaches the client after the server's reply, so the test waits for the
        // empty assignment list.
        until(() -> ClientNetworkApi.actions().skinAdminView().assigned().isEmpty());

        press(poolTab);
        // On the pool tab the same action column removes the skin from the pool.
        click(actionX, listTop + 9, 1);
        until(() -> shows("zentaza.player_skins.done.pool_remove"));
        until(() -> ClientNetworkApi.actions().skinAdminView().pool().isEmpty());
    }
}
