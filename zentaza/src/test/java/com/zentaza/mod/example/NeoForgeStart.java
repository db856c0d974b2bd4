package com.zentaza.mod.example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zentaza.mod.client.gui.widget.ErrorToast;
import com.zentaza.mod.client.rendering.WorldPose;
import com.zentaza.mod.mixin.StandInWeave;
import com.zentaza.mod.networking.payloads.ProtocolHelloPayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolSessions;
import com.zentaza.mod.neoforge.ZentaZaForge;
import com.zentaza.mod.neoforge.ZentaZaForgeClient;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import journeymap.client.texture.IgnSkin;
import journeymap.client.texture.TextureCache;
import lain.mods.cos.api.CosArmorAPI;
import lain.mods.cos.impl.ModObjects;
import lain.mods.cos.impl.network.payload.PayloadSyncCosArmor;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.*;
import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.*;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.*;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.common.network.server.SPacketSyncStack;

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
              | !screen | !as NAME /command | !suggest /partial command | !dimension NAME | !equip NAME SLOT ITEM
              | !gear NAME | !faces | !avatars | !block X Y Z BLOCK | !terrain | !title | !play | !quit""";
    /** The stand-in's primary mouse button. */
    private static final int PRIMARY = 1;
    /** Cosmetic Armor Reworked's slots, by index. */
    private static final List<String> COSMETIC_SLOTS = List.of("feet", "legs", "chest", "head");

    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus = NeoForge.EVENT_BUS;
    public final Minecraft minecraft = Minecraft.getInstance();
    public MinecraftServer server;
    public ServerPlayer me;
    private final Map<String, Connection[]> others = new LinkedHashMap<>();
    private final Map<Connection, String> routes = new IdentityHashMap<>();
    private final Map<List<?>, Integer> printed = new IdentityHashMap<>();
    private final Set<ErrorToast> toastsShown = Collections.newSetFromMap(new WeakHashMap<>());
    private final PrintStream out;
    private Screen shownScreen;
    private final Path world;
    private final boolean remote;
    /** What each player's client was last sent of each player's gear: recipient -> "WEARER SLOT" -> stack. */
    private final Map<String, Map<String, String>> gear = new HashMap<>();
    /** The accessory's own renderer, as its mod registers it as it loads: the item drawn as a plate across the belt, in front of the body. */
    private static final ICurioRenderer PLATE = (stack, slot, pose, renderer, buffers, light, swing, swingAmount, partialTick, age, headYaw, headPitch) -> {
        Identifier id = Identifier.tryParse(stack.getItem().id());
        ((SubmitNodeCollector) buffers).submitCustomGeometry((PoseStack) pose, RenderTypes.entityCutoutNoCull(
                Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png")), new Plate(stack.getItem()));
    };

    private NeoForgeStart(PrintStream out, Path world, boolean remote) {
        this.out = out;
        this.world = world;
        this.remote = remote;
    }

    /** Loads the mod as NeoForge would, starts the world in {@code gameDir}/saves/world, and lets the player join. */
    public static NeoForgeStart start(Path gameDir, PrintStream out) throws IOException {
        return start(gameDir, out, false);
    }

    /** As {@link #start(Path, PrintStream)}; {@code remote}: the world runs as a server on another machine. */
    public static NeoForgeStart start(Path gameDir, PrintStream out, boolean remote) throws IOException {
        NeoForgeStart host = new NeoForgeStart(out, gameDir.resolve("saves/world"), remote);
        FMLPaths.loadAbsolutePaths(Files.createDirectories(gameDir));
        Connection.payloadSent = host::crossed;
        StandInWeave.apply(); // the mixins, as applied when the game's classes load
        // The other mods on the list load too, each registering its payloads.
        ModObjects.load();
        SPacketSyncStack.register();
        String modId = ZentaZaForge.class.getAnnotation(Mod.class).value();
        new ZentaZaForge(host.modBus, Dist.CLIENT);
        for (Class<?> subscriber : List.of(ZentaZaForge.CommonSetup.class, ZentaZaForgeClient.class)) {
            host.subscribe(subscriber, modId, Dist.CLIENT);
        }
        for (ParallelDispatchEvent setup : List.of(new FMLCommonSetupEvent(), new FMLClientSetupEvent())) {
            host.modBus.post(setup);
            setup.runEnqueuedWork();
        }
        // As the game makes its GUI renderer: the renderers of pictures drawn in the GUI.
        host.modBus.post(new RegisterPictureInPictureRenderersEvent(host.minecraft.gameRenderer.guiRenderer()));

        host.play();
        return host;
    }

    /**
     * Lets the local player join the world as an operator: the world this game runs is started
     * (again); a remote server keeps running, and the client joins it as a server on another machine.
     */
    void play() {
        GameProfile profile = new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName());
        if (server == null || !remote) {
            server = new MinecraftServer(world);
            if (!remote) server.setSingleplayerProfile(profile); // the world runs in this game, which hosts it
            server.initServer();
        }
        minecraft.setSingleplayerServer(!remote);
        minecraft.setCurrentServer(remote ? new ServerData("Minecraft Server", "localhost") : null);
        if (minecraft.gui.screen() != null) minecraft.gui.setScreen(null); // the title screen closes as the world opens
        me = StandInWeave.player(server.overworld(), profile);
        me.setPermissions(PermissionSet.ALL_PERMISSIONS);
        minecraft.joinServer(server, me);
        for (int i = 0; i < 100 && !ProtocolSessions.getInstance().clientProfile(minecraft.getConnection()).negotiated(); i++) {
            tick(1);
        }
        report();
    }

    /** Leaves the world for the title screen; a world this game runs stops with it. */
    void title() {
        minecraft.disconnect();
        server.getPlayerList().remove(me);
        if (!remote) {
            server.stopServer();
            others.clear();
        }
        minecraft.gui.setScreen(new TitleScreen());
    }

    /** Registers the class's static {@code @SubscribeEvent} methods when its annotation names this mod and dist:
     *  lifecycle events on the mod bus, the others on the game bus. */
    void subscribe(Class<?> subscriber, String modId, Dist dist) {
        EventBusSubscriber marker = subscriber.getAnnotation(EventBusSubscriber.class);
        if (marker == null || !marker.modid().equals(modId) || !Arrays.asList(marker.value()).contains(dist)) return;
        for (Method method : subscriber.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
                listen(ParallelDispatchEvent.class.isAssignableFrom(type) || IModBusEvent.class.isAssignableFrom(type) ? modBus : gameBus,
                        type, method);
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
                // Grabbed in game the motion turns the camera; over a screen it moves the pointer.
                minecraft.mouseHandler.moveBy(num(w[1]), num(w[2]));
                tick(1);
            }
            case "!click", "!scroll", "!type", "!keycode", "!drop" -> {
                int button = w[0].equals("!click") && w.length > 3 ? Integer.parseInt(w[3]) : PRIMARY;
                // Over a screen the pointer goes to X,Y first and a frame is drawn there; then the
                // mouse's button or wheel acts at the pointer. In game they go to the raw input.
                if (screen != null && (w[0].equals("!click") || w[0].equals("!scroll"))) point(num(w[1]), num(w[2]));
                if (w[0].equals("!click")) {
                    minecraft.mouseHandler.onButton(button, 1);
                    minecraft.mouseHandler.onButton(button, 0);
                } else if (w[0].equals("!scroll")) minecraft.mouseHandler.onScroll(num(w[w.length - 1]));
                else if (screen == null && w[0].equals("!keycode")) minecraft.keyboardHandler.keyPress(1, new KeyEvent(Integer.parseInt(w[1]), 0, 0));
                else if (screen == null) out.println("no screen is open");
                else if (w[0].equals("!drop")) screen.onFilesDrop(Arrays.stream(w, 1, w.length).map(Path::of).toList());
                else if (w[0].equals("!type")) line.substring(6).codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
                else screen.keyPressed(new KeyEvent(Integer.parseInt(w[1]), 0, 0));
            }
            case "!screen" -> dumpScreen(screen);
            case "!as" -> {
                ServerPlayer player = online(w[1]);
                String command = line.trim().split("\\s+", 3)[2];
                if (player != null) sent(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
            }
            case "!suggest" -> {
                // The server answers the client's request with the completions the player may use.
                String typed = line.stripLeading().substring(Math.min(9, line.stripLeading().length()));
                List<String> offered = server.getCommands().getDispatcher().getCompletionSuggestions(
                        typed.startsWith("/") ? typed.substring(1) : typed, me.createCommandSourceStack()).join().getList();
                out.println("Player's client offers: " + (offered.isEmpty() ? "nothing" : String.join(", ", offered)));
            }
            case "!dimension" -> {
                ServerPlayer player = online(w[1]);
                if (player != null) sent(() -> {
                    player.changeDimension(player.level() == server.overworld() ? otherLevel() : server.overworld());
                    out.println(w[1] + " is now in " + (player.level() == server.overworld() ? "the overworld" : "the other dimension"));
                });
            }
            case "!equip" -> {
                ServerPlayer player = online(w[1]);
                if (player != null && w.length > 3 && slot(w[2])) sent(() -> equip(player, w[2], new ItemStack(w[3], 1)));
                else if (player != null) out.println("slots: head, chest, legs, feet, cosmetic:SLOT, curios:SLOT");
            }
            case "!gear" -> {
                for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
                    if (viewer.getScoreboardName().equals(w[1])) continue;
                    List<String> seen = gear.getOrDefault(viewer.getScoreboardName(), Map.of()).entrySet().stream()
                            .filter(e -> e.getKey().startsWith(w[1] + " ")).map(e -> e.getKey().substring(w[1].length() + 1) + " " + e.getValue())
                            .sorted().toList();
                    out.println(viewer.getScoreboardName() + "'s client was sent " + w[1] + "'s gear: "
                            + (seen.isEmpty() ? "nothing" : String.join(", ", seen)));
                }
            }
            case "!faces" -> {
                if (minecraft.getConnection() == null) out.println("not in a world");
                else minecraft.getConnection().getOnlinePlayers().stream().map(PlayerInfo::getProfile)
                        .sorted(Comparator.comparing(GameProfile::name)).forEach(this::printFace);
            }
            case "!avatars" -> {
                if (minecraft.level == null) out.println("not in a world");
                else minecraft.level.players().stream().sorted(Comparator.comparing(AbstractClientPlayer::getScoreboardName))
                        .forEach(this::printAvatar);
            }
            case "!block" -> {
                // The server sets the block, and the example hands the client's level the same block (no block-update packet crosses).
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                sent(() -> {
                    me.level().setBlockAndUpdate(pos, new BlockState(w[4]));
                    minecraft.level.setBlockAndUpdate(pos, me.level().getBlockState(pos));
                });
            }
            case "!terrain" -> {
                if (minecraft.level == null) out.println("not in a world");
                else printTerrain();
            }
            case "!title" -> {
                if (minecraft.player == null) out.println("not in a world");
                else title();
            }
            case "!play" -> {
                if (minecraft.player != null) out.println("already in the world");
                else play();
            }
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

    /** The pointer moves to a point of the open screen (GUI units), and a frame is drawn with it there. */
    private void point(double x, double y) {
        double pixels = (double) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
        double fromX = minecraft.mouseHandler.xpos();
        double fromY = minecraft.mouseHandler.ypos();
        minecraft.mouseHandler.onMove(minecraft.getWindow().handle(), x * pixels, y * pixels, x * pixels - fromX, y * pixels - fromY);
        tick(1);
    }

    /** The toasts the open screen shows (the lists of the mod's toasts it keeps), each printed once, as its lines read. */
    private void printToasts() {
        Screen screen = minecraft.gui.screen();
        for (Class<?> type = screen == null ? Screen.class : screen.getClass(); type != Screen.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(field.getType()) || Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    for (Object element : List.copyOf((List<?>) field.get(screen))) {
                        if (element instanceof ErrorToast toast && toastsShown.add(toast)) out.println("Player's toast: " + read(toast));
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // not a list the screen lets anyone read
                }
            }
        }
    }

    /** A toast's text as it is drawn, line after line. */
    private static String read(ErrorToast toast) {
        StringJoiner lines = new StringJoiner(" ");
        toast.render(new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
                lines.add(text);
            }
        }, 0, 0);
        return lines.toString();
    }

    private ServerPlayer online(String name) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getScoreboardName().equals(name)) return player;
        }
        out.println("no player " + name + " is online");
        return null;
    }

    private ServerLevel otherLevel() {
        for (ServerLevel level : server.getAllLevels()) {
            if (level != server.overworld()) return level;
        }
        return server.overworld();
    }

    private static boolean slot(String slot) {
        return COSMETIC_SLOTS.contains(slot.replaceFirst("^cosmetic:", "")) || slot.startsWith("curios:") && slot.length() > 7;
    }

    /** Puts the item in the player's armour slot, Cosmetic Armor Reworked's cosmetic slot or a Curios slot, on the server. */
    private static void equip(ServerPlayer player, String slot, ItemStack stack) {
        if (slot.startsWith("cosmetic:")) {
            CosArmorAPI.getCAStacks(player.getUUID()).setStackInSlot(COSMETIC_SLOTS.indexOf(slot.substring(9)), stack);
        } else if (slot.startsWith("curios:")) {
            CuriosRendererRegistry.register(stack.getItem(), PLATE);
            CuriosApi.getCuriosInventory(player).orElseThrow().setEquippedCurio(slot.substring(7), 0, stack);
        } else {
            player.setItemSlot(EquipmentSlot.valueOf(slot.toUpperCase(Locale.ROOT)), stack);
        }
    }

    /** JourneyMap's own face lookup for the player, and the face's colour at one pixel of the head. */
    private void printFace(GameProfile profile) {
        int abgr = IgnSkin.getFace(profile).getPixels().getPixelABGR(12, 12);
        out.printf("JourneyMap's face of %s: %s, at 12,12 #%08x (ARGB)%n", profile.name(), TextureCache.getPlayerSkinLocation(profile),
                abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
    }

    /** What the player's avatar was last drawn in on this client: skin (texture, model), cape, elytra, and whether it was posed. */
    private void printAvatar(AbstractClientPlayer player) {
        SubmitNodeStorage drawn = minecraft.levelRenderer.lastDrawn.get(player.getId());
        if (drawn == null) {
            out.println(player.getScoreboardName() + " was not drawn on Player's client");
            return;
        }
        String skin = "none", cape = "none", elytra = "none", pose = "no pose", accessories = "";
        for (SubmitNodeStorage.Submitted draw : drawn.submitted) {
            String texture = draw.renderType() == null ? "" : draw.renderType().texture().map(Object::toString).orElse("");
            if (draw.drawn() instanceof PlayerModel model) {
                skin = texture + (model.slim() ? " (slim)" : " (classic)");
                if (WorldPose.kept(draw.state()) != null) pose = "posed";
            } else if (draw.drawn() instanceof PlayerCapeModel) cape = texture;
            else if (draw.drawn() instanceof ElytraModel) elytra = texture;
            else if (draw.drawn() instanceof Plate plate) accessories += (accessories.isEmpty() ? ", accessories " : " ") + plate.item().id();
        }
        out.printf("%s drawn on Player's client: skin %s, cape %s, elytra %s%s, %s%n", player.getScoreboardName(), skin, cape, elytra, accessories, pose);
    }

    /** An accessory drawn as a plate across the belt, in front of the body. */
    private record Plate(Item item) implements SubmitNodeCollector.CustomGeometryRenderer {
        @Override
        public void render(PoseStack.Pose at, VertexConsumer buffer) {
            for (int corner = 0; corner < 4; corner++) buffer.addVertex(at, corner < 2 ? -0.25F : 0.25F, corner % 3 == 0 ? 0.6F : 0.75F, -0.2F).setUv(0, 0);
        }
    }

    /**
     * What the last frame drew the terrain with: each layer's pipeline, whether an opening was found (its ground and cut
     * faces, the only draws in the terrain's passes here), and each block entity's pipeline and light.
     */
    private void printTerrain() {
        ChunkSectionsToRender sections = minecraft.levelRenderer.lastSections;
        StringJoiner layers = new StringJoiner(", ");
        sections.drawn.forEach((layer, pipeline) -> layers.add(layer + " " + pipeline.getLocation()));
        out.println("terrain drawn with " + layers + "; " + (sections.passDraws > 0
                ? "an opening found (draws of its ground and cut faces: " + sections.passDraws + ")" : "no opening"));
        for (BlockEntityRenderDispatcher.Drawn drawn : minecraft.levelRenderer.lastBlockEntities) {
            out.printf("  %s at %d %d %d drawn with %s, light %08x%n", drawn.state().block(), drawn.pos().getX(), drawn.pos().getY(),
                    drawn.pos().getZ(), drawn.pipeline().getLocation(), drawn.light());
        }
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
            printToasts();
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

    /** A packet that crossed: what it tells a client of a player's gear is noted, and a mod payload is printed. */
    private void crossed(Connection from, Packet<?> packet) {
        if (packet instanceof ClientboundBundlePacket bundle) {
            bundle.subPackets().forEach(sub -> crossed(from, sub));
        } else if (packet instanceof ClientboundSetEquipmentPacket equipment) {
            equipment.getSlots().forEach(slot -> noteGear(from, equipment.getEntity(),
                    slot.getFirst().name().toLowerCase(Locale.ROOT), slot.getSecond()));
        } else if (packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof PayloadSyncCosArmor sync) {
            ServerPlayer wearer = server.getPlayerList().getPlayer(sync.uuid());
            if (wearer != null) noteGear(from, wearer.getId(), "cosmetic:" + COSMETIC_SLOTS.get(sync.slot()), sync.stack());
        } else if (packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof SPacketSyncStack sync) {
            noteGear(from, sync.entityId(), "curios:" + sync.curioId(), sync.stack() + (sync.render() ? "" : " (hidden)"));
        }
        if (packet instanceof ClientboundCustomPayloadPacket || packet instanceof ServerboundCustomPayloadPacket) printPayload(from, packet);
    }

    private void noteGear(Connection to, int wearerId, String slot, Object stack) {
        ServerPlayer recipient = null;
        ServerPlayer wearer = null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.connection != null && player.connection.getConnection() == to) recipient = player;
            if (player.getId() == wearerId) wearer = player;
        }
        if (recipient != null && wearer != null) {
            gear.computeIfAbsent(recipient.getScoreboardName(), name -> new HashMap<>()).put(wearer.getScoreboardName() + " " + slot, String.valueOf(stack));
        }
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

    /** Arguments: the game folder (default {@code run}), then {@code remote} to join the world as a server on another machine. */
    public static void main(String[] args) throws IOException {
        NeoForgeStart host = start(Path.of(args.length > 0 ? args[0] : "run"), System.out, args.length > 1 && args[1].equals("remote"));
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
