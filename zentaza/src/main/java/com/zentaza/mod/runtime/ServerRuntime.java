package com.zentaza.mod.runtime;

import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.MissingModNotice;
import com.zentaza.mod.networking.ProtocolNetwork;
import com.zentaza.mod.networking.ServerImmersivePoses;
import com.zentaza.mod.networking.ServerSkinAssignments;
import com.zentaza.mod.platform.PlatformHelper;
import com.zentaza.mod.platform.ZentaZaInfo;
import com.zentaza.mod.server.concurrent.ServerCacheIoExecutor;
import com.zentaza.mod.server.data.NicknamePool;
import com.zentaza.mod.server.data.ServerCooldownManager;
import com.zentaza.mod.server.data.ServerNicknameStore;
import com.zentaza.mod.server.data.ServerPlayerAppearanceRepository;
import com.zentaza.mod.server.data.ServerSkinAssignmentStore;
import com.zentaza.mod.server.data.SkinPoolFolder;
import com.zentaza.mod.server.storage.MissingModNoticeLedger;
import com.zentaza.mod.server.storage.ServerAppearanceStorage;
import com.zentaza.mod.server.storage.ServerTextureCache;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Owns the server side's life: opens the stores of the world a server starts with, saves them when
 * it stops, and then forgets everything, so the next world (another singleplayer save) starts clean.
 */
public class ServerRuntime {
    private static final ServerRuntime INSTANCE = new ServerRuntime();

    /** How long a stopping server waits for queued saves, in milliseconds. */
    private static final long SAVE_WAIT_MILLIS = 10_000;

    protected ServerRuntime() {
    }

    public static ServerRuntime getInstance() {
        return INSTANCE;
    }

    /** The server is starting: opens this world's stores and brings the features up. */
    public void start(MinecraftServer server) {
        Path world = server.getWorldPath(LevelResource.ROOT);
        Path config = PlatformHelper.getConfigDirectory();
        ServerConfig.reload();
        ServerNicknameStore.getInstance().init(world);
        int named = ServerNicknameStore.getInstance().load();
        MissingModNoticeLedger.getInstance().init(world);
        ServerTextureCache.getInstance().init(world);
        ServerAppearanceStorage.getInstance().init(world);
        ServerSkinAssignmentStore.getInstance().init(world);
        ServerSkinAssignmentStore.getInstance().load();
        NicknamePool.writeDefaultIfMissing(config.resolve(NicknamePool.FILE_NAME));
        // In the config folder, which /zentaza skin pool reload reads too.
        ServerSkinAssignments.start(config.resolve(SkinPoolFolder.DIRECTORY_NAME));
        ServerImmersivePoses.bindViewers(ImmersivePoseViewers::of);
        ProtocolNetwork.start(server);
        ZentaZaInfo.LOGGER.info("ZentaZa started for {}: {} players have a nickname", world, named);
    }

    /** Runs the features' work each server tick. */
    public void tick(MinecraftServer server) {
        ProtocolNetwork.tick(server);
    }

    /** The server is stopping: writes the stores now. */
    public void prepareStop(MinecraftServer server) {
        ServerNicknameStore.getInstance().saveNow();
        ServerSkinAssignmentStore.getInstance().saveNow();
    }

    /** The server stopped: waits for queued saves, then forgets all of its state. */
    public void stop(MinecraftServer server) {
        if (!ServerCacheIoExecutor.getInstance().drain(SAVE_WAIT_MILLIS)) {
            ZentaZaInfo.LOGGER.warn("Some of the mod's saves had not finished when the server stopped");
        }
        ServerSkinAssignments.clear();
        MissingModNotice.clear();
        ProtocolNetwork.clear();
        MissingModNoticeLedger.getInstance().clear();
        ServerNicknameStore.getInstance().clear();
        ServerSkinAssignmentStore.getInstance().clear();
        ServerTextureCache.getInstance().clear();
        ServerAppearanceStorage.getInstance().clear();
        ServerPlayerAppearanceRepository.getInstance().clear();
        ServerCooldownManager.getInstance().clear();
    }

    /** A player left: each feature releases what it held for them on that connection. */
    public void playerDisconnected(MinecraftServer server, UUID playerId, Object connection) {
        MissingModNotice.playerDisconnected(connection);
        ServerSkinAssignments.playerGone(playerId);
        ProtocolNetwork.playerLeft(playerId, connection);
    }
}
