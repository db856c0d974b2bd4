// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: what a player or command
// source may do, as an operator level (0 = none, 4 = owner).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(4);

    public boolean hasPermission(int permission) {
        return level >= permission;
    }
}
