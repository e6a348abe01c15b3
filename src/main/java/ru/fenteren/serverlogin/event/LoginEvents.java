/*
 * Routes NeoForge server and player events to the login manager so that a player who still needs
 * authentication is held back until they log in or register. Server start and stop drive the
 * manager's lifecycle. Join, leave and per-tick events feed its per-player state, and each server
 * tick advances the diagnostic watches. The gameplay handlers run at highest priority and cancel
 * commands, chat, interaction, block changes, item pickup and tossing, damage and mounting
 * whenever the manager says the player is not yet authenticated. Chat goes to the manager first,
 * so it can take the text as login input, and reaches admin chat only for authenticated players.
 */
package ru.fenteren.serverlogin.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import ru.fenteren.serverlogin.auth.LoginManager;
import ru.fenteren.serverlogin.chat.AdminChatManager;
import ru.fenteren.serverlogin.diag.LoginDiagnostics;

public final class LoginEvents {
    private final LoginManager manager;
    private final AdminChatManager adminChat;

    public LoginEvents(LoginManager manager, AdminChatManager adminChat) {
        this.manager = manager;
        this.adminChat = adminChat;
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        manager.start(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        manager.stop();
    }

    /**
     * Highest priority lets the manager register the player before normal-priority join listeners
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are tracked; any other entity type is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            LoginDiagnostics.note("PlayerLoggedInEvent fired {}", LoginDiagnostics.describe(player));
            manager.playerJoined(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LoginDiagnostics.note("PlayerLoggedOutEvent fired {}", LoginDiagnostics.describe(player));
            manager.playerLeft(player);
        }
    }

    /**
     * The Post phase runs once per player tick, after that player's own update.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            manager.tick(player);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        LoginDiagnostics.tickWatches(event.getServer());
    }

    /**
     * Highest priority lets the cancellation land before normal-priority listeners see the
     * command.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onCommand(CommandEvent event) {
        // All three conditions must hold: the sender is a player, that player is locked, and the
        // full command text is not on the manager's allowed list.
        if (event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer player
                && manager.requiresAuthentication(player)
                && !manager.isAllowedWhileLocked(event.getParseResults().getReader().getString())) {
            // Log the command name only, never its arguments.
            String raw = event.getParseResults().getReader().getString();
            // Trims the text to the part before the first space, for example "tp 1 2 3" becomes
            // "tp". Text with no space is logged whole.
            int space = raw.indexOf(' ');
            LoginDiagnostics.note("blocked command \"{}\" from unauthenticated {}",
                    space < 0 ? raw : raw.substring(0, space),
                    player.getGameProfile().name());
            // Cancelling stops the command from running, and the player is then pushed back into
            // the login or registration prompt.
            event.setCanceled(true);
            manager.beginLoginOrRegistration(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChat(ServerChatEvent event) {
        // Order matters here. Input the manager consumes, shown by a true return, is never
        // broadcast. Any other message from a locked player is dropped and re-prompts the player.
        // Only authenticated players' messages can reach admin chat.
        if (manager.handleChatInput(event.getPlayer(), event.getRawText())) {
            event.setCanceled(true);
        } else if (manager.requiresAuthentication(event.getPlayer())) {
            event.setCanceled(true);
            manager.beginLoginOrRegistration(event.getPlayer());
        } else if (adminChat.handleDefaultChat(event.getPlayer(), event.getRawText())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        onInteract(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        onInteract(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        onInteract(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        onInteract(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        onInteract(event);
    }

    /**
     * Shared by the five interaction handlers. The ICancellableEvent check lets one method cancel
     * every subtype that supports cancellation and leave the others alone.
     */
    private void onInteract(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && manager.requiresAuthentication(player)
                && event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBreak(BreakBlockEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && manager.requiresAuthentication(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && manager.requiresAuthentication(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPickup(ItemEntityPickupEvent.Pre event) {
        if (event.getPlayer() instanceof ServerPlayer player && manager.requiresAuthentication(player)) {
            // Pickup is refused through a TriState rather than by cancelling; FALSE forbids this
            // pickup.
            event.setCanPickup(TriState.FALSE);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && manager.requiresAuthentication(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttack(LivingIncomingDamageEvent event) {
        // Damage is blocked in both directions. If a locked player is the target, the damage is
        // cancelled whatever its source. If a locked player is the attacker, their hits on
        // anything are cancelled.
        boolean lockedTarget = event.getEntity() instanceof ServerPlayer target
                && manager.requiresAuthentication(target);
        boolean lockedAttacker = event.getSource().getEntity() instanceof ServerPlayer attacker
                && manager.requiresAuthentication(attacker);
        if (lockedTarget || lockedAttacker) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMount(EntityMountEvent event) {
        // Only mounting is blocked; dismounting, where isMounting is false, still goes through.
        if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player && manager.requiresAuthentication(player)) {
            event.setCanceled(true);
        }
    }
}
