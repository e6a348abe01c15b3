// Stand-in for Minecraft's Relative: teleport coordinates taken relative to the current ones.
package net.minecraft.world.entity;

public enum Relative {
}
