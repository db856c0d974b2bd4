package com.zentaza.mod.example;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.mixin.StandInWeave;
import com.zentaza.mod.networking.payloads.ProtocolHelloPayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolSessions;
import com.zentaza.mod.neoforge.ZentaZaForge;
import com.zentaza.mod.neoforge.ZentaZaForgeClient;
import java.io.*;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.*;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.*;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.*;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * Plays NeoForge's part and no more: loads the mod on the client dist through its own start
 * ({@link ZentaZaForge} and its subscribers), starts the stand-in integrated server, lets the local
 * player in as an operator, then reads typed lines (see {@link #HELP}) and prints what each player
 * is shown and each mod payload sent.
 */
public final class NeoForgeStart {
    static final String HELP = """
            typed lines: /command | chat text | !join NAME [vanilla] | !leave NAME | !tick [N] | !key MAPPING
              | !click X Y [BUTTON] | !scroll X Y AMOUNT | !type TEXT | !keycode N | !drop PATH... | !move DX DY
              | !screen | !quit""";
    /** The stand-in's primary mouse button. */
    private static final int PRIMARY = 1;

    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus = NeoForge.EVENT_BUS;
    public final Minecraft minecraft = Minecraft.getInstance();
    public MinecraftServer server;
    public ServerPlayer me;
    private final Map<String, Connection[]> others = new LinkedHashMap<>();
    private final Map<Connection, String> routes = new IdentityHashMap<>();
    private final Map<List<?>, Integer> printed = new IdentityHashMap<>();
    private final PrintStream out;
    private Screen shownScreen;

    private NeoForgeStart(PrintStream out) {
        this.out = out;
    }

    /** Loads the mod as NeoForge would, starts the world in {@code gameDir}/saves/world, and lets the player join. */
    public static NeoForgeStart start(Path gameDir, PrintStream out) throws IOException {
        NeoForgeStart host = new NeoForgeStart(out);
        FMLPaths.loadAbsolutePaths(Files.createDirectories(gameDir));
        Connection.payloadSent = host::printPayload;
        StandInWeave.apply(); // the mixins, as applied when the game's classes load
        String modId = ZentaZaForge.class.getAnnotation(Mod.class).value();
        new ZentaZaForge(host.modBus, Dist.CLIENT);
        for (Class<?> subscriber : List.of(ZentaZaForge.CommonSetup.class, ZentaZaForgeClient.class)) {
            host.subscribe(subscriber, modId, Dist.CLIENT);
        }
        for (ParallelDispatchEvent setup : List.of(new FMLCommonSetupEvent(), new FMLClientSetupEvent())) {
            host.modBus.post(setup);
            setup.runEnqueuedWork();
        }

        GameProfile profile = new GameProfile(host.minecraft.getUser().getProfileId(), host.minecraft.getUser().getName());
        host.server = new MinecraftServer(gameDir.resolve("saves/world"));
        host.server.setSingleplayerProfile(profile); // the world runs in this game, which hosts it
        host.server.initServer();
        host.minecraft.setSingleplayerServer(true);
        host.me = StandInWeave.player(host.server.overworld(), profile);
        host.me.setPermissions(PermissionSet.ALL_PERMISSIONS);
        host.minecraft.joinServer(host.server, host.me);
        for (int i = 0; i < 100 && !ProtocolSessions.getInstance().clientProfile(host.minecraft.getConnection()).negotiated(); i++) {
            host.tick(1);
        }
        host.report();
        return host;
    }

    /** Registers the class's static {@code @SubscribeEvent} methods when its annotation names this mod and dist:
     *  lifecycle events on the mod bus, the others on the game bus. */
    void subscribe(Class<?> subscriber, String modId, Dist dist) {
        EventBusSubscriber marker = subscriber.getAnnotation(EventBusSubscriber.class);
        if (marker == null || !marker.modid().equals(modId) || !Arrays.asList(marker.value()).contains(dist)) return;
        for (Method method : subscriber.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
                listen(ParallelDispatchEvent.class.isAssignableFrom(type) ? modBus : gameBus, type, method);
            }
        }
    }

    private static <T extends Event> void listen(IEventBus bus, Class<T> type, Method method) {
        bus.addListener(type, event -> {
            try {
                method.invoke(null, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("subscriber " + method + " failed", e.getCause() != null ? e.getCause() : e);
            }
        });
    }

    /** Handles one typed line; false once it was quit. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        Screen screen = minecraft.gui.screen();
        switch (line.startsWith("!") ? w[0] : line.startsWith("/") ? "/" : "chat") {
            case "/" -> sent(() -> server.getCommands().performPrefixedCommand(me.createCommandSourceStack(), line.trim()));
            case "chat" -> sent(() -> server.getPlayerList().broadcastChatMessage(line, me));
            case "!join" -> join(w[1], w.length < 3 || !w[2].equals("vanilla"));
            case "!leave" -> {
                ServerPlayer player = server.getPlayerList().getPlayer(offlineId(w[1]));
                if (player != null && others.remove(w[1]) != null) server.getPlayerList().remove(player);
            }
            case "!tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "!key" -> {
                KeyMapping key = KeyMapping.get(w[1]);
                if (key == null) out.println("no key mapping " + w[1]);
                else {
                    key.click();
                    tick(1);
                }
            }
            case "!move" -> {
                minecraft.mouseHandler.moveBy(num(w[1]), num(w[2]));
                tick(1);
            }
            case "!click", "!scroll", "!type", "!keycode", "!drop" -> {
                int button = w[0].equals("!click") && w.length > 3 ? Integer.parseInt(w[3]) : PRIMARY;
                // In game (no screen open) the mouse's buttons and wheel go to the game's raw input.
                if (screen == null && w[0].equals("!click")) {
                    minecraft.mouseHandler.onButton(button, 1);
                    minecraft.mouseHandler.onButton(button, 0);
                } else if (screen == null && w[0].equals("!scroll")) minecraft.mouseHandler.onScroll(num(w[3]));
                else if (screen == null && w[0].equals("!keycode")) minecraft.keyboardHandler.keyPress(1, new KeyEvent(Integer.parseInt(w[1]), 0, 0));
                else if (screen == null) out.println("no screen is open");
                else if (w[0].equals("!drop")) screen.onFilesDrop(Arrays.stream(w, 1, w.length).map(Path::of).toList());
                else if (w[0].equals("!type")) line.substring(6).codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
                else if (w[0].equals("!keycode")) screen.keyPressed(new KeyEvent(Integer.parseInt(w[1]), 0, 0));
                else if (w[0].equals("!scroll")) screen.mouseScrolled(num(w[1]), num(w[2]), 0, num(w[3]));
                else {
                    MouseButtonEvent click = new MouseButtonEvent(num(w[1]), num(w[2]), new MouseButtonInfo(button, 0));
                    screen.mouseClicked(click, false);
                    screen.mouseReleased(click);
                }
            }
            case "!screen" -> dumpScreen(screen);
            case "!quit" -> {
                quit();
                return false;
            }
            default -> out.println(HELP);
        }
        report();
        return true;
    }

    /** A line the client sends as a packet: the server handles it on its tick, the client takes the answers on its own. */
    private void sent(Runnable onServer) {
        server.execute(onServer);
        tick(1);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    /** Another player logs in; a client with the mod says hello as its client half does. */
    void join(String name, boolean mod) {
        Connection[] ends = Connection.localPair(mod);
        GameProfile profile = new GameProfile(offlineId(name), name);
        routes.put(ends[0], name + " -> server");
        routes.put(ends[1], "server -> " + name);
        others.put(name, ends);
        server.getPlayerList().placeNewPlayer(ends[1], StandInWeave.player(server.overworld(), profile),
                CommonListenerCookie.createInitial(profile, false));
        if (mod) ends[0].send(new ServerboundCustomPayloadPacket(new ProtocolHelloPayload(2, EnumSet.allOf(ProtocolCapability.class))));
    }

    /** N ticks of the server and the client; the other clients take in what they were sent. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            minecraft.tick();
            others.values().forEach(ends -> ends[0].tick());
            LockSupport.parkNanos(50_000_000); // 20 a second, as the game runs (the file work and the fan's animation run on time)
        }
    }

    /** Leaves the world and stops the server, as the game does when it closes. */
    public void leave() {
        minecraft.disconnect();
        server.getPlayerList().remove(me);
        server.stopServer();
        report();
        Connection.payloadSent = null;
    }

    /** Closes the game: leaves the world, then NeoForge posts the shutdown event on the game bus. */
    public void quit() {
        leave();
        gameBus.post(new GameShuttingDownEvent());
        out.println("game closed");
    }

    private void printPayload(Connection from, Packet<?> packet) {
        Object payload = packet instanceof ClientboundCustomPayloadPacket c ? c.payload() : ((ServerboundCustomPayloadPacket) packet).payload();
        String route = routes.get(from);
        if (route == null && me != null) route = from == me.connection.getConnection() ? "server -> " + me.getScoreboardName() : me.getScoreboardName() + " -> server";
        String text = payload.toString();
        out.println("  payload " + route + ": " + (text.length() > 120 ? text.substring(0, 120) + "..." : text));
    }

    /** Prints what each player was shown since the last report. */
    void report() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            news(player.systemMessages(), player.getScoreboardName() + " sees: ");
        }
        if (minecraft.player != null) {
            news(minecraft.player.systemMessages(), "Player's client shows: ");
            news(minecraft.player.overlayMessages(), "Player's action bar: ");
        }
        Screen screen = minecraft.gui.screen();
        if (screen != shownScreen) out.println("Player's screen: " + (screen == null ? "closed" : screen.getTitle().getString()));
        shownScreen = screen;
    }

    private void news(List<Component> lines, String prefix) {
        int from = printed.getOrDefault(lines, 0);
        for (Component line : lines.subList(Math.min(from, lines.size()), lines.size())) {
            String text = line.getString();
            out.println(prefix + (text.contains("\n") ? "\n    " : "") + text.replace("\n", "\n    "));
        }
        printed.put(lines, lines.size());
    }

    void dumpScreen(Screen screen) {
        if (screen == null) {
            out.println("no screen is open");
            return;
        }
        out.println(screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
        for (AbstractWidget w : screen.children()) {
            out.printf("  %s at %d,%d %dx%d \"%s\"%s%n", w.getClass().getSimpleName(), w.getX(), w.getY(), w.getWidth(), w.getHeight(),
                    w.getMessage() == null ? "" : w.getMessage().getString(), w instanceof EditBox box ? " value \"" + box.getValue() + "\"" : "");
        }
    }

    /** Arguments: the game folder (default {@code run}). */
    public static void main(String[] args) throws IOException {
        NeoForgeStart host = start(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean open = true;
        for (String line; open && (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            open = host.handle(line);
        }
        if (open) host.quit();
    }
}
