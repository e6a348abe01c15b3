// Stand-in for Minecraft's PermissionSet: an operator level (0-4).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(int required) {
        return this.level >= required;
    }
}
