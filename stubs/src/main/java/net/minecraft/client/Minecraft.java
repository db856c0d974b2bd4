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

public class Minecraft {
    private static volatile Minecraft instance;

    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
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
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver = new net.minecraft.client.renderer.item.ItemModelResolver();

    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() {
        return entityModels;
    }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public net.minecraft.client.renderer.item.ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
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

    /** Hands a task to the game thread; it runs on the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in only: one client tick: the queued tasks, the packets received, then the tick event. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientPacketListener listener = connection;
        if (listener != null) listener.getConnection().tick();
        ClientTickEvent.CLIENT_POST.invoker().tick(this);
    }

    /** Stand-in only: the local player has joined a world over this connection. */
    public void join(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        ClientPlayerEvent.CLIENT_PLAYER_JOIN.invoker().join(player);
    }

    /** Stand-in only: leaves the world; the quit event sees the player that left. */
    public void disconnect() {
        LocalPlayer left = player;
        ClientPacketListener listener = connection;
        player = null;
        level = null;
        connection = null;
        if (listener != null) listener.getConnection().disconnect();
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.invoker().quit(left);
    }
}
