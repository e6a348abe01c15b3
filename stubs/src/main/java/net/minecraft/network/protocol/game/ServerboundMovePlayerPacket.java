// Stand-in for Minecraft's ServerboundMovePlayerPacket: the client moved its player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundMovePlayerPacket(double x, double y, double z) implements Packet<ServerGamePacketListenerImpl> {
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleMovePlayer(this);
    }
}
