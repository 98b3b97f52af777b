package net.lorletix.control.automation;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One task: when it fires, what has to hold for it to run, and what it does.
 */
public record TaskSpec(
        String name,
        boolean enabled,
        List<Trigger> triggers,
        Conditions conditions,
        List<Action> actions,
        boolean random,
        Missed missed
) {

    /** Whether a missed run is skipped or run once. */
    public enum Missed {
        SKIP,
        RUN_ONCE
    }

    /** One step: a console line, a console line per player, or a message everyone reads. */
    public record Action(Kind kind, String text) {

        public enum Kind {
            CONSOLE,
            EACH_PLAYER,
            BROADCAST
        }

        /**
         * A bare line is a console command; a prefix such as each-player: or broadcast: picks
         * another kind. A leading slash is dropped from commands.
         */
        public static Action parse(String raw) {
            if (raw == null || raw.isBlank()) {
                throw new IllegalArgumentException("an empty line");
            }
            String line = raw.trim();
            // A colon at index 0, or an unknown head before the first colon, makes the whole line
            // a console command. For example, `tellraw @a {"text":"x"}` stays whole.
            int colon = line.indexOf(':');
            if (colon > 0) {
                String head = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String rest = line.substring(colon + 1).trim();
                Kind kind = switch (head) {
                    case "console", "command", "cmd" -> Kind.CONSOLE;
                    case "each-player", "each_player", "player", "players" -> Kind.EACH_PLAYER;
                    case "broadcast", "message", "say" -> Kind.BROADCAST;
                    default -> null;
                };
                if (kind != null) {
                    if (rest.isEmpty()) {
                        throw new IllegalArgumentException("'" + line + "' says nothing after the colon");
                    }
                    // A broadcast keeps a leading slash because it is text to read, not a command.
                    if (kind != Kind.BROADCAST && rest.startsWith("/")) {
                        rest = rest.substring(1);
                    }
                    return new Action(kind, rest);
                }
            }
            return new Action(Kind.CONSOLE, line.startsWith("/") ? line.substring(1) : line);
        }
    }

    /**
     * What has to be true besides the time.
     */
    public record Conditions(int minPlayers, int maxPlayers, double minTps, Set<DayOfWeek> days, TimeWindow window) {

        /** Nothing to hold a run back. */
        public static final Conditions NONE = new Conditions(0, -1, 0.0, Set.of(), TimeWindow.ALWAYS);

        /**
         * Why a run does not happen now, or null when nothing blocks it.
         */
        public String failing(int players, double tps, ZonedDateTime now) {
            // The checks run in a fixed order, and only the first failing reason is reported.
            if (players < minPlayers) {
                return "min-players";
            }
            // A negative maximum means there is no upper limit, as NONE uses -1.
            if (maxPlayers >= 0 && players > maxPlayers) {
                return "max-players";
            }
            // A minimum of 0 turns the TPS check off. A NaN TPS never blocks a run.
            if (minTps > 0 && !Double.isNaN(tps) && tps < minTps) {
                return "min-tps";
            }
            // An empty day set allows every day.
            if (!days.isEmpty() && !days.contains(now.getDayOfWeek())) {
                return "days";
            }
            if (!window.contains(now.toLocalTime())) {
                return "between";
            }
            return null;
        }
    }

    /** The next firing after the given time, with every trigger counted: the earliest one wins. */
    public ZonedDateTime next(ZonedDateTime after, Instant startup) {
        // This stays null when there are no triggers or none has a next firing.
        ZonedDateTime best = null;
        for (Trigger trigger : triggers) {
            ZonedDateTime candidate = trigger.next(after, startup);
            if (candidate != null && (best == null || candidate.isBefore(best))) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Whether a calendar run lay in (lastRun, now). An interval carries no time of day, so there
     * is no moment to miss.
     */
    public boolean missedSince(ZonedDateTime lastRun, ZonedDateTime now, Instant startup) {
        // A task that has never run has nothing to miss.
        if (lastRun == null) {
            return false;
        }
        for (Trigger trigger : triggers) {
            if (trigger instanceof Trigger.Every) {
                continue;
            }
            // A firing exactly at now is not counted as missed; only one strictly before now is.
            ZonedDateTime after = trigger.next(lastRun, startup);
            if (after != null && after.isBefore(now)) {
                return true;
            }
        }
        return false;
    }
}
