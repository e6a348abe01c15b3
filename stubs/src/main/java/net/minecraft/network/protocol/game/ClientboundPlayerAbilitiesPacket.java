// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Only the two speeds; Minecraft's also carries the ability flags.
 */
public record ClientboundPlayerAbilitiesPacket(float walkingSpeed, float flyingSpeed) implements Packet<PacketListener> {
}
