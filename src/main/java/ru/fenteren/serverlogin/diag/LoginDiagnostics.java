/*
 * Writes connection and session diagnostics to the server log, and tags each line with a fixed
 * prefix. It also keeps a short per-player watch after join that shows how long a session
 * survived. Config values are read on every call through guarded getters that fall back to off or
 * zero while the config is unavailable. trackJoin registers a watch, and tickWatches advances it
 * against the server tick counter and drops it when the player is gone or the limit is reached.
 * connectionClosed and endWatch remove a watch early, and the watch map is static and concurrent,
 * so all callers share one set.
 */
package ru.fenteren.serverlogin.diag;

import com.mojang.logging.LogUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

import ru.fenteren.serverlogin.LoginConfig;

/**
 * Единый источник диагностики подключения. Все строки начинаются с
 * {@code [LoginDebug]}: по ним в логе видно, закрыл ли сервер подключение
 * сам, произошло ли сетевое исключение, или клиент разорвал канал сам.
 *
 * <p>С {@code verboseLogging} пишутся и обычные события; серверный кик,
 * закрытие соединения и сетевое исключение пишутся всегда.
 */
public final class LoginDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PREFIX = "[LoginDebug] ";

    /** Сколько кадров стека логировать. */
    private static final int STACK_FRAMES = 14;

    /**
     * Тики после входа, на которых фиксируем, что игрок всё ещё в сессии:
     * 1с, 3с, 5с, 10с, 20с, 30с и минута.
     */
    private static final int[] WATCH_TICKS = {20, 60, 100, 200, 400, 600, 1200};

    /**
     * Keyed by player UUID, so a new join under the same UUID replaces the older watch. Entries
     * leave only through endWatch, tickWatches or clearWatches.
     */
    private static final Map<UUID, JoinWatch> WATCHES = new ConcurrentHashMap<>();

    private LoginDiagnostics() {
    }

    /**
     * The catch covers a config that is not loaded or not built yet, so logging calls made early
     * stay quiet instead of throwing.
     */
    private static boolean verbose() {
        try {
            return LoginConfig.VERBOSE_LOGGING.get();
        } catch (IllegalStateException | NullPointerException unloaded) {
            return false;
        }
    }

    private static boolean stackTraces() {
        try {
            return LoginConfig.LOG_DISCONNECT_STACKS.get();
        } catch (IllegalStateException | NullPointerException unloaded) {
            return false;
        }
    }

    /**
     * A result of zero or less turns join watching off in trackJoin.
     */
    private static int watchSeconds() {
        try {
            return LoginConfig.JOIN_WATCH_SECONDS.get();
        } catch (IllegalStateException | NullPointerException unloaded) {
            return 0;
        }
    }

    /** Обычное событие: пишется только в {@code verboseLogging}. */
    public static void note(String message, Object... args) {
        if (verbose()) {
            // The prefix is concatenated into the format string, so args still fill the message's
            // SLF4J {} placeholders.
            LOGGER.info(PREFIX + message, args);
        }
    }

    /** Нетипичное, но нормальное событие: пишется всегда. */
    public static void warn(String message, Object... args) {
        LOGGER.warn(PREFIX + message, args);
    }

    /** Ошибка с исключением: пишется всегда. */
    public static void error(String message, Throwable cause) {
        LOGGER.error(PREFIX + message, cause);
    }

    /** Игрок для записи в логе: имя, мир, координаты и {@code hasDisconnected}. */
    public static String describe(ServerPlayer player) {
        // Tolerates a null player so that callers can log it as is. Any exception from the channel
        // check counts as a closed channel, and latency prints as -1 when there is no connection
        // object.
        if (player == null) {
            return "player=null";
        }
        boolean channelOpen;
        try {
            channelOpen = player.connection != null
                    && player.connection.getConnection().isConnected();
        } catch (Throwable ignored) {
            channelOpen = false;
        }
        // Locale.ROOT keeps a dot as the decimal separator in the coordinates, whatever the
        // server's default locale is.
        return String.format(Locale.ROOT,
                "player=%s uuid=%s dim=%s pos=[%.1f %.1f %.1f] latency=%dms removed=%s hasDisconnected=%s channelOpen=%s",
                player.getGameProfile().name(),
                player.getUUID(),
                player.level().dimension().identifier(),
                player.getX(), player.getY(), player.getZ(),
                player.connection != null ? player.connection.latency() : -1,
                player.isRemoved(),
                player.hasDisconnected(),
                channelOpen);
    }

    /** Цепочка вызывающих методов за пределами пакета диагностики. */
    private static String callerChain() {
        // Frames from the diagnostics package are dropped so the chain starts at the code that
        // asked for the log. The walk then keeps at most 14 frames, nearest caller first, each
        // followed by the one that called it.
        try {
            return StackWalker.getInstance().walk(frames -> frames
                    .filter(frame -> !frame.getClassName().startsWith("ru.fenteren.serverlogin.diag"))
                    .limit(STACK_FRAMES)
                    .map(frame -> frame.getClassName() + "." + frame.getMethodName()
                            + ":" + frame.getLineNumber())
                    .collect(Collectors.joining(" <- ")));
        } catch (Throwable unavailable) {
            return "<stack unavailable>";
        }
    }

    /**
     * If rendering the component throws, its toString is logged instead, so the log line is still
     * written.
     */
    private static String reasonOf(Component reason) {
        if (reason == null) {
            return "<none>";
        }
        try {
            return reason.getString();
        } catch (Throwable unreadable) {
            return reason.toString();
        }
    }

    /** Сервер закрывает соединение своей стороной: любая причина сюда. */
    public static void disconnectRequested(ServerPlayer player, Component reason) {
        // Logged at warn without the verbose check; the caller chain is added only when disconnect
        // stacks are enabled.
        LOGGER.warn(PREFIX + "SERVER KICK reason=\"{}\" {}", reasonOf(reason), describe(player));
        if (stackTraces()) {
            LOGGER.warn(PREFIX + "SERVER KICK called from: {}", callerChain());
        }
    }

    /** Соединение закрыто — с любой из сторон. */
    public static void connectionClosed(ServerPlayer player, Component reason) {
        String text = reasonOf(reason);
        LOGGER.info(PREFIX + "CONNECTION CLOSED reason=\"{}\" {}", text, describe(player));
        // The hint fires only in verbose mode and only for these two exact texts, the rendered
        // word or the untranslated key.
        if (verbose() && ("Disconnected".equals(text) || "disconnect.disconnected".equals(text))) {
            LOGGER.warn(PREFIX + "CONNECTION CLOSED reason is the generic client-side close. "
                    + "The server did not kick: the client dropped the channel, usually after "
                    + "failing to decode a packet. Check that player's client log for the real exception.");
        }
        if (stackTraces()) {
            LOGGER.warn(PREFIX + "CONNECTION CLOSED called from: {}", callerChain());
        }
        // A closed connection also ends any join watch for that player and logs how far the watch
        // got.
        if (player != null) {
            endWatch(player, "connection closed");
        }
    }

    /** Исключение в сетевом канале. Пишется без флага verbose. */
    public static void networkException(String channelDescription, Throwable cause) {
        // The cause is the argument after the last placeholder, so SLF4J logs it as the exception
        // with its stack trace and not as text.
        LOGGER.error(PREFIX + "NETWORK EXCEPTION on {} - this ends the connection",
                channelDescription, cause);
    }

    // ---- наблюдение за сессией сразу после входа --------------------------

    private static final class JoinWatch {
        /**
         * Holds the name taken at join, so that the gone message can name a player who is no
         * longer in the player list.
         */
        final String playerName;
        final int joinTick;
        /**
         * Index into WATCH_TICKS of the next checkpoint not yet logged.
         */
        int nextIndex;
        /**
         * Tick distance from join as of the latest tickWatches pass; it stays 0 until the first
         * pass.
         */
        int lastElapsed;

        JoinWatch(String playerName, int joinTick) {
            this.playerName = playerName;
            this.joinTick = joinTick;
        }
    }

    /**
     * currentTick must come from the same counter that tickWatches reads, since elapsed time is
     * the difference between the two.
     */
    public static void trackJoin(ServerPlayer player, int currentTick) {
        if (watchSeconds() <= 0) {
            return;
        }
        WATCHES.put(player.getUUID(), new JoinWatch(player.getGameProfile().name(), currentTick));
        note("JOIN WATCH started {}", describe(player));
    }

    /**
     * Does nothing for a player without a watch. The count logged is lastElapsed, so it can lag by
     * one pass, and the seconds are whole: 130 ticks shows as 6.
     */
    public static void endWatch(ServerPlayer player, String why) {
        JoinWatch watch = WATCHES.remove(player.getUUID());
        if (watch != null) {
            LOGGER.warn(PREFIX + "JOIN WATCH ended after {} ticks ({}) for {} - {}",
                    watch.lastElapsed, watch.lastElapsed / 20, watch.playerName, why);
        }
    }

    /** Сбрасывает все наблюдения. */
    public static void clearWatches() {
        WATCHES.clear();
    }

    /**
     * Для игроков онлайн отмечает пройденные контрольные точки (в
     * {@code verboseLogging}); если игрок пропал до конца наблюдения, пишет
     * предупреждение и снимает наблюдение.
     */
    public static void tickWatches(MinecraftServer server) {
        // Returns early, without reading the config, while nothing is watched.
        if (server == null || WATCHES.isEmpty()) {
            return;
        }
        int currentTick = server.getTickCount();
        // Thirty seconds gives 600 ticks; if the config now reads 0, every remaining watch is
        // dropped on this pass.
        int limitTicks = watchSeconds() * 20;
        Iterator<Map.Entry<UUID, JoinWatch>> iterator = WATCHES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, JoinWatch> entry = iterator.next();
            JoinWatch watch = entry.getValue();
            int elapsed = currentTick - watch.joinTick;
            watch.lastElapsed = elapsed;

            // A UUID no longer in the player list is reported as gone. The seconds estimate rounds
            // down and adds one: 45 ticks prints +2s and "less than 3s".
            ServerPlayer online = server.getPlayerList().getPlayer(entry.getKey());
            if (online == null) {
                LOGGER.warn(PREFIX + "JOIN WATCH {} is GONE at +{} ticks (+{}s) - "
                                + "session lasted less than {}s after join",
                        watch.playerName, elapsed, elapsed / 20, elapsed / 20 + 1);
                // Removing through the iterator is supported by ConcurrentHashMap views and lets
                // the loop go on.
                iterator.remove();
                continue;
            }
            // A loop rather than an if, so checkpoints passed between calls are all logged
            // together: elapsed 65 with nextIndex 0 logs 20 and 60 and leaves nextIndex at 2.
            while (watch.nextIndex < WATCH_TICKS.length && elapsed >= WATCH_TICKS[watch.nextIndex]) {
                note("JOIN WATCH +{} ticks (+{}s) still online: {}",
                        WATCH_TICKS[watch.nextIndex], WATCH_TICKS[watch.nextIndex] / 20, describe(online));
                watch.nextIndex++;
            }
            // The limit check comes after the checkpoints, so a checkpoint equal to the limit is
            // still logged before the watch stops.
            if (elapsed >= limitTicks) {
                note("JOIN WATCH {} survived {}s, stopping watch", watch.playerName, limitTicks / 20);
                iterator.remove();
            }
        }
    }
}
