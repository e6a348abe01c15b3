/*
 * Keeps joining players locked behind a login gate until they log in or register, and later
 * handles password changes, logout and account removal. Each pending player has a LoginSession
 * that holds the position, rotation and inventory captured at lock time; tick() enforces the
 * deadline, pins the player to that anchor and rolls back any inventory change each tick. Password
 * hashing runs off-thread through UserDatabase futures, and every completion is sent back to the
 * server thread and acts only if its operation token is still current. start() must run before any
 * player event, and stop() releases every locked player before clearing all state.
 */
package ru.fenteren.serverlogin.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import ru.fenteren.serverlogin.LoginConfig;
import ru.fenteren.serverlogin.diag.LoginDiagnostics;
import ru.fenteren.serverlogin.gate.AuthGate;
import ru.fenteren.serverlogin.gate.LoginRateLimiter;
import ru.fenteren.serverlogin.gate.PacketPolicy;
import ru.fenteren.serverlogin.i18n.Messages;
import ru.fenteren.serverlogin.integration.LuckPermsBridge;

public final class LoginManager {
    /**
     * Squared distance, so a player may drift up to 0.5 blocks from the anchor before being
     * teleported back.
     */
    private static final double ANCHOR_TOLERANCE_SQR = 0.25D;

    /**
     * Fixed deny-list that validatePassword compares case-insensitively against whole passwords;
     * partial matches are not rejected.
     */
    private static final Set<String> COMMON_PASSWORDS = Set.of(
            "password123", "qwerty12345", "1234567890", "minecraft123",
            "admin12345", "iloveyou123", "dragon2026", "forest_river_2026!"
    );

    /**
     * A player's UUID being present here is what marks them as still unauthenticated, and the
     * session holds the snapshot used to undo anything they change while locked.
     */
    private final Map<UUID, LoginSession> sessions = new ConcurrentHashMap<>();
    /**
     * At most one multi-step chat prompt per player; the stored char arrays hold entered passwords
     * and must be wiped when the prompt is dropped.
     */
    private final Map<UUID, ChatPrompt> chatPrompts = new ConcurrentHashMap<>();
    /**
     * Keyed by lower-cased name rather than UUID, so lockout counts survive reconnecting and
     * ignore name casing.
     */
    private final Map<String, FailedLoginTracker> failedLoginTrackers = new ConcurrentHashMap<>();
    /**
     * One identity token per player marks a credential operation in flight; removing the entry
     * makes any later completion for that operation a no-op.
     */
    private final Map<UUID, Object> pendingOperations = new ConcurrentHashMap<>();
    private final LoginRateLimiter rateLimiter = new LoginRateLimiter();
    private final PlayerFreezeManager playerFreeze = new PlayerFreezeManager();
    private MinecraftServer server;
    private UserDatabase database;

    /**
     * The database is bound to the world root folder, so each world keeps its own account store;
     * server and database must both be set before isRunning() lets players be tracked.
     */
    public void start(MinecraftServer server) {
        this.server = server;
        this.database = new UserDatabase(server.getWorldPath(LevelResource.ROOT));
        this.database.load();
        LoginDiagnostics.note("manager started, accounts={} onlineMode={} timeoutSeconds={} maxAttempts={}",
                this.database.size(), server.usesAuthentication(),
                LoginConfig.LOGIN_TIMEOUT_SECONDS.get(), LoginConfig.MAX_LOGIN_ATTEMPTS.get());
        LoginDiagnostics.note("packet gate armed: unauthenticated players are denied by default");
        LuckPermsBridge.register();
    }

