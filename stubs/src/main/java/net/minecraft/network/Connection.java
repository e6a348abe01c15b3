// Stand-in for Minecraft's Connection: one client's channel (a netty EmbeddedChannel that reports
// the client's address). Packets from the client reach their listener through genericsFtw;
// packets to the client are printed, one line each, as "[NAME kind] text".
package net.minecraft.network;

import java.net.SocketAddress;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

public class Connection extends ChannelInboundHandlerAdapter {
    private final String clientName;
    private final SocketAddress address;
    private final EmbeddedChannel channel;
    private PacketListener packetListener;

    public Connection(String clientName, SocketAddress address) {
        this.clientName = clientName;
        this.address = address;
        this.channel = new EmbeddedChannel(this) {
            @Override
            protected SocketAddress remoteAddress0() {
                return address;
            }
        };
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public SocketAddress getRemoteAddress() {
        return this.address;
    }

    public boolean isConnected() {
        return this.channel.isOpen();
    }

    /** A packet from the client, handed on as channelRead0 does. */
    public void receive(Packet<?> packet) {
        // Handed on at once on the caller's thread; Minecraft reads packets on netty's event loop.
        if (this.isConnected()) {
            genericsFtw(packet, this.packetListener);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void genericsFtw(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }

    public void send(Packet<?> packet) {
        if (this.isConnected()) {
            // Printed, not encoded or written to the channel as Minecraft does.
            System.out.println("[" + this.clientName + describe(packet));
        }
    }

    /** An exception raised on the channel, as netty reports it to the handler. */
    public void fireException(Throwable cause) {
        this.channel.pipeline().fireExceptionCaught(cause);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        // No disconnect packet goes to the client first, and timeouts are not told apart, unlike
        // Minecraft.
        this.disconnect(new DisconnectionDetails(Component.literal("Internal Exception: " + cause)));
    }

    public void disconnect(DisconnectionDetails details) {
        if (this.isConnected()) {
            this.channel.close();
            // The listener hears of it at once; Minecraft calls onDisconnect later, when it
            // handles the closed channel.
            this.packetListener.onDisconnect(details);
        }
    }

    private static String describe(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket chat) {
            return (chat.overlay() ? " actionbar] " : "] ") + chat.content().getString();
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            return " title] " + title.text().getString();
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            return " subtitle] " + subtitle.text().getString();
        } else if (packet instanceof ClientboundSetTitlesAnimationPacket times) {
            return " title times] " + times.fadeIn() + " " + times.stay() + " " + times.fadeOut();
        } else if (packet instanceof ClientboundClearTitlesPacket) {
            return " title cleared]";
        } else if (packet instanceof ClientboundPlayerPositionPacket position) {
            return " teleport] " + position.x() + " " + position.y() + " " + position.z();
        } else if (packet instanceof ClientboundPlayerAbilitiesPacket abilities) {
            return " abilities] walk=" + abilities.walkingSpeed() + " fly=" + abilities.flyingSpeed();
        } else if (packet instanceof ClientboundDisconnectPacket kick) {
            return " kicked] " + kick.reason().getString();
        }
        return " packet] " + packet;
    }
}
