package com.zentaza.mod.mixin;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.client.gui.fan.FavouritesFan;
import com.zentaza.mod.networking.ServerHiddenArmor;
import com.zentaza.mod.runtime.NicknameDisplay;

import net.minecraft.client.MouseHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Test support: what the mod's server mixins add once applied, since nothing weaves them here. The
 * chunk maps declare the accessor interfaces ({@link ChunkMapAccessor}, {@link TrackedEntityAccessor}),
 * and players made through {@link #player} carry {@code ServerPlayerTabNameMixin}'s tab-list hook
 * and {@code PlayerDisplayNameMixin}'s display-name hook. The mouse's turn carries
 * {@code FavouritesFanMouseMixin}, the server connection's send {@code ServerHiddenArmorPacketMixin}.
 */
public final class StandInWeave {
    private StandInWeave() {
    }

    static final class WovenChunkMap extends ChunkMap implements ChunkMapAccessor {
        @Override
        protected TrackedEntity newTrackedEntity(ServerPlayer player) {
            return new WovenTracked(player);
        }
    }

    static final class WovenTracked extends ChunkMap.TrackedEntity implements TrackedEntityAccessor {
        WovenTracked(ServerPlayer player) {
            super(player);
        }
    }

    /** Makes the chunk maps of levels created from now on woven ones, and weaves the mouse's turn and the connection's send. */
    public static void apply() {
        ChunkMap.FACTORY = WovenChunkMap::new;
        // FavouritesFanMouseMixin: while the fan owns the pointer, the motion steers it and the camera stays still.
        MouseHandler.turnPlayerHead = (dx, dy) -> {
            if (!FavouritesFan.capturesMouse()) return false;
            FavouritesFan.steer(dx, dy);
            return true;
        };
        // ServerHiddenArmorPacketMixin: every packet the one-argument send is given passes the filter first.
        ServerGamePacketListenerImpl.sendHead = (connection, packet) -> ServerHiddenArmor.filter(packet, connection.getPlayer());
    }

    /** A player whose tab-list name passes through the mixin's hook. */
    public static ServerPlayer player(ServerLevel level, GameProfile profile) {
        return new ServerPlayer(level, profile) {
            @Override
            public Component getTabListDisplayName() {
                return NicknameDisplay.tabListName(this, super.getTabListDisplayName());
            }

            /** {@code PlayerDisplayNameMixin}'s hook. */
            @Override
            public Component getDisplayName() {
                return NicknameDisplay.displayName(this, super.getDisplayName());
            }
        };
    }
}
