// Stand-in for Minecraft's Permissions: the operator levels that command checks ask for.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final int COMMANDS_GAMEMASTER = 2;
    public static final int COMMANDS_ADMIN = 3;

    private Permissions() {
    }
}
