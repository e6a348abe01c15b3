// Stand-in for Minecraft's Permission: what a command check asks for, here an operator level.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
