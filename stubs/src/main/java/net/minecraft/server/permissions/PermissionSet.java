// Stand-in for Minecraft's PermissionSet: answers whether a command source holds a permission.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
