// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: the permissions commands
// ask for, as operator levels (gamemaster is level 2).
package net.minecraft.server.permissions;

public final class Permissions {
    public static final int COMMANDS_GAMEMASTER = 2;

    private Permissions() {}
}
