// Stand-in for Minecraft's ClientboundPlayerPositionPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Only coordinates, without Minecraft's teleport id, rotation and relative flags.
 */
public record ClientboundPlayerPositionPacket(double x, double y, double z) implements Packet<PacketListener> {
}
