// Stand-in for Minecraft's ServerboundChatPacket: a chat line.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Only the text; Minecraft's also carries signature and timestamp.
 */
public record ServerboundChatPacket(String message) implements Packet<ServerGamePacketListenerImpl> {
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleChat(this);
    }
}
