// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player as the client
// sees it, in the client's level: the local player or another one the server showed it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger();

    private final ClientLevel level;
    private final GameProfile profile;
    private final int id;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        this(level, profile, ENTITY_IDS.incrementAndGet());
    }

    /** With the entity id the server gave the player. */
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile, int id) {
        this.level = level;
        this.profile = profile;
        this.id = id;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public String getScoreboardName() {
        return profile.name();
    }

    public int getId() {
        return id;
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(getScoreboardName());
    }

    public ClientLevel level() {
        return level;
    }

    /** getSkinTextureLocation (older, decompiled name): the default skin for the player's UUID */
    public net.minecraft.resources.ResourceLocation m_108560_() {
        return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(getUUID());
    }
}
