package ru.fenteren.serverlogin.chat;

import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.Logger;

import ru.fenteren.serverlogin.LoginConfig;
import ru.fenteren.serverlogin.i18n.Messages;

/**
 * Administrator chat: a message to every online player, and local chat for an
 * administrator's plain chat lines.
 */
public final class AdminChatManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    public int sendAdminGlobal(ServerPlayer sender, String message) {
        Component line = Messages.raw("adminchat.global", sender.getGameProfile().name(), message)
                .withStyle(ChatFormatting.RED);
        // Players receive the line as a system message, so it is also logged for the console.
        LOGGER.info(line.getString());
        for (ServerPlayer player : sender.level().getServer().getPlayerList().getPlayers()) {
            player.sendSystemMessage(line);
        }
        // One, for a command that succeeded.
        return 1;
    }

    /**
     * Sends an administrator's chat line only to players in the same dimension within
     * the local radius. Returns false for anyone else, whose chat goes on as usual.
     */
    public boolean handleDefaultChat(ServerPlayer player, String text) {
        // Players without gamemaster permission get ordinary chat.
        if (!player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            return false;
        }
        double radius = LoginConfig.ADMIN_LOCAL_CHAT_RADIUS.get();
        Component line = Messages.raw("adminchat.local", player.getGameProfile().name(), text)
                .withStyle(ChatFormatting.AQUA);
        for (ServerPlayer listener : player.level().getServer().getPlayerList().getPlayers()) {
            // The dimension is compared first because positions in different dimensions are not
            // comparable. Squared distance avoids a square root: a radius of 50 is compared
            // against 2500. The sender is at distance 0 and always hears themselves.
            if (listener.level().dimension().equals(player.level().dimension())
                    && listener.position().distanceToSqr(player.position()) <= radius * radius) {
                listener.sendSystemMessage(line);
            }
        }
        return true;
    }
}
