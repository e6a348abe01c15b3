/*
 * Registers the player login commands and the operator tools for accounts, the pending-login queue
 * and admin chat. Each Brigadier command becomes a call on the shared LoginManager or
 * AdminChatManager. registerCommands must be subscribed to the command registration event, and it
 * builds every tree through small builder helpers so that aliases share one definition. Player
 * commands only forward the calling player and their raw text to the manager. The auth subcommands
 * turn the manager's answers into Messages keys for whoever ran them, and account removal replies
 * later on the server thread while the other commands reply at once.
 */
package ru.fenteren.serverlogin.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import ru.fenteren.serverlogin.auth.LoginManager;
import ru.fenteren.serverlogin.chat.AdminChatManager;
import ru.fenteren.serverlogin.i18n.Messages;

public final class LoginCommands {
    /**
     * Both managers are supplied by the caller and captured by every command lambda built below,
     * so they must be ready before the commands run.
     */
    private final LoginManager manager;
    private final AdminChatManager adminChat;

    public LoginCommands(LoginManager manager, AdminChatManager adminChat) {
        this.manager = manager;
        this.adminChat = adminChat;
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Each literal gets its own copy of the same tree, so a change to loginCommand applies to
        // the short alias as well.
        event.getDispatcher().register(loginCommand("login"));
        event.getDispatcher().register(loginCommand("l"));

        // Three single-word aliases lead to the same admin-global message handler, and each is
        // hidden from sources that fail isAdministratorPlayer.
        event.getDispatcher().register(adminChatCommand("adminchat"));
        event.getDispatcher().register(adminChatCommand("ac"));
        event.getDispatcher().register(adminChatCommand("localchat"));
        // The two-word form local chat <message> reaches the same handler; the permission check
        // sits on the first literal, so the whole branch is hidden from non-admins.
        event.getDispatcher().register(Commands.literal("local")
                .requires(this::isAdministratorPlayer)
                .then(Commands.literal("chat")
                        .then(adminChatMessageArgument())));

        // logout and changepassword are hidden from sources without a player entity, such as the
        // console, and return 1 whatever the manager does with the request.
        event.getDispatcher().register(Commands.literal("logout")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(context -> {
                    manager.logout(context.getSource().getPlayerOrException());
                    return 1;
                }));
        event.getDispatcher().register(Commands.literal("changepassword")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(context -> {
                    manager.beginChangePassword(context.getSource().getPlayerOrException());
                    return 1;
                }));

        // auth needs the admin permission but no player entity, so it can also run from the server
        // console.
        event.getDispatcher().register(Commands.literal("auth")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(Commands.literal("count")
                        .executes(context -> {
                            // The command's numeric result is the account count itself, so
                            // anything that reads command results sees the number and not just
                            // success.
                            context.getSource().sendSuccess(() -> Messages.raw(
                                    "command.count", manager.accountCount()), false);
                            return manager.accountCount();
                        }))
                .then(Commands.literal("status")
                        .then(accountArgument().executes(context -> {
                            // Returns 1 for a registered name and 0 otherwise, matching the
                            // message key chosen above.
                            String name = StringArgumentType.getString(context, "player");
                            context.getSource().sendSuccess(() -> Messages.raw(manager.hasAccount(name)
                                    ? "command.status.registered" : "command.status.not_registered", name), false);
                            return manager.hasAccount(name) ? 1 : 0;
                        })))
                .then(Commands.literal("remove")
                        .then(accountArgument().executes(context -> removeAccount(
                                context.getSource(), StringArgumentType.getString(context, "player")))))
                .then(Commands.literal("queue").executes(
                        context -> showQueue(context.getSource())))
                .then(Commands.literal("kick").then(pendingArgument().executes(context -> kickPending(
                                context.getSource(), StringArgumentType.getString(context, "player"),
                                Messages.text("kick.default_reason")))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(context -> kickPending(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "player"),
                                        StringArgumentType.getString(context, "reason")))))));
    }

    /**
     * Returns 1 as soon as the removal has started, before its outcome is known. whenComplete may
     * run off the server thread, so the reply is handed to server.execute. A failure maps to the
     * failed message, a TRUE result to success, and anything else (false or null) to missing.
     */
    private int removeAccount(CommandSourceStack source, String name) {
        MinecraftServer server = source.getServer();
        manager.removeAccount(name).whenComplete((removed, failure) -> server.execute(() -> {
            if (failure != null) {
                source.sendFailure(Messages.raw("command.remove.failed", name));
            } else if (Boolean.TRUE.equals(removed)) {
                // The true flag logs the success and relays it to other operators because the
                // account store changed; failures go only to the sender.
                source.sendSuccess(() -> Messages.raw("command.remove.success", name), true);
            } else {
                source.sendFailure(Messages.raw("command.remove.missing", name));
            }
        }));
        return 1;
    }

    /**
     * Sends one header and one line per pending login and returns the queue size, or returns 0
     * after a single green message when nothing is pending.
     */
    private int showQueue(CommandSourceStack source) {
        List<LoginManager.PendingLogin> queue = manager.pendingLogins();
        if (queue.isEmpty()) {
            source.sendSuccess(() -> Messages.raw("command.queue.empty").withStyle(ChatFormatting.GREEN), false);
            return 0;
        }
        source.sendSuccess(() -> Messages.raw("command.queue.header", queue.size())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        for (LoginManager.PendingLogin pending : queue) {
            // Each line is built from translated fragments as plain text and then styled as a
            // whole, so the fragments carry no formatting of their own.
            StringBuilder line = new StringBuilder(Messages.text("command.queue.entry",
                    pending.playerName(), pending.stage(), formatDuration(pending.waitedSeconds())));
            // A negative remainingSeconds means the login has no timeout; zero still counts as a
            // timeout and prints through formatDuration as 0 seconds.
            if (pending.remainingSeconds() >= 0) {
                line.append(Messages.text("command.queue.remaining",
                        formatDuration(pending.remainingSeconds())));
            } else {
                line.append(Messages.text("command.queue.no_timeout"));
            }
            // The failed-attempts fragment is added only when at least one attempt failed.
            if (pending.failedAttempts() > 0) {
                line.append(Messages.text("command.queue.failed", pending.failedAttempts()));
            }
            String text = line.toString();
            // Entries that have waited two minutes or longer turn red: 119 seconds stays yellow
            // and 120 seconds is red.
            ChatFormatting color = pending.waitedSeconds() >= 120 ? ChatFormatting.RED : ChatFormatting.YELLOW;
            source.sendSuccess(() -> Component.literal(text).withStyle(color), false);
        }
        return queue.size();
    }

    /**
     * Returns 1 and broadcasts when the manager reports that it kicked the pending player,
     * otherwise sends a failure and returns 0. The reason is either the greedy tail of the command
     * or the kick.default_reason text.
     */
    private int kickPending(CommandSourceStack source, String name, String reason) {
        if (manager.kickPending(name, reason)) {
            source.sendSuccess(() -> Messages.raw("command.kick.success", name, reason), true);
            return 1;
        }
        source.sendFailure(Messages.raw("command.kick.missing", name));
        return 0;
    }

    /**
     * Under a minute it prints seconds only; otherwise it prints whole minutes, with seconds added
     * only when some remain. For example, 45 prints seconds, 120 prints 2 minutes, and 125 prints
     * 2 minutes 5 seconds.
     */
    private static String formatDuration(long seconds) {
        if (seconds < 60) {
            return Messages.text("duration.seconds", seconds);
        }
        long minutes = seconds / 60;
        long restSeconds = seconds % 60;
        return restSeconds == 0
                ? Messages.text("duration.minutes", minutes)
                : Messages.text("duration.minutes_seconds", minutes, restSeconds);
    }

    /**
     * Suggests only names currently in the login queue but accepts any single word, so a typed
     * name that is not pending reaches kickPending and gets the missing message.
     */
    private RequiredArgumentBuilder<CommandSourceStack, String> pendingArgument() {
        return Commands.argument("player", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        manager.pendingNames(), builder));
    }

    /**
     * With no argument it starts login or registration for the caller. With an argument, the whole
     * rest of the line, spaces included, goes to submitCredentials as one string, and any
     * splitting is left to the manager.
     */
    private LiteralArgumentBuilder<CommandSourceStack> loginCommand(String literal) {
        return Commands.literal(literal)
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(context -> {
                    manager.beginLoginOrRegistration(context.getSource().getPlayerOrException());
                    return 1;
                })
                .then(Commands.argument("credentials", StringArgumentType.greedyString())
                        .executes(context -> {
                            manager.submitCredentials(context.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(context, "credentials"));
                            return 1;
                        }));
    }

    /**
     * Suggests stored account names; word() stops at whitespace, so only a single token can be
     * entered as the name.
     */
    private RequiredArgumentBuilder<CommandSourceStack, String> accountArgument() {
        return Commands.argument("player", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        manager.accountNames(), builder));
    }

    /**
     * The bare literal has no executes, so the alias typed without a message is an incomplete
     * command.
     */
    private LiteralArgumentBuilder<CommandSourceStack> adminChatCommand(String literal) {
        return Commands.literal(literal)
                .requires(this::isAdministratorPlayer)
                .then(adminChatMessageArgument());
    }

    /**
     * The command's result is whatever sendAdminGlobal returns; greedyString passes the full
     * message with its spaces.
     */
    private RequiredArgumentBuilder<CommandSourceStack, String> adminChatMessageArgument() {
        return Commands.argument("message", StringArgumentType.greedyString())
                .executes(context -> adminChat.sendAdminGlobal(context.getSource().getPlayerOrException(),
                        StringArgumentType.getString(context, "message")));
    }

    /**
     * Requires both a player entity and gamemaster-level permission; a source lacking either does
     * not see the admin chat commands at all.
     */
    private boolean isAdministratorPlayer(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer
                && source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}
