// Stand-in for Minecraft's ServerGamePacketListenerImpl: handles a player's game packets.
package net.minecraft.server.network;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    private static final Logger LOGGER = LogUtils.getLogger();
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        this.player.moveTo(x, y, z, yRot, xRot);
        this.send(new ClientboundPlayerPositionPacket(x, y, z));
    }

    /**
     * Runs on the caller's thread; Minecraft's handlers first move to the server thread.
     */
    public void handleChatCommand(String command) {
        this.server.getCommands().performPrefixedCommand(this.player.createCommandSourceStack(), command);
    }

    public void handleChat(ServerboundChatPacket packet) {
        // Broadcast as a system message, skipping Minecraft's chat signing and checks.
        if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(this.player, packet.message())).isCanceled()) {
            this.server.getPlayerList().broadcastSystemMessage(
                    Component.literal("<" + this.player.getGameProfile().name() + "> " + packet.message()));
        }
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // No movement checks here, unlike Minecraft.
        this.player.moveTo(packet.x(), packet.y(), packet.z(), this.player.getYRot(), this.player.getXRot());
    }

    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        LOGGER.info("{} sent a payload on {}", this.player.getGameProfile().name(), packet.payload().type().id());
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        LOGGER.info("{} lost connection: {}", this.player.getGameProfile().name(), details.reason().getString());
        this.player.disconnect();
        this.server.getPlayerList().remove(this.player);
    }
}