    /**
     * Every still-locked online player gets their snapshot inventory back and is unfrozen before
     * the session maps are cleared, because clearing first would lose the snapshots. The database
     * is shut down last, and nulling server afterwards makes any late async completion be dropped
     * by onServerThread.
     */
    public void stop() {
        if (this.server != null) {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                LoginSession session = this.sessions.get(player.getUUID());
                if (session != null) {
                    this.restoreLockedInventory(player, session);
                    this.playerFreeze.thaw(player);
                }
            }
        }
        this.sessions.clear();
        this.chatPrompts.clear();
        this.failedLoginTrackers.clear();
        this.pendingOperations.clear();
        this.rateLimiter.clear();
        this.playerFreeze.clear();
        AuthGate.clear();
        PacketPolicy.resetReportedChannels();
        LuckPermsBridge.shutdown();
        LoginDiagnostics.clearWatches();
        LoginDiagnostics.note("manager stopped");
        if (this.database != null) {
            this.database.shutdown();
        }
        this.database = null;
        this.server = null;
    }

    /**
     * A fresh session replaces any earlier one, and stale prompts and in-flight tokens for the
     * same UUID are dropped so an old completion cannot authenticate the new connection.
     */
    public void playerJoined(ServerPlayer player) {
        if (!this.isRunning()) {
            LoginDiagnostics.warn("playerJoined ignored, manager not running (server={} database={}) {}",
                    this.server != null, this.database != null, LoginDiagnostics.describe(player));
            return;
        }
        LoginDiagnostics.note("playerJoined registered={} online={} {}",
                this.database.contains(player.getGameProfile().name()),
                this.server.getPlayerList().getPlayerCount(), LoginDiagnostics.describe(player));
        // The session's anchor and inventory snapshot are captured now, before the player is
        // dismounted or frozen.
        LoginDiagnostics.trackJoin(player, this.server.getTickCount());
        this.sessions.put(player.getUUID(), LoginSession.create(player, this.server.getTickCount()));
        this.chatPrompts.remove(player.getUUID());
        this.pendingOperations.remove(player.getUUID());
        // Clearing any remembered freeze state before freezing again, so the freeze starts from
        // this join's state.
        this.playerFreeze.forget(player);
        player.stopRiding();
        AuthGate.lock(player);
        LuckPermsBridge.signalUpdate(player);
        this.playerFreeze.freeze(player);
        this.sendWelcomePrompt(player);
    }

    /**
     * Removing the session returns it, so the inventory is restored only for players who were
     * still locked; -1 seconds in the log means the player had already authenticated.
     */
    public void playerLeft(ServerPlayer player) {
        LoginSession session = this.sessions.remove(player.getUUID());
        LoginDiagnostics.note("playerLeft stillPendingAuth={} secondsSinceJoin={} {}",
                session != null, session == null ? -1L
                        : (System.currentTimeMillis() - session.startedAtMillis) / 1000L,
                LoginDiagnostics.describe(player));
        LoginDiagnostics.endWatch(player, "player left");
        if (session != null) {
            this.restoreLockedInventory(player, session);
        }
        this.chatPrompts.remove(player.getUUID());
        // Dropping the token here means any hashing still running for this player finds
        // finishOperation false and does nothing.
        this.pendingOperations.remove(player.getUUID());
        AuthGate.forget(player);
        this.playerFreeze.thaw(player);
        this.playerFreeze.forget(player);
    }

    public boolean requiresAuthentication(ServerPlayer player) {
        return this.sessions.containsKey(player.getUUID());
    }

    /**
     * Only the first word counts, without a leading slash and in lower case, so "/Login abc def"
     * is checked as "login" against the configured allow-list.
     */
    public boolean isAllowedWhileLocked(String commandInput) {
        String input = commandInput.trim();
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        int separator = input.indexOf(' ');
        String root = separator < 0 ? input : input.substring(0, separator);
        return LoginConfig.allowedCommands().contains(root.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs every tick for each player; players without a session return at once, so authenticated
     * players pay only the map lookup.
     */
    public void tick(ServerPlayer player) {
        LoginSession session = this.sessions.get(player.getUUID());
        if (session == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // The deadline is checked before anything else; on timeout the inventory is restored and
        // the player thawed before disconnecting so nothing done while locked is kept.
        if (now >= session.deadlineMillis) {
            LoginDiagnostics.warn("KICK BY SERVERLOGIN: authentication timeout after {}s, failedAttempts={} {}",
                    (now - session.startedAtMillis) / 1000L, session.failedAttempts,
                    LoginDiagnostics.describe(player));
            this.restoreLockedInventory(player, session);
            this.playerFreeze.thaw(player);
            player.connection.disconnect(Messages.raw("kick.timeout"));
            return;
        }

        int warningSeconds = LoginConfig.LOGIN_TIMEOUT_WARNING_SECONDS.get();
        // Sent once per session, and never when the timeout is disabled (deadline Long.MAX_VALUE)
        // or the warning is set to zero. Example: warning 10 s and 9500 ms left gives (9500 + 999)
        // / 1000 = 10 seconds shown.
        if (!session.timeoutWarningSent && session.deadlineMillis != Long.MAX_VALUE
                && warningSeconds > 0 && session.deadlineMillis - now <= warningSeconds * 1000L) {
            session.timeoutWarningSent = true;
            long remainingSeconds = Math.max(1L, (session.deadlineMillis - now + 999L) / 1000L);
            player.sendSystemMessage(Messages.error("timeout.warning", remainingSeconds));
        }

        // Anchor and inventory are re-applied on every tick, so any movement or item change made
        // between ticks is undone.
        this.keepLockedAtAnchor(player, session);
        this.restoreLockedInventory(player, session);
        int currentTick = this.server.getTickCount();
        // The full hint appears once, 20 ticks after the session starts, unless
        // beginLoginOrRegistration already marked it shown.
        if (!session.authenticationHintWasShown && currentTick >= session.showHintAtTick) {
            session.authenticationHintWasShown = true;
            this.beginLoginOrRegistration(player);
        }
        // Action-bar reminder repeats every 100 ticks; the true argument sends it to the action
        // bar instead of chat.
        if (currentTick >= session.nextReminderTick) {
            session.nextReminderTick = currentTick + 100;
            player.sendSystemMessage(Component.literal(this.usageFor(player)).withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /**
     * Returns false when no prompt is waiting, leaving the text to normal chat handling. The
     * prompt is removed first, so each step must put the next one back or end the flow; any
     * consumed input returns true.
     */
    public boolean handleChatInput(ServerPlayer player, String text) {
        ChatPrompt prompt = this.chatPrompts.remove(player.getUUID());
        if (prompt == null) {
            return false;
        }

        switch (prompt.step) {
            // The normalized old password is carried forward in first; it is not checked until
            // changePassword verifies it against the database.
            case CHANGE_OLD -> {
                this.chatPrompts.put(player.getUUID(),
                        new ChatPrompt(PromptStep.CHANGE_NEW, CredentialArguments.normalize(text), null));
                this.sendPasswordRequirements(player);
                player.sendSystemMessage(Messages.info("changepassword.prompt.new"));
            }
            case CHANGE_NEW -> {
                char[] candidate = CredentialArguments.normalize(text);
                // A rejected new password wipes both arrays and restarts the flow from the
                // old-password step.
                Component validationError = this.validatePassword(player, candidate);
                if (validationError != null) {
                    CredentialArguments.wipe(candidate);
                    CredentialArguments.wipe(prompt.first);
                    player.sendSystemMessage(validationError);
                    this.beginChangePasswordInput(player);
                    return true;
                }
                this.chatPrompts.put(player.getUUID(),
                        new ChatPrompt(PromptStep.CHANGE_CONFIRM, prompt.first, candidate));
                player.sendSystemMessage(Messages.info("changepassword.prompt.repeat"));
            }
            case CHANGE_CONFIRM -> {
                char[] repeated = CredentialArguments.normalize(text);
                // On mismatch prompt.wipe() clears both the stored old and new passwords before
                // restarting.
                if (!Arrays.equals(prompt.second, repeated)) {
                    CredentialArguments.wipe(repeated);
                    prompt.wipe();
                    player.sendSystemMessage(Messages.error("changepassword.mismatch"));
                    this.beginChangePasswordInput(player);
                    return true;
                }
                CredentialArguments.wipe(repeated);
                // Both arrays from the prompt are handed to changePassword, which is responsible
                // for them from here on.
                this.changePassword(player, prompt.first, prompt.second);
            }
        }
        return true;
    }

    /**
     * password and rawPassword are owned by this method: every early return wipes both, and on the
     * async path they are passed to the database. Checks run in order: already authenticated,
     * unknown account, active lockout, rate limiter, then one operation per player.
     */
    public void login(ServerPlayer player, char[] password, char[] rawPassword) {
        if (!this.requiresAuthentication(player)) {
            wipeAll(password, rawPassword);
            player.sendSystemMessage(Messages.ok("login.already"));
            return;
        }

        String playerName = player.getGameProfile().name();
        LoginDiagnostics.note("login attempt player={} passwordLength={}", playerName, password.length);
        if (!this.database.contains(playerName)) {
            wipeAll(password, rawPassword);
            player.sendSystemMessage(Messages.error("login.not_registered"));
            return;
        }

        long lockoutSeconds = this.remainingLockoutSeconds(playerName);
        if (lockoutSeconds > 0L) {
            wipeAll(password, rawPassword);
            player.sendSystemMessage(Messages.error("login.lockout", lockoutSeconds));
            return;
        }

        if (!this.allowCredentialCheck(player, "login")) {
            wipeAll(password, rawPassword);
            return;
        }

        // A null token means another credential operation is still running for this player, so a
        // second login cannot race the first.
        Object token = this.beginOperation(player);
        if (token == null) {
            wipeAll(password, rawPassword);
            player.sendSystemMessage(Messages.error("operation.in_flight"));
            return;
        }
        this.database.authenticate(playerName, password, rawPassword, LoginConfig.PBKDF2_ITERATIONS.get())
                .whenComplete((matched, failure) -> this.onServerThread(() -> {
                    // A stale token (player left, logged out or rejoined meanwhile) or a
                    // disconnected player drops the result silently.
                    if (!this.finishOperation(player, token) || player.hasDisconnected()) {
                        return;
                    }
                    if (failure != null) {
                        this.reportOperationFailure(player, "login", failure);
                        return;
                    }
                    // Anything other than Boolean.TRUE, including null, counts as a wrong
                    // password.
                    if (!Boolean.TRUE.equals(matched)) {
                        this.failedAttempt(player);
                        return;
                    }
                    // A successful login clears the cross-session lockout counter for this name.
                    this.failedLoginTrackers.remove(normalizedName(playerName));
                    this.authenticate(player, "login.success");
                })
        );
    }

    /**
     * Validation runs before comparing confirmation, so a weak password is reported even when the
     * two entries differ. The confirmation is wiped once compared, and only password goes on to
     * the database.
     */
    public void register(ServerPlayer player, char[] password, char[] confirmation) {
        if (!this.requiresAuthentication(player)) {
            CredentialArguments.wipe(password);
            CredentialArguments.wipe(confirmation);
            player.sendSystemMessage(Messages.error("register.already_authenticated"));
            return;
        }

        String playerName = player.getGameProfile().name();
        LoginDiagnostics.note("registration attempt player={} passwordLength={}", playerName, password.length);
        if (this.database.contains(playerName)) {
            CredentialArguments.wipe(password);
            CredentialArguments.wipe(confirmation);
            player.sendSystemMessage(Messages.error("register.name_taken"));
            return;
        }

        Component validationError = this.validatePassword(player, password);
        if (validationError != null) {
            CredentialArguments.wipe(password);
            CredentialArguments.wipe(confirmation);
            player.sendSystemMessage(validationError);
            return;
        }
        if (!Arrays.equals(password, confirmation)) {
            CredentialArguments.wipe(password);
            CredentialArguments.wipe(confirmation);
            player.sendSystemMessage(Messages.error("register.mismatch"));
            return;
        }
        CredentialArguments.wipe(confirmation);

        if (!this.allowCredentialCheck(player, "register")) {
            CredentialArguments.wipe(password);
            return;
        }

        Object token = this.beginOperation(player);
        if (token == null) {
            CredentialArguments.wipe(password);
            player.sendSystemMessage(Messages.error("operation.in_flight"));
            return;
        }
        this.database.register(playerName, password, LoginConfig.PBKDF2_ITERATIONS.get())
                .whenComplete((created, failure) -> this.onServerThread(() -> {
                    if (!this.finishOperation(player, token) || player.hasDisconnected()) {
                        return;
                    }
                    if (failure != null) {
                        this.reportOperationFailure(player, "register", failure);
                        return;
                    }
                    // A false result means the name was registered by another path after the
                    // contains() check above.
                    if (!Boolean.TRUE.equals(created)) {
                        player.sendSystemMessage(Messages.error("register.exists"));
                        return;
                    }
                    this.authenticate(player, "register.success");
                })
        );
    }

    /**
     * Only allowed when the player has no session, meaning they are authenticated. The old
     * password is verified first, and changePassword runs only if it matched.
     */
    public void changePassword(ServerPlayer player, char[] oldPassword, char[] newPassword) {
        if (this.requiresAuthentication(player)) {
            CredentialArguments.wipe(oldPassword);
            CredentialArguments.wipe(newPassword);
            player.sendSystemMessage(Messages.error("require.authenticated"));
            return;
        }

        String playerName = player.getGameProfile().name();
        if (!this.database.contains(playerName)) {
            CredentialArguments.wipe(oldPassword);
            CredentialArguments.wipe(newPassword);
            player.sendSystemMessage(Messages.error("changepassword.wrong_old"));
            return;
        }

        // Most failure paths restart the chat prompt flow, so a player who began through
        // beginChangePassword is asked again from the old password.
        Component validationError = this.validatePassword(player, newPassword);
        if (validationError != null) {
            CredentialArguments.wipe(oldPassword);
            CredentialArguments.wipe(newPassword);
            player.sendSystemMessage(validationError);
            this.beginChangePasswordInput(player);
            return;
        }

        if (!this.allowCredentialCheck(player, "change password")) {
            CredentialArguments.wipe(oldPassword);
            CredentialArguments.wipe(newPassword);
            this.beginChangePasswordInput(player);
            return;
        }

        Object token = this.beginOperation(player);
        if (token == null) {
            CredentialArguments.wipe(oldPassword);
            CredentialArguments.wipe(newPassword);
            player.sendSystemMessage(Messages.error("operation.in_flight"));
            return;
        }
        int iterations = LoginConfig.PBKDF2_ITERATIONS.get();
        // Both a wrong old password and a false result from the database end in the same "wrong
        // old password" message.
        this.database.verify(playerName, oldPassword, null)
                .thenCompose(correct -> {
                    if (!Boolean.TRUE.equals(correct)) {
                        CredentialArguments.wipe(newPassword);
                        return CompletableFuture.completedFuture(false);
                    }
                    return this.database.changePassword(playerName, newPassword, iterations);
                })
                .whenComplete((changed, failure) -> this.onServerThread(() -> {
                    if (!this.finishOperation(player, token) || player.hasDisconnected()) {
                        return;
                    }
                    if (failure != null) {
                        this.reportOperationFailure(player, "change password", failure);
                        this.beginChangePasswordInput(player);
                        return;
                    }
                    if (!Boolean.TRUE.equals(changed)) {
                        player.sendSystemMessage(Messages.error("changepassword.wrong_old"));
                        this.beginChangePasswordInput(player);
                        return;
                    }
                    // Success ends any remaining prompt and unfreezes the player, who may have
                    // been frozen while the chat prompt flow was running.
                    this.chatPrompts.remove(player.getUUID());
                    this.playerFreeze.thaw(player);
                    player.sendSystemMessage(Messages.ok("changepassword.success"));
                })
        );
    }

    /**
     * Only authenticated players can log out. A new session is built from the current position and
     * inventory, so those become the new anchor and snapshot; open containers are closed first so
     * nothing stays open while locked.
     */
    public void logout(ServerPlayer player) {
        if (this.requiresAuthentication(player)) {
            player.sendSystemMessage(Messages.error("logout.not_authenticated"));
            return;
        }

        player.closeContainer();
        this.chatPrompts.remove(player.getUUID());
        // Dropping the in-flight token keeps a password change that is still running from
        // reporting back after logout.
        this.pendingOperations.remove(player.getUUID());
        this.playerFreeze.thaw(player);
        this.sessions.put(player.getUUID(), LoginSession.create(player, this.server.getTickCount()));
        AuthGate.lock(player);
        LuckPermsBridge.signalUpdate(player);
        this.sendWelcomePrompt(player);
    }

    /**
     * Also used as the reply to bad credential input, so it can run many times per session; the
     * requirements block is shown only to players without an account.
     */
    public void beginLoginOrRegistration(ServerPlayer player) {
        if (!this.requiresAuthentication(player)) {
            player.sendSystemMessage(Messages.ok("login.already"));
            return;
        }

        // Marks the hint delivered so tick() does not show it again.
        LoginSession session = this.sessions.get(player.getUUID());
        if (session != null) {
            session.authenticationHintWasShown = true;
        }
        this.playerFreeze.freeze(player);
        if (!this.database.contains(player.getGameProfile().name())) {
            this.sendPasswordRequirements(player);
        }
        String usage = this.usageFor(player);
        player.sendSystemMessage(Messages.info("prompt.use_command", usage));
        // The usage line is sent twice: once in chat and once to the action bar (true argument).
        player.sendSystemMessage(Component.literal(usage).withStyle(ChatFormatting.YELLOW), true);
    }

    /**
     * Resolves a credential reply into a login or a registration,
     * depending on whether the player already has an account.
     */
    public void submitCredentials(ServerPlayer player, String rawCredentials) {
        // Silently ignored when the manager is not started, since there is no database to decide
        // login or register.
        if (!this.isRunning()) {
            return;
        }
        if (!this.requiresAuthentication(player)) {
            player.sendSystemMessage(Messages.ok("login.already"));
            return;
        }

        CredentialArguments credentials = CredentialArguments.parse(rawCredentials);
        if (credentials == null) {
            player.sendSystemMessage(Messages.error("credentials.invalid"));
            this.beginLoginOrRegistration(player);
            return;
        }

        // A registered player must send one password and a new player must send two; the wrong
        // count is refused without touching the rate limiter.
        if (this.database.contains(player.getGameProfile().name())) {
            if (credentials.confirmation() != null) {
                credentials.wipe();
                player.sendSystemMessage(Messages.error("credentials.registered_single"));
                player.sendSystemMessage(Messages.info("prompt.use_command", Messages.text("usage.login")));
                return;
            }
            this.login(player, credentials.password(), credentials.rawPassword());
        } else {
            if (credentials.confirmation() == null) {
                credentials.wipe();
                player.sendSystemMessage(Messages.error("credentials.new_twice"));
                player.sendSystemMessage(Messages.info("prompt.use_command", Messages.text("usage.register")));
                return;
            }
            // register takes no raw form, so it is wiped here; password and confirmation pass to
            // register, which then owns them.
            CredentialArguments.wipe(credentials.rawPassword());
            this.register(player, credentials.password(), credentials.confirmation());
        }
    }

    /**
     * Any earlier prompt is wiped before the flow restarts at the old-password step.
     */
    public void beginChangePassword(ServerPlayer player) {
        if (this.requiresAuthentication(player)) {
            player.sendSystemMessage(Messages.error("require.authenticated"));
            return;
        }

        this.clearChatPrompt(player);
        this.playerFreeze.thaw(player);
        this.beginChangePasswordInput(player);
    }

    /**
     * Removes a stored account. An online player with that name is locked
     * behind the login gate again and asked to register.
     */
    public CompletableFuture<Boolean> removeAccount(String playerName) {
        // The lockout counter is cleared before the async remove, so it is gone even if removal
        // fails. The returned future completes with the database result, while the re-locking runs
        // afterwards on the server thread.
        this.failedLoginTrackers.remove(normalizedName(playerName));
        return this.database.remove(playerName).whenComplete((removed, failure) -> this.onServerThread(() -> {
            // Nothing is re-locked when removal failed, returned false, or the server has stopped
            // meanwhile.
            if (failure != null || !Boolean.TRUE.equals(removed) || this.server == null) {
                return;
            }
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                // Names are matched case-insensitively, so every online player whose name differs
                // only in case is re-locked.
                if (!player.getGameProfile().name().equalsIgnoreCase(playerName)) {
                    continue;
                }
                player.closeContainer();
                this.clearChatPrompt(player);
                this.pendingOperations.remove(player.getUUID());
                this.playerFreeze.thaw(player);
                // The re-lock mirrors logout: the session snapshots the player's current position
                // and inventory as the new anchor.
                this.sessions.put(player.getUUID(), LoginSession.create(player, this.server.getTickCount()));
                AuthGate.lock(player);
                LuckPermsBridge.signalUpdate(player);
                this.sendWelcomePrompt(player);
            }
        }));
    }

    public boolean hasAccount(String playerName) {
        return this.database != null && this.database.contains(playerName);
    }

    public int accountCount() {
        return this.database == null ? 0 : this.database.size();
    }

    /**
     * Reads the database directly, so it may only be called between start() and stop().
     */
    public Iterable<String> accountNames() {
        return this.database.playerNames();
    }

    /**
     * Returns only online players that still have a session; an empty list after stop().
     * remainingSeconds rounds up and is -1 when the timeout is disabled; e.g. 1500 ms left gives
     * (1500 + 999) / 1000 = 2.
     */
    public List<PendingLogin> pendingLogins() {
        if (this.server == null) {
            return List.of();
        }
        long now = System.currentTimeMillis();
        List<PendingLogin> pending = new ArrayList<>();
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            LoginSession session = this.sessions.get(player.getUUID());
            if (session == null) {
                continue;
            }
            long waitedSeconds = Math.max(0L, (now - session.startedAtMillis) / 1000L);
            long remainingSeconds = session.deadlineMillis == Long.MAX_VALUE ? -1L
                    : Math.max(0L, (session.deadlineMillis - now + 999L) / 1000L);
            pending.add(new PendingLogin(player.getGameProfile().name(), this.stageOf(player),
                    waitedSeconds, remainingSeconds, session.failedAttempts));
        }
        // Sorted by waited time, longest first.
        pending.sort((first, second) -> Long.compare(second.waitedSeconds(), first.waitedSeconds()));
        return pending;
    }

    /** Names of the players still waiting to authenticate. */
    public List<String> pendingNames() {
        List<String> names = new ArrayList<>();
        for (PendingLogin pending : this.pendingLogins()) {
            names.add(pending.playerName());
        }
        return names;
    }

    /**
     * The first online player matching the name case-insensitively decides the result; an
     * authenticated match returns false and is not kicked.
     */
    public boolean kickPending(String playerName, String reason) {
        if (this.server == null) {
            return false;
        }
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            if (!player.getGameProfile().name().equalsIgnoreCase(playerName)) {
                continue;
            }
            LoginSession session = this.sessions.get(player.getUUID());
            if (session == null) {
                return false;
            }
            LoginDiagnostics.warn("KICK BY SERVERLOGIN: /auth kick reason=\"{}\" {}",
                    reason, LoginDiagnostics.describe(player));
            // The session is removed before disconnecting, after its inventory is restored, so
            // playerLeft later finds no session and does not restore it a second time.
            this.restoreLockedInventory(player, session);
            this.sessions.remove(player.getUUID());
            this.clearChatPrompt(player);
            this.pendingOperations.remove(player.getUUID());
            this.playerFreeze.thaw(player);
            player.connection.disconnect(Component.literal(reason));
            return true;
        }
        return false;
    }

    /**
     * Without a chat prompt the stage depends on whether the name has an account; any existing
     * prompt is one of the three change-password steps.
     */
    private String stageOf(ServerPlayer player) {
        ChatPrompt prompt = this.chatPrompts.get(player.getUUID());
        if (prompt == null) {
            return this.database != null && this.database.contains(player.getGameProfile().name())
                    ? Messages.text("queue.stage.login", Messages.text("usage.login"))
                    : Messages.text("queue.stage.register");
        }
        return switch (prompt.step()) {
            case CHANGE_OLD, CHANGE_NEW, CHANGE_CONFIRM -> Messages.text("queue.stage.changepassword");
        };
    }

    /** Snapshot of one player waiting behind the login gate. */
    public record PendingLogin(String playerName, String stage, long waitedSeconds,
                               long remainingSeconds, int failedAttempts) {}

    // The player can disconnect while PBKDF2 runs off-thread: completions go back
    // to the server thread and act only while their operation is still current.

    private Object beginOperation(ServerPlayer player) {
        // A fresh Object is a unique identity token; putIfAbsent installs it only when no other
        // operation is pending for this UUID.
        Object token = new Object();
        return this.pendingOperations.putIfAbsent(player.getUUID(), token) == null ? token : null;
    }

    private boolean finishOperation(ServerPlayer player, Object token) {
        // Two-argument remove succeeds only if this exact token is still stored, so a cleared or
        // replaced entry makes the completion report false.
        return this.pendingOperations.remove(player.getUUID(), token);
    }

    /**
     * Any decision other than ALLOWED is logged and refused with a generic message; callers wipe
     * their own secrets on false.
     */
    private boolean allowCredentialCheck(ServerPlayer player, String operation) {
        LoginRateLimiter.Decision decision = this.rateLimiter.check(player);
        if (decision == LoginRateLimiter.Decision.ALLOWED) {
            return true;
        }
        LoginDiagnostics.warn("throttled {} for {}: {}", operation, player.getGameProfile().name(), decision);
        player.sendSystemMessage(Messages.error("rate_limited"));
        return false;
    }

    private static void wipeAll(char[]... secrets) {
        for (char[] secret : secrets) {
            CredentialArguments.wipe(secret);
        }
    }

    /**
     * Runs the action right away when already on the server thread, otherwise queues it. After
     * stop() the action is dropped, so late completions never touch cleared state.
     */
    private void onServerThread(Runnable action) {
        MinecraftServer current = this.server;
        if (current == null) {
            return;
        }
        if (current.isSameThread()) {
            action.run();
        } else {
            current.execute(action);
        }
    }

    private void reportOperationFailure(ServerPlayer player, String operation, Throwable failure) {
        // Futures wrap errors in CompletionException, so the wrapped cause is logged when there is
        // one.
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause() : failure;
        LoginDiagnostics.error("could not " + operation + " for " + player.getGameProfile().name(), cause);
        player.sendSystemMessage(Messages.error("operation.failed"));
    }

    private void clearChatPrompt(ServerPlayer player) {
        ChatPrompt prompt = this.chatPrompts.remove(player.getUUID());
        if (prompt != null) {
            prompt.wipe();
        }
    }

    /**
     * Resets to the first step; the player then answers each step through handleChatInput.
     */
    private void beginChangePasswordInput(ServerPlayer player) {
        this.clearChatPrompt(player);
        this.chatPrompts.put(player.getUUID(), new ChatPrompt(PromptStep.CHANGE_OLD, null, null));
        player.sendSystemMessage(Messages.info("changepassword.prompt.old"));
        player.sendSystemMessage(Messages.gray("changepassword.prompt.private"));
    }

    private void sendPasswordRequirements(ServerPlayer player) {
        player.sendSystemMessage(Messages.raw("password.requirements.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Messages.gray("password.requirements.length",
                LoginConfig.MIN_PASSWORD_LENGTH.get(), LoginConfig.MAX_PASSWORD_LENGTH.get()));
        player.sendSystemMessage(Messages.gray("password.requirements.charset"));
        player.sendSystemMessage(Messages.raw("password.requirements.example").withStyle(ChatFormatting.AQUA)
                .append(Messages.raw("password.requirements.example_note").withStyle(ChatFormatting.DARK_GRAY)));
    }

    /**
     * The session is removed first so requiresAuthentication becomes false, then the snapshot
     * inventory is restored, the gate opened and the player unfrozen. The clear-titles packet
     * removes the welcome title still on screen.
     */
    private void authenticate(ServerPlayer player, String messageKey) {
        LoginSession session = this.sessions.remove(player.getUUID());
        LoginDiagnostics.note("authentication accepted after {}s, failedAttempts={} {}",
                session == null ? -1L : (System.currentTimeMillis() - session.startedAtMillis) / 1000L,
                session == null ? -1 : session.failedAttempts, LoginDiagnostics.describe(player));
        if (session != null) {
            this.restoreLockedInventory(player, session);
        }
        this.clearChatPrompt(player);
        AuthGate.unlock(player);
        LuckPermsBridge.signalUpdate(player);
        this.playerFreeze.thaw(player);
        player.closeContainer();
        player.connection.send(new ClientboundClearTitlesPacket(true));
        player.sendSystemMessage(Messages.ok(messageKey));
        player.sendSystemMessage(Messages.ok("authenticated.actionbar"), true);
    }

    /**
     * Counts the failure twice: in the session, which lasts only this connection, and in the
     * per-name tracker. The player is kicked when either limit runs out. Example: a limit of 5 and
     * 3 failures so far leaves 2.
     */
    private void failedAttempt(ServerPlayer player) {
        LoginSession session = this.sessions.get(player.getUUID());
        if (session == null) {
            return;
        }
        session.failedAttempts++;
        boolean lockedOut = this.recordFailedLogin(player.getGameProfile().name());
        int remaining = LoginConfig.MAX_LOGIN_ATTEMPTS.get() - session.failedAttempts;
        LoginDiagnostics.note("wrong password attempt={} remaining={} lockedOut={} player={}",
                session.failedAttempts, remaining, lockedOut, player.getGameProfile().name());
        // When the tracker arms a lockout, its counter has been reset to zero, so lockedOut is
        // checked too.
        if (remaining <= 0 || lockedOut) {
            LoginDiagnostics.warn("KICK BY SERVERLOGIN: too many wrong passwords, attempts={} lockedOut={} {}",
                    session.failedAttempts, lockedOut, LoginDiagnostics.describe(player));
            this.restoreLockedInventory(player, session);
            this.playerFreeze.thaw(player);
            player.connection.disconnect(Messages.raw("kick.too_many_attempts"));
            return;
        }
        player.sendSystemMessage(Messages.error("login.wrong_password", remaining));
    }

    /**
     * Default password policy: length bounds, no whitespace,
     * no control characters, no trivially guessable values.
     * Returns the rejection message, or null when the password is acceptable.
     */
    private Component validatePassword(ServerPlayer player, char[] password) {
        // Length is counted in code points, so a surrogate pair counts as one character toward the
        // minimum and maximum.
        int length = Character.codePointCount(password, 0, password.length);
        if (length < LoginConfig.MIN_PASSWORD_LENGTH.get()) {
            return Messages.error("password.too_short", LoginConfig.MIN_PASSWORD_LENGTH.get());
        }
        if (length > LoginConfig.MAX_PASSWORD_LENGTH.get()) {
            return Messages.error("password.too_long", LoginConfig.MAX_PASSWORD_LENGTH.get());
        }
        // This check works on single UTF-16 units, and both whitespace and ISO control characters
        // get the same message.
        for (char character : password) {
            if (Character.isWhitespace(character) || Character.isISOControl(character)) {
                return Messages.error("password.whitespace");
            }
        }
        for (String common : COMMON_PASSWORDS) {
            if (equalsIgnoreCase(password, common)) {
                return Messages.error("password.too_common");
            }
        }
        // A password equal to the player's own name, ignoring case, is treated like a common one.
        if (equalsIgnoreCase(password, player.getGameProfile().name())) {
            return Messages.error("password.too_common");
        }
        return null;
    }

    /**
     * Lengths must match exactly in UTF-16 units, then each char is compared after
     * Character.toLowerCase.
     */
    private static boolean equalsIgnoreCase(char[] value, String candidate) {
        if (value.length != candidate.length()) {
            return false;
        }
        for (int index = 0; index < value.length; index++) {
            if (Character.toLowerCase(value[index]) != Character.toLowerCase(candidate.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The title animation asks the client for a 10-tick fade-in, 100-tick display and 20-tick
     * fade-out, in that order.
     */
    private void sendWelcomePrompt(ServerPlayer player) {
        boolean registered = this.database.contains(player.getGameProfile().name());
        String subtitle = this.usageFor(player);
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 100, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Messages.raw(registered ? "title.login" : "title.register")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal(subtitle).withStyle(ChatFormatting.YELLOW)));
        if (registered) {
            player.sendSystemMessage(Messages.info("prompt.use_command", subtitle));
            player.sendSystemMessage(Messages.gray("welcome.login.hint"));
        } else {
            this.sendPasswordRequirements(player);
            player.sendSystemMessage(Messages.info("welcome.register.prompt", subtitle));
            player.sendSystemMessage(Messages.gray("welcome.register.hint"));
        }
    }

    private String usageFor(ServerPlayer player) {
        return Messages.text(this.database != null && this.database.contains(player.getGameProfile().name())
                ? "usage.login" : "usage.register");
    }

    /**
     * Each tick the player is dismounted, stopped and has fall distance cleared, so nothing builds
     * up while locked. A change of dimension sends the player back to the anchor level; within the
     * same level only a drift beyond the tolerance causes a teleport.
     */
    private void keepLockedAtAnchor(ServerPlayer player, LoginSession session) {
        player.stopRiding();
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0D;
        player.hurtMarked = false;
        this.playerFreeze.freeze(player);

        if (!player.level().dimension().equals(session.dimension)) {
            ServerLevel anchorLevel = this.server.getLevel(session.dimension);
            // If the anchor dimension is no longer loaded, the player is left where they are for
            // this tick.
            if (anchorLevel != null) {
                player.teleportTo(anchorLevel, session.anchor.x, session.anchor.y, session.anchor.z,
                        Set.of(), session.yRot, session.xRot, false);
            }
            return;
        }
        if (player.position().distanceToSqr(session.anchor) > ANCHOR_TOLERANCE_SQR) {
            player.connection.teleport(session.anchor.x, session.anchor.y, session.anchor.z, session.yRot, session.xRot);
        }
    }

    private void restoreLockedInventory(ServerPlayer player, LoginSession session) {
        boolean changed = false;
        // Slots are compared against the join-time copies, and each differing slot gets a fresh
        // copy so the snapshot itself is never handed out.
        for (int slot = 0; slot < session.inventorySnapshot.size(); slot++) {
            ItemStack expected = session.inventorySnapshot.get(slot);
            ItemStack current = player.getInventory().getItem(slot);
            if (!ItemStack.matches(current, expected)) {
                player.getInventory().setItem(slot, expected.copy());
                changed = true;
            }
        }

        if (player.getInventory().getSelectedSlot() != session.selectedHotbarSlot) {
            player.getInventory().setSelectedSlot(session.selectedHotbarSlot);
            changed = true;
        }

        // Slots 0 to 4 of the vanilla player inventory menu are the crafting result and the 2x2
        // crafting grid, which the main inventory snapshot does not cover; they are emptied.
        for (int slot = 0; slot <= 4; slot++) {
            if (player.inventoryMenu.getSlot(slot).hasItem()) {
                player.inventoryMenu.getSlot(slot).set(ItemStack.EMPTY);
                changed = true;
            }
        }
        // Stacks held on the cursor in either menu are discarded, so items cannot be kept by
        // holding them.
        if (!player.inventoryMenu.getCarried().isEmpty()) {
            player.inventoryMenu.setCarried(ItemStack.EMPTY);
            changed = true;
        }
        if (!player.containerMenu.getCarried().isEmpty()) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            changed = true;
        }

        // Changes are broadcast only when something differed, so an untouched inventory causes no
        // packets on each tick.
        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Rounds up to whole seconds, so 30500 ms gives (30500 + 999) / 1000 = 31. An expired tracker
     * with no new failures is removed here; one that already has new failures after its lockout is
     * kept.
     */
    private long remainingLockoutSeconds(String playerName) {
        String key = normalizedName(playerName);
        FailedLoginTracker tracker = this.failedLoginTrackers.get(key);
        if (tracker == null) {
            return 0L;
        }
        long remainingMillis = tracker.blockedUntilMillis - System.currentTimeMillis();
        if (remainingMillis <= 0L) {
            if (tracker.failedAttempts == 0) {
                this.failedLoginTrackers.remove(key);
            }
            return 0L;
        }
        return Math.max(1L, (remainingMillis + 999L) / 1000L);
    }

    /** Counts a failed login. Returns true once the lockout has been armed. */
    private boolean recordFailedLogin(String playerName) {
        String key = normalizedName(playerName);
        // A lockout triggers at the configured attempt limit; the counter then resets to zero and
        // blockedUntil is set to now plus the lockout seconds. Example: limit 5 and lockout 60
        // means the fifth failure blocks the name for 60000 ms.
        FailedLoginTracker tracker = this.failedLoginTrackers.computeIfAbsent(key, ignored -> new FailedLoginTracker());
        tracker.failedAttempts++;
        if (tracker.failedAttempts >= LoginConfig.MAX_LOGIN_ATTEMPTS.get()) {
            tracker.failedAttempts = 0;
            tracker.blockedUntilMillis = System.currentTimeMillis()
                    + LoginConfig.LOGIN_LOCKOUT_SECONDS.get() * 1000L;
            return true;
        }
        return false;
    }

    /**
     * Locale.ROOT keeps lower-casing the same whatever the server's default locale is.
     */
    private static String normalizedName(String playerName) {
        return playerName.toLowerCase(Locale.ROOT);
    }

    private boolean isRunning() {
        return this.server != null && this.database != null;
    }

    private enum PromptStep {
        CHANGE_OLD,
        CHANGE_NEW,
        CHANGE_CONFIRM
    }

    /**
     * first holds the old password and second the new one; either may be null, depending on the
     * step reached.
     */
    private record ChatPrompt(PromptStep step, char[] first, char[] second) {
        void wipe() {
            CredentialArguments.wipe(this.first);
            CredentialArguments.wipe(this.second);
        }
    }

    /**
     * Holds the failure count toward the next lockout and the time the current lockout ends; zero
     * means never blocked.
     */
    private static final class FailedLoginTracker {
        int failedAttempts;
        long blockedUntilMillis;
    }

    /**
     * Immutable fields are the join-time snapshot and timing; the mutable ones track reminders,
     * failures and one-time messages during this session.
     */
    private static final class LoginSession {
        final Vec3 anchor;
        final ResourceKey<Level> dimension;
        final float yRot;
        final float xRot;
        final long startedAtMillis;
        final long deadlineMillis;
        final int showHintAtTick;
        final List<ItemStack> inventorySnapshot;
        final int selectedHotbarSlot;
        int nextReminderTick;
        int failedAttempts;
        boolean authenticationHintWasShown;
        boolean timeoutWarningSent;

        private LoginSession(ServerPlayer player, int currentTick) {
            this.anchor = player.position();
            this.dimension = player.level().dimension();
            this.yRot = player.getYRot();
            this.xRot = player.getXRot();
            this.startedAtMillis = System.currentTimeMillis();
            int timeoutSeconds = LoginConfig.LOGIN_TIMEOUT_SECONDS.get();
            // A timeout of zero or less disables the deadline by using Long.MAX_VALUE; otherwise,
            // e.g. 60 seconds gives startedAtMillis + 60000.
            this.deadlineMillis = timeoutSeconds <= 0 ? Long.MAX_VALUE
                    : this.startedAtMillis + timeoutSeconds * 1000L;
            // Tick offsets: the hint appears 20 ticks after the session starts and the first
            // reminder 100 ticks after it.
            this.showHintAtTick = currentTick + 20;
            this.nextReminderTick = currentTick + 100;
            // Each slot is copied, so later changes to the live inventory do not alter the
            // snapshot.
            this.inventorySnapshot = new ArrayList<>(player.getInventory().getContainerSize());
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                this.inventorySnapshot.add(player.getInventory().getItem(slot).copy());
            }
            this.selectedHotbarSlot = player.getInventory().getSelectedSlot();
        }

        static LoginSession create(ServerPlayer player, int currentTick) {
            return new LoginSession(player, currentTick);
        }
    }
}
