// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player (members added as callers need them).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

public class LocalPlayer extends AbstractClientPlayer {
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger();
    /** Stand-in only: makes the client's player when it joins a world (a subclass where mixins are woven). */
    public static volatile java.util.function.BiFunction<ClientLevel, GameProfile, LocalPlayer> FACTORY = LocalPlayer::new;

    private final ClientLevel level;
    private final GameProfile profile;
    private final int id = ENTITY_IDS.incrementAndGet();
    private final List<Component> systemMessages = new CopyOnWriteArrayList<>();
    private final List<Component> overlayMessages = new CopyOnWriteArrayList<>();
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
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

    /** A chat line shown to this player. */
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    /** A line shown above the hotbar. */
    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    /** Stand-in only: the chat lines shown, oldest first. */
    public List<Component> systemMessages() {
        return systemMessages;
    }

    /** Stand-in only: the action-bar lines shown, oldest first. */
    public List<Component> overlayMessages() {
        return overlayMessages;
    }

    /** What the server lets this player do (the operator level it sent). */
    public PermissionSet permissions() {
        return permissions;
    }

    /** Stand-in only: the operator level the server sent. */
    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    // The older, decompiled names (old Forge classes).

    @Override
    public boolean m_20310_(int level) {
        return permissions().hasPermission(level);
    }

    @Override
    public void m_213846_(Component message) {
        sendSystemMessage(message);
    }
}
