// Stand-in for Minecraft's net.minecraft.client.Minecraft: the game client (members added as callers need them).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.client.ClientTickEvent;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft implements java.util.concurrent.Executor {
    private static volatile Minecraft instance;

    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final SoundManager soundManager = new SoundManager();
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    private final User user;
    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile ClientPacketListener connection;
    private volatile boolean singleplayerServer;

    /** Stand-in only: the client of this account; it becomes the instance. */
    public Minecraft(User user) {
        this.user = user;
        // As the game does when its window opens: the GUI scale the options ask for.
        window.setGuiScale(window.calculateScale(options.guiScale().get(), options.forceUnicodeFont().get()));
        instance = this;
    }

    /** The client; made with an offline account named "Player" when none was made yet. */
    public static Minecraft getInstance() {
        Minecraft client = instance;
        if (client == null) {
            synchronized (Minecraft.class) {
                if (instance == null) {
                    new Minecraft(new User("Player",
                            UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8))));
                }
                client = instance;
            }
        }
        return client;
    }

    public User getUser() {
        return user;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();
    private net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher;
    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver = new net.minecraft.client.renderer.item.ItemModelResolver();

    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() {
        return entityModels;
    }

    /** Made on first use, as the game makes it once its mods' classes are woven. */
    public synchronized net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = net.minecraft.client.renderer.entity.EntityRenderDispatcher.FACTORY.get();
        return entityRenderDispatcher;
    }

    public net.minecraft.client.renderer.item.ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();

    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    // The stand-in draws each frame at a tick, so the frame is always the whole way to it.
    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    /** The entity the view follows: the local player. */
    public net.minecraft.world.entity.Entity getCameraEntity() {
        return player;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The connection to the server, or null outside a world. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer;
    }

    /** Stand-in only: whether the world played runs in this game (false: a remote server). */
    public void setSingleplayerServer(boolean singleplayerServer) {
        this.singleplayerServer = singleplayerServer;
    }

    private volatile net.minecraft.client.multiplayer.ServerData currentServer;

    /** Stand-in only: the remote server joined from the server list, or null. */
    public void setCurrentServer(net.minecraft.client.multiplayer.ServerData server) {
        this.currentServer = server;
    }

    /** Hands a task to the game thread; it runs on the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in only: one client tick: the queued tasks, the packets received, the tick event, then a frame. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientPacketListener listener = connection;
        if (listener != null) listener.getConnection().tick();
        ClientTickEvent.CLIENT_POST.invoker().tick(this);
        runTick(true);
    }

    /** Stand-in only: what mods' mixins inject at the head of runTick (set by the test weave). */
    public static volatile Runnable runTickHead = () -> { };
    private boolean resourcesLoaded;

    /**
     * The frame drawn after the tick, as the game draws one: the renderer's update (the camera
     * placed), then the level, the HUD and the open screen. Before the first frame the game's
     * resources load: the shader manager reads the shaders of its pipelines.
     */
    private void runTick(boolean renderLevel) {
        runTickHead.run();
        if (!resourcesLoaded) {
            resourcesLoaded = true;
            gameRenderer.getShaderManager().loadPipelines(resourceManager);
        }
        gameRenderer.update(deltaTracker);
        gameRenderer.render(deltaTracker, renderLevel);
    }

    /** Stand-in only: the local player has joined a world over this connection. */
    public void join(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        level.addEntity(player);
        ClientPlayerEvent.CLIENT_PLAYER_JOIN.invoker().join(player);
    }

    /**
     * Stand-in only: the local player logs in to a running server as {@code serverPlayer} (made
     * with this account's profile), over the two ends of an in-memory connection: the server places
     * the player, then the client joins on the client end.
     */
    public LocalPlayer joinServer(net.minecraft.server.MinecraftServer server, net.minecraft.server.level.ServerPlayer serverPlayer) {
        net.minecraft.network.Connection[] ends = net.minecraft.network.Connection.localPair(true);
        ClientPacketListener listener = new ClientPacketListener(ends[0]);
        server.getPlayerList().placeNewPlayer(ends[1], serverPlayer,
                net.minecraft.server.network.CommonListenerCookie.createInitial(serverPlayer.getGameProfile(), false));
        LocalPlayer local = LocalPlayer.FACTORY.make(new ClientLevel(), serverPlayer.getGameProfile(), serverPlayer.getId());
        local.setPermissions(serverPlayer.permissions());
        join(listener, local.level(), local);
        return local;
    }

    /** Stand-in only: leaves the world, if in one; the quit event sees the player that left. */
    public void disconnect() {
        LocalPlayer left = player;
        ClientPacketListener listener = connection;
        player = null;
        level = null;
        connection = null;
        if (listener != null) listener.getConnection().disconnect();
        if (left != null) ClientPlayerEvent.CLIENT_PLAYER_QUIT.invoker().quit(left);
    }

    // The older, decompiled names (old Forge classes). gui, options and font are the same objects
    // as above; the old screen, player and level fields are kept apart from the new ones.

    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    /** gui */
    public final Gui f_91065_ = gui;
    /** options */
    public final Options f_91066_ = options;
    /** font */
    public final Font f_91062_ = font;
    /** gameDirectory */
    public final java.io.File f_91069_ = new java.io.File(".");
    /** levelRenderer */
    public net.minecraft.client.renderer.LevelRenderer f_91060_;
    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** screen */
    public net.minecraft.client.gui.screens.Screen f_91080_;
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget =
            new com.mojang.blaze3d.pipeline.TextureTarget(854, 480, true, f_91002_);
    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();

    /** getInstance */
    public static Minecraft m_91087_() {
        return getInstance();
    }

    /** setScreen: the old screen is removed, the new one set up at the window's scaled size */
    public void m_91152_(net.minecraft.client.gui.screens.Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** getUser */
    public User m_91094_() {
        return getUser();
    }

    /** getWindow */
    public Window m_91268_() {
        return getWindow();
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return getTextureManager();
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return getResourceManager();
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return getConnection();
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return getSoundManager();
    }

    /** getMainRenderTarget */
    public com.mojang.blaze3d.pipeline.RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getEntityRenderDispatcher */
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_91290_() {
        return getEntityRenderDispatcher();
    }

    /** getSkinManager */
    public net.minecraft.client.resources.SkinManager m_91109_() {
        return skinManager;
    }

    /** hasSingleplayerServer */
    public boolean m_91091_() {
        return hasSingleplayerServer();
    }

    /** getSingleplayerServer: the stand-in runs no integrated server here */
    public net.minecraft.client.server.IntegratedServer m_91092_() {
        return null;
    }

    /** getCurrentServer: the remote server joined, or null */
    public net.minecraft.client.multiplayer.ServerData m_91089_() {
        return currentServer;
    }

    /** isEnforceUnicode */
    public boolean m_91390_() {
        return options.forceUnicodeFont().get();
    }

    /** isDemo */
    public boolean m_257720_() {
        return false;
    }
}
