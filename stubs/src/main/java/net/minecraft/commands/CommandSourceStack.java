// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (a player, or
// the server console when there is no player), with its permissions. Success and failure lines are
// shown to it (a player gets them as system messages) and kept, readable back with feedback();
// broadcast successes also go to the other operators online; a suppressed copy shows nothing.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String textName;
    private final PermissionSet permissions;
    private final boolean silent;
    private final List<Component> feedback;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String textName, PermissionSet permissions) {
        this(server, player, textName, permissions, false, new ArrayList<>());
    }

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, String textName,
                               PermissionSet permissions, boolean silent, List<Component> feedback) {
        this.server = server;
        this.player = player;
        this.textName = textName;
        this.permissions = permissions;
        this.silent = silent;
        this.feedback = feedback;
    }

    public MinecraftServer getServer() { return server; }
    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() { return player; }
    public String getTextName() { return textName; }
    public PermissionSet permissions() { return permissions; }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, textName, permissions, true, feedback);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (silent) return;
        Component line = message.get();
        show(line);
        if (!broadcastToAdmins) return;
        Component echo = Component.translatableWithFallback("chat.type.admin", "[%s: %s]", textName, line);
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other != player && other.permissions().level() > 0) other.sendSystemMessage(echo);
        }
    }

    public void sendFailure(Component message) {
        if (!silent) show(message);
    }

    /** Stand-in only: the lines this source (and its suppressed copies) was shown, oldest first. */
    public List<Component> feedback() { return feedback; }

    private void show(Component line) {
        feedback.add(line);
        if (player != null) player.sendSystemMessage(line);
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) names.add(online.getScoreboardName());
        return names;
    }

    // The old classes' names for sendSuccess, sendFailure, getServer and getOnlinePlayerNames.
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { sendSuccess(message, broadcastToAdmins); }
    public void m_81352_(Component message) { sendFailure(message); }
    public MinecraftServer m_81377_() { return server; }
    public Collection<String> m_5982_() { return getOnlinePlayerNames(); }
}
