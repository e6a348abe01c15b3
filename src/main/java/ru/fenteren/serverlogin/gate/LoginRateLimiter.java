/*
 * Decides whether a player's credential check may go ahead. It first checks a per-address fixed
 * one-minute window, then a server-wide token bucket, and reads both limits from config on every
 * call. Addresses map to their own synchronized window objects in a concurrent map, while the
 * bucket state is guarded by a single lock. Expired windows are pruned only once the map holds
 * many addresses. clear resets both limiters to their starting state.
 */
package ru.fenteren.serverlogin.gate;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import ru.fenteren.serverlogin.LoginConfig;

/**
 * Server-wide plus per-address credential throttling.
 *
 * <p>The global limiter is a token bucket, and the address limiter is a simple
 * fixed window.
 */
public final class LoginRateLimiter {
    private static final long ADDRESS_WINDOW_MILLIS = 60_000L;
    private static final int MAX_TRACKED_ADDRESSES = 4096;

    public enum Decision { ALLOWED, GLOBAL_LIMIT, ADDRESS_LIMIT }

    private final Object globalLock = new Object();
    /**
     * Starts at zero, so the first global check succeeds only after enough time has passed to
     * refill one token. At 5 per second that takes 200 ms.
     */
    private double availableTokens;
    private long lastRefillMillis = System.currentTimeMillis();
    private final Map<String, AddressWindow> addressWindows = new ConcurrentHashMap<>();

    public Decision check(ServerPlayer player) {
        // The address limit is checked first, so an address-limited attempt uses no global token.
        // A globally limited attempt still counts against its address.
        if (!acquireAddress(addressOf(player))) {
            return Decision.ADDRESS_LIMIT;
        }
        if (!acquireGlobal()) {
            return Decision.GLOBAL_LIMIT;
        }
        return Decision.ALLOWED;
    }

    private boolean acquireGlobal() {
        int perSecond = LoginConfig.MAX_CREDENTIAL_CHECKS_PER_SECOND.get();
        // The bucket holds twice the per-second rate and at least 1 token. At 5 per second it caps
        // at 10, so a 3 s idle refill of 15 is clamped to 10.
        double burst = Math.max(1D, perSecond * 2D);
        synchronized (globalLock) {
            long now = System.currentTimeMillis();
            // The refill can be fractional, and partial tokens build up in availableTokens. When
            // the configured rate is zero, nothing is ever added.
            double refill = (now - lastRefillMillis) / 1000D * perSecond;
            if (refill > 0D) {
                availableTokens = Math.min(burst, availableTokens + refill);
                lastRefillMillis = now;
            }
            if (availableTokens < 1D) {
                return false;
            }
            availableTokens -= 1D;
            return true;
        }
    }

    private boolean acquireAddress(String address) {
        // When the address is unknown, the per-address limit is skipped and only the global bucket
        // applies.
        if (address == null) {
            return true;
        }
        int limit = LoginConfig.MAX_CREDENTIAL_CHECKS_PER_ADDRESS_PER_MINUTE.get();
        long now = System.currentTimeMillis();
        pruneIfCrowded(now);
        AddressWindow window = addressWindows.computeIfAbsent(address, ignored -> new AddressWindow(now));
        synchronized (window) {
            // The window resets once 60 s have passed since it started. With a limit of 5, a sixth
            // attempt within the minute is refused, and the first attempt 60 s after the start
            // resets the count and is allowed.
            if (now - window.windowStartMillis >= ADDRESS_WINDOW_MILLIS) {
                window.windowStartMillis = now;
                window.attempts = 0;
            }
            // A limit of zero refuses every attempt from a known address.
            if (window.attempts >= limit) {
                return false;
            }
            window.attempts++;
            return true;
        }
    }

    private void pruneIfCrowded(long now) {
        // Prunes only at 4096 or more addresses and removes only expired windows, so the map can
        // stay larger while every window is active.
        if (addressWindows.size() < MAX_TRACKED_ADDRESSES) {
            return;
        }
        Iterator<Map.Entry<String, AddressWindow>> iterator = addressWindows.entrySet().iterator();
        while (iterator.hasNext()) {
            AddressWindow window = iterator.next().getValue();
            synchronized (window) {
                if (now - window.windowStartMillis >= ADDRESS_WINDOW_MILLIS) {
                    iterator.remove();
                }
            }
        }
    }

    private static String addressOf(ServerPlayer player) {
        try {
            if (player.connection == null || player.connection.getConnection() == null) {
                return null;
            }
            SocketAddress address = player.connection.getConnection().getRemoteAddress();
            // Uses only the host IP without the port, so reconnects from different ports share one
            // window.
            if (address instanceof InetSocketAddress inet && inet.getAddress() != null) {
                return inet.getAddress().getHostAddress();
            }
            return address == null ? null : address.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public void clear() {
        addressWindows.clear();
        synchronized (globalLock) {
            availableTokens = 0D;
            lastRefillMillis = System.currentTimeMillis();
        }
    }

    private static final class AddressWindow {
        private long windowStartMillis;
        private int attempts;

        private AddressWindow(long windowStartMillis) {
            this.windowStartMillis = windowStartMillis;
        }
    }
}
