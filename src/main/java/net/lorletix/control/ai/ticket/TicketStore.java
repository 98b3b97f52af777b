package net.lorletix.control.ai.ticket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.lorletix.control.ControlCore;
import net.lorletix.control.core.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Every help ticket, kept in <tt>tickets.yml</tt> and rewritten whole on every change, so a
 * ticket and its answer outlive a restart even when the player is offline.
 *
 * <p>Every method locks the store: tickets are opened from the assistant's background thread
 * while staff act on them from the menus.</p>
 */
public final class TicketStore {

    private static final String FILE = "tickets.yml";

    private final ControlCore core;
    private final Map<Integer, Ticket> tickets = new TreeMap<>();
    /** Never reused, even when tickets are removed from the file by hand. */
    private int nextId = 1;

    public TicketStore(ControlCore core) {
        this.core = core;
    }

    /** Reads tickets.yml; a missing file is an empty store. */
    public synchronized void load() {
        tickets.clear();
        nextId = 1;
        File file = file();
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection all = yaml.getConfigurationSection("tickets");
        if (all != null) {
            for (String key : all.getKeys(false)) {
                ConfigurationSection t = all.getConfigurationSection(key);
                try {
                    int id = Integer.parseInt(key);
                    tickets.put(id, new Ticket(id,
                            UUID.fromString(t.getString("player", "")),
                            t.getString("name", "?"),
                            t.getString("question", ""),
                            t.getString("summary", ""),
                            Ticket.Status.valueOf(t.getString("status", "OPEN")),
                            t.getLong("created-at", 0L),
                            t.getString("claimed-by", ""),
                            t.getLong("claimed-at", 0L),
                            t.getString("handled-by", ""),
                            t.getLong("handled-at", 0L),
                            t.getString("answer", "")));
                    nextId = Math.max(nextId, id + 1);
                } catch (RuntimeException broken) {
                    core.logger().warning(FILE + ": ticket " + key + " is unreadable and was skipped.");
                }
            }
        }
        nextId = Math.max(nextId, yaml.getInt("next-id", 1));
    }

    /**
     * A new ticket, or null when the player already has as many waiting as
     * {@code tickets.max-open-per-player} allows.
     */
    public synchronized Ticket open(Player player, String question, String summary) {
        ConfigFile config = core.configs().main();
        int max = config == null ? 3 : config.getInt("tickets.max-open-per-player", 3, 1, 100);
        UUID who = player.getUniqueId();
        long waiting = tickets.values().stream().filter(t -> t.pending() && t.player().equals(who)).count();
        if (waiting >= max) return null;
        Ticket ticket = Ticket.fresh(nextId++, who, player.getName(), question, summary);
        tickets.put(ticket.id(), ticket);
        save();
        return ticket;
    }

    public synchronized Ticket get(int id) {
        return tickets.get(id);
    }

    /** A copy: the ones still waiting first, newest first within each group. */
    public synchronized List<Ticket> all() {
        List<Ticket> out = new ArrayList<>(tickets.values());
        out.sort(Comparator.comparing((Ticket t) -> !t.pending()).thenComparing(Ticket::id, Comparator.reverseOrder()));
        return out;
    }

    /** Open or taken. */
    public synchronized int pendingCount() {
        return (int) tickets.values().stream().filter(Ticket::pending).count();
    }

    /** Open and claimed by nobody. */
    public synchronized int unclaimedCount() {
        return (int) tickets.values().stream().filter(t -> t.status() == Ticket.Status.OPEN).count();
    }

    /** Takes the ticket, from whoever had it. */
    public void claim(Ticket ticket, String staff) {
        change(ticket, t -> t.claimedBy(staff));
    }

    public void release(Ticket ticket) {
        change(ticket, Ticket::released);
    }

    public void answer(Ticket ticket, String staff, String text) {
        change(ticket, t -> t.handled(Ticket.Status.ANSWERED, staff, text));
    }

    /** Closes it, keeping any answer it had. */
    public void close(Ticket ticket, String staff) {
        change(ticket, t -> t.handled(Ticket.Status.CLOSED, staff, null));
    }

    public void reopen(Ticket ticket) {
        change(ticket, Ticket::reopened);
    }

    /**
     * Applies a change to the stored ticket with that id, not to the one passed in: callers may
     * hold a copy from before someone else changed it.
     */
    private synchronized void change(Ticket ticket, UnaryOperator<Ticket> how) {
        Ticket stored = tickets.get(ticket.id());
        if (stored == null) return;
        tickets.put(stored.id(), how.apply(stored));
        save();
    }

    private File file() {
        return new File(core.configs().dataFolder(), FILE);
    }

    /** Called with the lock held. */
    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "ShadowControl - tickets.yml",
                "Written by the plugin: the help requests and their answers. Not a setting."));
        yaml.set("next-id", nextId);
        for (Ticket t : tickets.values()) {
            String at = "tickets." + t.id() + ".";
            yaml.set(at + "player", t.player().toString());
            yaml.set(at + "name", t.playerName());
            yaml.set(at + "question", t.question());
            yaml.set(at + "summary", t.summary());
            yaml.set(at + "status", t.status().name());
            yaml.set(at + "created-at", t.createdAt());
            yaml.set(at + "claimed-by", t.claimedBy());
            yaml.set(at + "claimed-at", t.claimedAt());
            yaml.set(at + "handled-by", t.handledBy());
            yaml.set(at + "handled-at", t.handledAt());
            yaml.set(at + "answer", t.answer());
        }
        try {
            yaml.save(file());
        } catch (IOException e) {
            core.logger().warning("Could not write " + FILE + ": " + e.getMessage());
        }
    }
}
