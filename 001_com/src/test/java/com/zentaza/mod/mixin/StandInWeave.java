package com.zentaza.mod.mixin;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.client.compat.JourneyMapPlayerFaces;
import com.zentaza.mod.client.gui.fan.FavouritesFan;
import com.zentaza.mod.networking.ServerHiddenArmor;
import com.zentaza.mod.runtime.NicknameDisplay;

import journeymap.client.texture.IgnSkin;
import journeymap.client.texture.TextureCache;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

/**
 * Test support: what the mod's server mixins add once applied, since nothing weaves them here. The
 * chunk maps declare the accessor interfaces ({@link ChunkMapAccessor}, {@link TrackedEntityAccessor}),
 * and players made through {@link #player} carry {@code ServerPlayerTabNameMixin}'s tab-list hook
 * and {@code PlayerDisplayNameMixin}'s display-name hook, as does the client's player. The mouse's
 * turn carries {@code FavouritesFanMouseMixin}, the server connection's send
 * {@code ServerHiddenArmorPacketMixin}, the join message {@code PlayerListJoinMessageMixin}, and
 * JourneyMap's face lookups {@code JourneyMapIgnSkinMixin} and {@code JourneyMapTextureCacheMixin}.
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

    /** Makes the chunk maps of levels created from now on woven ones, and weaves the hooks named above. */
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
        // PlayerListJoinMessageMixin: the joining player's name in the join message, with the account name.
        PlayerList.joinMessageArgs = (player, args) -> {
            if (player != null && args.length > 0) args[0] = NicknameDisplay.withAccountName(player);
            return args;
        };
        // PlayerDisplayNameMixin, on the client's player.
        LocalPlayer.FACTORY = (level, profile) -> new LocalPlayer(level, profile) {
            @Override
            public Component getDisplayName() {
                return NicknameDisplay.displayName(this, super.getDisplayName());
            }
        };
        // JourneyMapIgnSkinMixin and JourneyMapTextureCacheMixin: the mod's face, where it has one.
        IgnSkin.getFaceHead = profile -> profile == null ? null : JourneyMapPlayerFaces.face(profile.id());
        TextureCache.getPlayerSkinLocationHead = profile -> profile == null ? null : JourneyMapPlayerFaces.faceLocation(profile.id());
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
