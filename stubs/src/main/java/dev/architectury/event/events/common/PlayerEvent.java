// Stand-in for Architectury's dev.architectury.event.events.common.PlayerEvent: a player joining
// or leaving the server, and changing dimension (here the levels are passed as ServerLevel).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = EventFactory.createLoop();
    Event<PlayerQuit> PLAYER_QUIT = EventFactory.createLoop();
    Event<ChangeDimension> CHANGE_DIMENSION = EventFactory.createLoop();

    interface PlayerJoin {
        void join(ServerPlayer player);
    }

    interface PlayerQuit {
        void quit(ServerPlayer player);
    }

    interface ChangeDimension {
        void change(ServerPlayer player, ServerLevel oldLevel, ServerLevel newLevel);
    }
}
