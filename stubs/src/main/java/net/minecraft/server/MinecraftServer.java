// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a world folder, two levels (the
// overworld and a second dimension), the player list, a tick count, tasks handed to the server
// thread that run on the next tick while the server runs, and the player whose game runs the
// world, if one does.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements java.util.concurrent.Executor {
    private final Path worldFolder;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld = new ServerLevel(this);
    private final ServerLevel nether = new ServerLevel(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private boolean running;
    private com.mojang.authlib.GameProfile singleplayerProfile;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return java.util.List.of(overworld, nether);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Stand-in only: the world runs in this player's game (a singleplayer world); null: it runs on its own. */
    public void setSingleplayerProfile(com.mojang.authlib.GameProfile profile) {
        singleplayerProfile = profile;
    }

    /** Whether this player's game runs the world: the host of a singleplayer world. */
    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.id().equals(profile.id());
    }

    /** Starts the server on its world: the loader's starting event fires. */
    public void initServer() {
        running = true;
        dev.architectury.event.events.common.LifecycleEvent.SERVER_STARTING.invoker().stateChanged(this);
    }

    /** Stops the running server: the stopping event fires, every player leaves, then the stopped event fires. */
    public void stopServer() {
        if (!running) return;
        dev.architectury.event.events.common.LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(this);
        for (net.minecraft.server.level.ServerPlayer player : java.util.List.copyOf(playerList.getPlayers())) {
            playerList.remove(player);
        }
        dev.architectury.event.events.common.LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(this);
        running = false;
    }

    /** Queues a task for the server thread; it runs on the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick: runs the queued tasks, then counts the tick; a stopped server no longer ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        if (!running) return;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        // The packets players sent are handled on the server thread, then the loader's tick event fires.
        for (net.minecraft.server.level.ServerPlayer player : java.util.List.copyOf(playerList.getPlayers())) {
            if (player.connection != null) player.connection.tick();
        }
        dev.architectury.event.events.common.TickEvent.SERVER_POST.invoker().tick(this);
    }

    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();

    // The server builds its command tree as it is made; the loader's registration event fires then.
    {
        dev.architectury.event.events.common.CommandRegistrationEvent.EVENT.invoker().register(commands.getDispatcher(),
                new net.minecraft.commands.CommandBuildContext(), net.minecraft.commands.Commands.CommandSelection.INTEGRATED);
    }

    public net.minecraft.commands.Commands getCommands() {
        return commands;
    }

    /** The console's command source: named "Server", with every permission. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, null, "Server",
                net.minecraft.server.permissions.PermissionSet.ALL_PERMISSIONS);
    }

    /** overworld (older, decompiled name) */
    public net.minecraft.server.level.ServerLevel m_129783_() {
        return overworld();
    }
}
