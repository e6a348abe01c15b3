/*
 * Tracks per player UUID whether the player has authenticated on their current connection, using
 * one static concurrent map shared by all threads. lock stores a fresh unauthenticated entry with
 * the connection and the position and rotation at that moment. unlock marks the entry
 * authenticated, and forget removes it. Each query compares the stored connection by identity with
 * the caller's. As a result, an entry left over from an earlier connection reads as locked, and
 * its anchor and bounce flag are not handed out.
 */
package ru.fenteren.serverlogin.gate;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Thread-safe registry of pre-authentication "locks".
 *
 * <p>Each entry is bound to the exact network connection it was created for,
 * so a new connection for the same player starts out locked.
 */
public final class AuthGate {
    private static final Map<UUID, GateEntry> ENTRIES = new ConcurrentHashMap<>();

    private AuthGate() {
    }

    /**
     * Position and rotation snapshot taken when an entry is created.
     */
    public record Anchor(double x, double y, double z, float yRot, float xRot) {
        public static Anchor of(ServerPlayer player) {
            return new Anchor(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        }
    }

    private static final class GateEntry {
        private final ServerGamePacketListenerImpl connection;
        private final Anchor anchor;
        /**
         * Volatile, so the flag set by unlock is visible to threads calling isLocked without
         * locking.
         */
        private volatile boolean authenticated;
        /**
         * Allows one pending bounce per entry: beginBounce claims it and endBounce releases it.
         */
        private final AtomicBoolean bouncePending = new AtomicBoolean();

        private GateEntry(ServerGamePacketListenerImpl connection, Anchor anchor) {
            this.connection = connection;
            this.anchor = anchor;
        }
    }

    public static void lock(ServerPlayer player) {
        // Replaces any existing entry, even an authenticated one, so each lock resets
        // authentication and the anchor.
        ENTRIES.put(player.getUUID(), new GateEntry(player.connection, Anchor.of(player)));
    }

    public static void unlock(ServerPlayer player) {
        ServerGamePacketListenerImpl connection = player.connection;
        // compute makes the check-and-replace atomic. When there is no entry for this connection,
        // a new one is created, anchored at the current position and already authenticated.
        ENTRIES.compute(player.getUUID(), (uuid, existing) -> {
            // Reuse the existing entry only if it belongs to this connection.
            GateEntry entry = existing == null || existing.connection != connection
                    ? new GateEntry(connection, Anchor.of(player)) : existing;
            entry.authenticated = true;
            return entry;
        });
    }

    public static void forget(ServerPlayer player) {
        ServerGamePacketListenerImpl connection = player.connection;
        // Removes the entry only if it belongs to this connection, so an old connection's logout
        // cannot wipe a newer connection's entry.
        ENTRIES.computeIfPresent(player.getUUID(), (uuid, entry) ->
                entry.connection == connection ? null : entry);
    }

    public static boolean isLocked(ServerPlayer player) {
        // A null player counts as locked.
        return player == null || isLocked(player.getUUID(), player.connection);
    }

    public static boolean isLocked(UUID playerId, ServerGamePacketListenerImpl connection) {
        if (playerId == null || connection == null) {
            return true;
        }
        GateEntry entry = ENTRIES.get(playerId);
        // Unlocked only when an entry exists, its connection is this exact one, and it is
        // authenticated.
        return entry == null || entry.connection != connection || !entry.authenticated;
    }

    public static boolean beginBounce(UUID playerId, ServerGamePacketListenerImpl connection) {
        GateEntry entry = ENTRIES.get(playerId);
        // compareAndSet returns true to the first caller only; later callers get false until
        // endBounce clears the flag.
        return entry != null && entry.connection == connection
                && entry.bouncePending.compareAndSet(false, true);
    }

    public static void endBounce(UUID playerId, ServerGamePacketListenerImpl connection) {
        GateEntry entry = ENTRIES.get(playerId);
        if (entry != null && entry.connection == connection) {
            entry.bouncePending.set(false);
        }
    }

    public static Anchor anchor(UUID playerId, ServerGamePacketListenerImpl connection) {
        GateEntry entry = playerId == null ? null : ENTRIES.get(playerId);
        // Returns null when there is no entry or when the entry belongs to another connection.
        return entry != null && entry.connection == connection ? entry.anchor : null;
    }

    public static int trackedCount() {
        return ENTRIES.size();
    }

    public static void clear() {
        ENTRIES.clear();
    }
}
