// Stand-in for Minecraft's ServerboundPlayerLoadedPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Handling it does nothing here, unlike Minecraft.
 */
public record ServerboundPlayerLoadedPacket() implements Packet<ServerGamePacketListenerImpl> {
}
