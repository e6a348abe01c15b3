// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server side of a connection;
// disconnect tells the client why and closes the connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    protected final MinecraftServer server;
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /** The stand-in's clients answer at once. */
    public int latency() {
        return 0;
    }

    public void send(Packet<?> packet) {
        this.connection.send(packet);
    }

    public void disconnect(Component reason) {
        this.disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        // Closes at once here; Minecraft closes after the packet is sent and handles the
        // disconnection on the server thread.
        this.connection.send(new ClientboundDisconnectPacket(details.reason()));
        this.connection.disconnect(details);
    }
}
