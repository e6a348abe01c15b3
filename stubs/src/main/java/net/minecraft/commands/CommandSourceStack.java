// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console),
// with what permissions, and where the replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
    }

    public Entity getEntity() {
        return this.player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (this.player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return this.player;
    }

    public PermissionSet permissions() {
        return this.permissions;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /**
     * broadcastToAdmins is ignored here; in Minecraft a true flag also relays the message to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        this.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        this.sendSystemMessage(message);
    }

    private void sendSystemMessage(Component message) {
        if (this.player != null) {
            this.player.sendSystemMessage(message);
        } else {
            // Minecraft logs console output; this stub prints it instead.
            System.out.println("[server] " + message.getString());
        }
    }
}
