package net.lorletix.control.ai;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.control.ControlCore;
import net.lorletix.control.core.config.ConfigFile;

/**
 * Limits how much the assistant is used and how much it may spend.
 *
 * <p>A question cooldown and a per-player daily allowance stop one person's loop, the
 * per-server daily allowance stops a crowd, and the spend ceiling is the backstop that
 * holds even when someone raises the other numbers in config.yml.
 *
 * <p>Spend is an estimate from the token counts the providers report and the rates
 * configured in config.yml.
 */
public final class Budget {

    /**
     * Per player: the time of the last accepted question in epoch milliseconds, and how many
     * questions were accepted today.
     */
    private record Player(long lastAsk, int today) {}

    private final ControlCore core;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();

    /** The server's ledger, persisted so a restart does not reset the day's spend. */
    private volatile String day = today();
    private volatile int serverToday;
    private volatile double spentToday;
    private volatile double spentTotal;

    private volatile int cooldownSeconds = 15;
    private volatile int perPlayerPerDay = 20;
    private volatile int perServerPerDay = 400;
    private volatile double maxSpendPerDay = 5.0;

    public Budget(ControlCore core) {
        this.core = core;
    }

    /** Refresh the limits from the configuration. */
    public void configure(int cooldown, int perPlayer, int perServer, double maxSpend) {
        this.cooldownSeconds = Math.max(0, cooldown);
        this.perPlayerPerDay = perPlayer;
        this.perServerPerDay = perServer;
        this.maxSpendPerDay = maxSpend;
    }

    /** Why a question should be refused right now, as a translation key — or {@code null}. */
    public synchronized String refuse(UUID player) {
        rollOver();

        // Server-wide limits come first, so they also stop players who have no entry yet.
        if (perServerPerDay >= 0 && serverToday >= perServerPerDay) return "ai.limit.server";
        if (maxSpendPerDay > 0 && spentToday >= maxSpendPerDay) return "ai.limit.spend";

        Player entry = players.get(player);
        // A player with no entry today has used no allowance and has no cooldown running, so only
        // an allowance of zero refuses them.
        if (entry == null) return perPlayerPerDay == 0 ? "ai.limit.player" : null;

        if (perPlayerPerDay >= 0 && entry.today() >= perPlayerPerDay) return "ai.limit.player";

        // Whole seconds, rounded down: with a 15-second cooldown, a question 14.9 seconds after
        // the last one is still refused.
        long since = (System.currentTimeMillis() - entry.lastAsk()) / 1000L;
        if (since < cooldownSeconds) return "ai.limit.wait";

        return null;
    }

    /** Seconds left on a player's cooldown, never negative. */
    public int waitLeft(UUID player) {
        Player entry = players.get(player);
        if (entry == null) return 0;
        // Rounded down the same way, so 3.2 seconds into a 15-second cooldown reports 12.
        long since = (System.currentTimeMillis() - entry.lastAsk()) / 1000L;
        return (int) Math.max(0, cooldownSeconds - since);
    }

    /** Record an accepted question. Called before the provider answers. */
    public synchronized void charge(UUID player) {
        rollOver();
        serverToday++;
        players.compute(player, (id, entry) ->
                new Player(System.currentTimeMillis(), entry == null ? 1 : entry.today() + 1));
        save();
    }

    /** Add the spend of one answer, from the token counts it reported. */
    public synchronized void spend(String model, long inputTokens, long outputTokens) {
        rollOver();
        double cost = estimate(model, inputTokens, outputTokens);
        spentToday += cost;
        spentTotal += cost;
        save();
    }

    /** Cost of one answer at the configured rates per million tokens. Zero when no rate is configured. */
    public double estimate(String model, long inputTokens, long outputTokens) {
        ConfigFile config = core.configs().main();
        if (config == null || model == null) return 0;

        /**
         * Rates are keyed by the model name with its dots turned into underscores,
         * because a dot in a configuration path would be read as nested sections.
         */
        String key = model.toLowerCase(Locale.ROOT).replace('.', '_');
        double inPrice = config.getDouble("ai.pricing." + key + ".input", -1);
        double outPrice = config.getDouble("ai.pricing." + key + ".output", -1);
        // A model without both rates costs nothing in the estimate, so the spend ceiling never
        // stops it.
        if (inPrice < 0 || outPrice < 0) return 0;

        // For example, 2,000 input tokens at 3.0 and 400 output tokens at 15.0 cost 0.006 + 0.006
        // = 0.012.
        return (inputTokens / 1_000_000.0) * inPrice + (outputTokens / 1_000_000.0) * outPrice;
    }

    private void rollOver() {
        // ISO date text in the default time zone; any change of day, even backwards, resets the
        // daily counters.
        String current = today();
        if (current.equals(day)) return;

        day = current;
        serverToday = 0;
        spentToday = 0;
        /**
         * Per-player counters only cover the current day and are not persisted.
         */
        players.clear();
        save();
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    public int askedToday() { return serverToday; }

    public double spentToday() { return spentToday; }

    public double spentTotal() { return spentTotal; }

    public int perServerPerDay() { return perServerPerDay; }

    public double maxSpendPerDay() { return maxSpendPerDay; }

    public int askedToday(UUID player) {
        Player entry = players.get(player);
        return entry == null ? 0 : entry.today();
    }

    public int perPlayerPerDay() { return perPlayerPerDay; }

    // ----- persistence -----------------------------------------------------

    public void load() {
        ConfigFile file = core.configs().open("ai-usage.yml");
        if (!file.exists()) return;

        String storedDay = file.getString("day", "");
        spentTotal = file.getDouble("spent-total", 0);

        /**
         * A ledger from another day keeps its lifetime total but not its daily counters.
         */
        if (!storedDay.equals(today())) return;

        // Only the server counters come back; per-player counts and cooldowns start empty after a
        // restart.
        day = storedDay;
        serverToday = file.getInt("asked-today", 0);
        spentToday = file.getDouble("spent-today", 0);
    }

    private void save() {
        try {
            ConfigFile file = core.configs().open("ai-usage.yml");
            file.set("day", day);
            file.set("asked-today", serverToday);
            /** Rounded to four decimal places. */
            file.set("spent-today", Math.round(spentToday * 10000d) / 10000d);
            file.set("spent-total", Math.round(spentTotal * 10000d) / 10000d);
            file.save();
        } catch (Exception ignored) {
            /** A ledger that will not write must not stop a question being answered. */
        }
    }
}
