// Stand-in for Minecraft's ChatFormatting: the colours and styles the mod gives its messages.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, AQUA, RED, GOLD, YELLOW, GREEN, BOLD
}
