// Stand-in for Minecraft's ServerboundPongPacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Carries no fields and handling it does nothing, unlike Minecraft's.
 */
public record ServerboundPongPacket() implements Packet<ServerGamePacketListenerImpl> {
}
