package com.zentaza.mod.event;

import com.zentaza.mod.common.data.PlayerAppearance;
import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.MissingModNotice;
import com.zentaza.mod.networking.NetworkTransport;
import com.zentaza.mod.networking.ProtocolNetwork;
import com.zentaza.mod.networking.ZentaZaCommands;
import com.zentaza.mod.networking.ServerNetworkHandler;
import com.zentaza.mod.networking.ServerNicknames;
import com.zentaza.mod.networking.ServerSkinAssignments;
import com.zentaza.mod.networking.payloads.CooldownUpdatePayload;
import com.zentaza.mod.runtime.ServerRuntime;
import com.zentaza.mod.server.data.ServerCooldownManager;
import com.zentaza.mod.server.data.ServerPlayerAppearanceRepository;
import com.zentaza.mod.server.storage.ServerAppearanceStorage;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import net.minecraft.server.level.ServerPlayer;

/**
 * The loader-neutral core of Quick Skin's event wiring. Registration happens at most once.
 */
public class CommonEvents {
  /**
   * Read and written only inside the synchronized init(ServerRuntime), so concurrent callers
   * register the handlers once.
   */
  private static boolean initialized = false;

  /**
   * Registers the shared common-side handlers using the singleton server runtime.
   */
  public static void init() {
    init(ServerRuntime.getInstance());
  }

  /**
   * Registers the shared common-side handlers, routing server lifecycle and disconnect work
   * through {@code serverRuntime}.
   *
   * <ol>
   *   <li>Player join: a player without saved or live appearance data gets an empty entry with
   *       the classic model; skin assignments are applied and the player's protocol support is
   *       classified. A player carrying the mod receives all appearances, the server
   *       configuration and, when the server enforces a cooldown and the player is on it, the
   *       cooldown end time; a player without the mod gets the missing-mod notice. Finally the
   *       player's own appearance is broadcast to everyone and nicknames are prepared.</li>
   *   <li>Player quit: the server runtime is told about the disconnect.</li>
   *   <li>Dimension change: a supporting player gets all appearances resent.</li>
   *   <li>Server post-tick: texture responses and the missing-mod notice are serviced.</li>
   *   <li>Command registration installs Quick Skin's commands.</li>
   *   <li>Runtime lifecycle: start(server) and prepareStop(server) precede stop(server).</li>
   * </ol>
   */
  public static synchronized void init(ServerRuntime serverRuntime) {
    // A repeat call returns before the null check, so a null runtime after initialisation is
    // ignored rather than rejected.
    if (initialized) return;
    if (serverRuntime == null) {
      throw new IllegalArgumentException("serverRuntime cannot be null");
    }

    PlayerEvent.PLAYER_JOIN.register(
        player -> GameCallbacks.guarded("prepare a player who joined the server", () -> {
          PlayerAppearance saved = ServerAppearanceStorage.getInstance()
              .loadPlayerAppearance(player.getUUID());
          ServerPlayerAppearanceRepository appearances = ServerPlayerAppearanceRepository.getInstance();
          // An empty classic entry is made only when neither storage nor the repository knows the
          // player, so existing appearance data is never overwritten here.
          if (saved == null && !appearances.hasAppearance(player.getUUID())) {
            appearances.updateAppearance(
                player.getUUID(), "", "", "classic");
          }
          ServerSkinAssignments.playerJoined(player);
          // Classification runs before the canReceive and canReceiveCooldown checks below ask
          // about this player.
          ProtocolNetwork.classifyServerPeer(player);
          boolean supportsZentaZa = ProtocolNetwork.canReceive(player);
          if (supportsZentaZa) {
            ServerNetworkHandler.sendAllAppearancesToPlayer(player);
            ServerNetworkHandler.sendServerConfigToPlayer(player);
            int cooldown = ServerConfig.getInstance().skinChangeCooldownSeconds;
            // A cooldown of zero or less sends no cooldown payload. A client with the mod may
            // still fail canReceiveCooldown and then gets none.
            if (cooldown > 0
                && ProtocolNetwork.canReceiveCooldown(player)
                && ServerCooldownManager.getInstance().isPlayerOnCooldown(player.getUUID())) {
              long endTime = ServerCooldownManager.getInstance().getCooldownEndTime(player.getUUID());
              CooldownUpdatePayload payload = new CooldownUpdatePayload(endTime);
              NetworkTransport.INSTANCE.sendToPlayer(player, payload);
            }
          }
          // Exactly one of this branch and the one above runs for each join.
          if (!supportsZentaZa) {
            MissingModNotice.playerJoined(player);
          }

          // Runs for every joining player, with or without the mod, after the per-player sends.
          ServerNetworkHandler.sendAppearanceToAllPlayers(player);
          ServerNicknames.playerJoined(player);
        }));
    PlayerEvent.PLAYER_QUIT.register(
        player -> GameCallbacks.guarded("release a player who left the server", () -> {
          serverRuntime.playerDisconnected(
              player.level().getServer(), player.getUUID(), player.connection);
        }));
    PlayerEvent.CHANGE_DIMENSION.register(
        (player, oldLevel, newLevel) -> GameCallbacks.guarded(
            "send a player the appearances again after a dimension change", () -> {
          // Players that are not a ServerPlayer or cannot receive Quick Skin data get nothing
          // resent.
          if (player instanceof ServerPlayer serverPlayer && ProtocolNetwork.canReceive(serverPlayer)) {
            ServerNetworkHandler.sendAllAppearancesToPlayer(serverPlayer);
          }
        }));
    TickEvent.SERVER_POST.register(ServerNetworkHandler::tickTextureResponses);
    TickEvent.SERVER_POST.register(MissingModNotice::tick);
    TickEvent.SERVER_POST.register(serverRuntime::tick);
    CommandRegistrationEvent.EVENT.register(ZentaZaCommands::register);
    // Start, then prepareStop on stopping, then stop once the server has stopped.
    LifecycleEvent.SERVER_STARTING.register(
        server -> serverRuntime.start(server));
    LifecycleEvent.SERVER_STOPPING.register(
        server -> serverRuntime.prepareStop(server));
    LifecycleEvent.SERVER_STOPPED.register(
        server -> serverRuntime.stop(server));
    // Set only after every handler above is registered.
    initialized = true;
  }
}
