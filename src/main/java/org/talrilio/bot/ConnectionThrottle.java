/*
 * Decides whether a connection from an address is refused, returning the BotSignal that names the
 * reason or empty to allow it. Checks run in a fixed order: an active lockdown, joins across all
 * addresses in the last second, joins from this address within a sliding window, and players
 * already online from it. Exceeding the global rate starts a timed lockdown that refuses every
 * later connection until it expires. `prune` trims stale per-address histories, and `reset` clears
 * the histories and lockdown but not the blocked counter.
 */
package org.talrilio.bot;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.talrilio.api.bot.BotSignal;
import org.talrilio.config.SentinelConfig;

public final class ConnectionThrottle {

    private final SentinelConfig config;
    /**
     * Per-address join timestamps, oldest first. Each deque is guarded by synchronizing on itself.
     */
    private final Map<String, Deque<Long>> perAddress = new ConcurrentHashMap<>();
    /**
     * Timestamps of the last second's attempts across all addresses, guarded by synchronizing on
     * the deque.
     */
    private final Deque<Long> global = new ArrayDeque<>();
    private final AtomicLong blocked = new AtomicLong();
    private volatile long lockdownUntil;

    public ConnectionThrottle(final SentinelConfig config) {
        this.config = config;
    }

    public Optional<BotSignal> inspect(final InetAddress address) {
        long now = System.currentTimeMillis();
        // All connections without an address share the single key "unknown", so they count against
        // one limit.
        String key = address == null ? "unknown" : address.getHostAddress();
        // During a lockdown the attempt is refused before any timestamp is recorded.
        if (lockdown()) {
            blocked.incrementAndGet();
            return Optional.of(BotSignal.LOCKDOWN);
        }
        // `countGlobal` records this attempt before counting, so the count includes it. With the
        // default of 6, a seventh attempt within one second gives 7 > 6 and starts a 30000 ms
        // lockdown.
        int perSecond = countGlobal(now);
        if (perSecond > config.integer("bot.connection.max-joins-per-second", 6)) {
            lockdown(config.integer("bot.connection.lockdown-seconds", 30) * 1000L);
            blocked.incrementAndGet();
            return Optional.of(BotSignal.CONNECTION_RATE);
        }
        Deque<Long> history = perAddress.computeIfAbsent(key, ignored -> new ArrayDeque<>());
        long window = config.integer("bot.connection.window-seconds", 60) * 1000L;
        synchronized (history) {
            // Timestamps older than the window are discarded first, so only recent joins count.
            while (!history.isEmpty() && now - history.peekFirst() > window) {
                history.removeFirst();
            }
            // With max 3 and a 60 s window, the fourth attempt within 60 s is refused. Refused
            // attempts are not recorded, so they do not extend the wait.
            if (history.size() >= config.integer("bot.connection.max-per-address", 3)) {
                blocked.incrementAndGet();
                return Optional.of(BotSignal.CONNECTION_RATE);
            }
            history.addLast(now);
        }
        // By this point the attempt's timestamp is already recorded. With max 2, a third
        // connection while two players from the address are online is refused.
        if (onlineFromAddress(key) >= config.integer("bot.connection.max-online-per-address", 2)) {
            blocked.incrementAndGet();
            return Optional.of(BotSignal.ADDRESS_LIMIT);
        }
        return Optional.empty();
    }

    public boolean lockdown() {
        return System.currentTimeMillis() < lockdownUntil;
    }

    public void lockdown(final long millis) {
        // Negative durations clamp to 0, which sets the deadline to now and so ends any current
        // lockdown at once.
        lockdownUntil = System.currentTimeMillis() + Math.max(0, millis);
    }

    public long blockedCount() {
        return blocked.get();
    }

    public long lockdownRemaining() {
        return Math.max(0, lockdownUntil - System.currentTimeMillis());
    }

    public void prune() {
        long now = System.currentTimeMillis();
        long window = config.integer("bot.connection.window-seconds", 60) * 1000L;
        // Histories that become empty are removed, so addresses seen once do not stay in the map.
        perAddress.values().removeIf(history -> {
            synchronized (history) {
                while (!history.isEmpty() && now - history.peekFirst() > window) {
                    history.removeFirst();
                }
                return history.isEmpty();
            }
        });
    }

    public void reset() {
        perAddress.clear();
        synchronized (global) {
            global.clear();
        }
        lockdownUntil = 0L;
    }

    private int countGlobal(final long now) {
        synchronized (global) {
            // An entry exactly 1000 ms old is kept, since only strictly older ones are removed.
            while (!global.isEmpty() && now - global.peekFirst() > 1000L) {
                global.removeFirst();
            }
            global.addLast(now);
            return global.size();
        }
    }

    private int onlineFromAddress(final String key) {
        int count = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getAddress() != null && online.getAddress().getAddress().getHostAddress().equals(key)) {
                count++;
            }
        }
        return count;
    }
}
