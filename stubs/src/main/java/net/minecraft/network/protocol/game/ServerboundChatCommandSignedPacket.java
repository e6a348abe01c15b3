// Stand-in for Minecraft's ServerboundChatCommandSignedPacket: a command with signed arguments.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundChatCommandSignedPacket(String command) implements Packet<ServerGamePacketListenerImpl> {
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        // Signatures are dropped and it runs as an unsigned command.
        listener.handleChatCommand(this.command);
    }
}
