// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player (members added as callers need them).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

public class LocalPlayer extends AbstractClientPlayer {
    /** Stand-in only: makes the client's player when it joins a world (a subclass where mixins are woven). */
    public interface Factory {
        LocalPlayer make(ClientLevel level, GameProfile profile, int id);
    }

    public static volatile Factory FACTORY = LocalPlayer::new;

    private final List<Component> systemMessages = new CopyOnWriteArrayList<>();
    private final List<Component> overlayMessages = new CopyOnWriteArrayList<>();
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** With the entity id the server gave the player. */
    public LocalPlayer(ClientLevel level, GameProfile profile, int id) {
        super(level, profile, id);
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
