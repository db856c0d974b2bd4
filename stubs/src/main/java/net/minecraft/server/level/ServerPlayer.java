// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server, with
// its account profile and level; the system messages it is sent are kept, in order, as text. A
// change of what it wears goes to those who see it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** The player's connection; set when the server places the player. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection;
    private final GameProfile profile;
    private ServerLevel level;
    private final List<Component> systemMessages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    private static int lastEntityId;
    private final int entityId = ++lastEntityId;

    /** The entity id, unique in this run. */
    public int getId() {
        return entityId;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public String getScoreboardName() {
        return profile.name();
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    /** The name shown in the tab list; null means the plain name (vanilla: team and name). */
    public Component getTabListDisplayName() {
        return null;
    }

    public Component getDisplayName() {
        return getName();
    }

    private ClientInformation clientInformation = ClientInformation.createDefault();

    /** What the player's client reported, such as its language. */
    public ClientInformation clientInformation() {
        return clientInformation;
    }

    /** Stand-in only: the client reports its settings (vanilla: on join and when they change). */
    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
    }

    public ServerLevel level() {
        return level;
    }

    /**
     * Stand-in only: the player moves to another level of the server (vanilla: through a portal or a
     * teleport): it leaves the old level's tracking, enters the new one's, and the loader's
     * dimension-change event fires.
     */
    public void changeDimension(ServerLevel destination) {
        ServerLevel from = level;
        from.getChunkSource().chunkMap.removeEntity(this);
        level = destination;
        destination.getChunkSource().chunkMap.addEntity(this);
        dev.architectury.event.events.common.PlayerEvent.CHANGE_DIMENSION.invoker().change(this, from, destination);
    }

    /**
     * Puts on or holds the item; those who see the player are sent the slot (vanilla: on its next tick),
     * and so is his own client (vanilla: through his inventory's sync).
     */
    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        super.setItemSlot(slot, stack);
        if (connection != null) {
            level.getChunkSource().chunkMap.broadcastAndSend(this, new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(
                    getId(), List.of(com.mojang.datafixers.util.Pair.of(slot, stack.copy()))));
        }
    }

    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    /** Stand-in only: what this player has been shown in chat, oldest first. */
    public List<Component> systemMessages() {
        return systemMessages;
    }

    private net.minecraft.server.permissions.PermissionSet permissions =
            net.minecraft.server.permissions.PermissionSet.NO_PERMISSIONS;

    public net.minecraft.server.permissions.PermissionSet permissions() {
        return permissions;
    }

    /** Stand-in only: makes this player an operator of the set's level (level 0: not an operator). */
    public void setPermissions(net.minecraft.server.permissions.PermissionSet permissions) {
        this.permissions = permissions;
    }

    /** A command source for this player, with its name and permissions. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(level.getServer(), this, getScoreboardName(), permissions);
    }

    // The older, decompiled names (old Forge classes).

    /** server (not set by the stand-in; m_20194_ gives the level's server) */
    public net.minecraft.server.MinecraftServer f_8924_;

    @Override
    public boolean m_20310_(int level) {
        return permissions().hasPermission(level);
    }

    @Override
    public void m_213846_(Component message) {
        sendSystemMessage(message);
    }
}
