// Stand-in for Minecraft's ServerboundAcceptTeleportationPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Carries no fields and handling it does nothing, unlike Minecraft's.
 */
public record ServerboundAcceptTeleportationPacket() implements Packet<ServerGamePacketListenerImpl> {
}
