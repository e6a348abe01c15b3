// Stand-in for Minecraft's ClientboundDisconnectPacket: the kick reason a client is shown.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(Component reason) implements Packet<PacketListener> {
}
