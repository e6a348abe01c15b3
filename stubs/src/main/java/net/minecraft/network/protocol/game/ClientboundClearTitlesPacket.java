// Stand-in for Minecraft's ClientboundClearTitlesPacket. The stand-in client keeps no title
// times, so whether they reset is not kept.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public final class ClientboundClearTitlesPacket implements Packet<PacketListener> {
    public ClientboundClearTitlesPacket(boolean resetTimes) {
    }
}
