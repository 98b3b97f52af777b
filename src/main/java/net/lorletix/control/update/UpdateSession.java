package net.lorletix.control.update;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The live state of one update run: which plugin of the batch is at which step, how far that
 * step has come, and the verdict to tell the operator.
 */
public final class UpdateSession {

    /** The step a plugin of the batch stands at, in the order the pipeline walks it. */
    public enum Phase {
        /**
         * Entries are listed in pipeline order. The three last ones end an item.
         */
        QUEUED("<gray>", "queued"),
        DOWNLOADING("<yellow>", "downloading"),
        VERIFYING("<aqua>", "verifying"),
        STAGING("<aqua>", "staging"),
        DONE("<green>", "done"),
        SKIPPED("<dark_gray>", "skipped"),
        FAILED("<red>", "failed");

        private final String colour;
        private final String key;

        Phase(String colour, String key) {
            this.colour = colour;
            this.key = key;
        }

        public String colour() {
            return colour;
        }

        /** The message key of the label. */
        public String key() {
            // For example DONE gives "update-phase.done".
            return "update-phase." + key;
        }

        public boolean over() {
            return this == DONE || this == SKIPPED || this == FAILED;
        }
    }

    /** One plugin of the batch and where it stands. */
    public static final class Item {
        private final String id;
        private final String display;
        private final String version;
        /**
         * Volatile because the async run writes these while viewers read them on other threads.
         */
        private volatile Phase phase = Phase.QUEUED;
        private volatile long done;
        private volatile long total;
        private volatile String message = "";
        private volatile String messageKey;
        private volatile Object[] messageArgs = new Object[0];

        Item(String id, String display, String version) {
            this.id = id;
            this.display = display;
            this.version = version;
        }

        public String id() {
            return id;
        }

        public String display() {
            return display;
        }

        public String version() {
            return version;
        }

        public Phase phase() {
            return phase;
        }

        public long done() {
            return done;
        }

        public long total() {
            return total;
        }

        public String message() {
            return message;
        }

        /** The keyed reason of a skip or failure; {@code null} for runtime text. */
        public String messageKey() {
            return messageKey;
        }

        public Object[] messageArgs() {
            return messageArgs;
        }
    }

    /**
     * UpdateService fills this before the run starts. After that the loop reads it by index.
     */
    private final List<Item> items = new ArrayList<>();
    private final long started = System.currentTimeMillis();
    private final AtomicInteger succeeded = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /**
     * Zero while the run is going on.
     */
    private volatile long finished;

    /** Plans the batch: everything starts queued. */
    public Item add(String id, String display, String version) {
        Item item = new Item(id, display, version);
        items.add(item);
        return item;
    }

    public List<Item> items() {
        return items;
    }

    /** Moves one plugin to the next step, with runtime text only. */
    public void phase(Item item, Phase phase, String message) {
        // Passes a null key. The varargs then arrive as an empty array.
        phase(item, phase, message, null);
    }

    /**
     * Moves one plugin to the next step with the reason in runtime text and its message key
     * with placeholders, so it can be rendered in the viewer's language.
     */
    public void phase(Item item, Phase phase, String message, String key, Object... args) {
        if (item == null) return;
        item.phase = phase;
        item.message = message == null ? "" : message;
        item.messageKey = key;
        item.messageArgs = args == null ? new Object[0] : args;
        // Counted on every call, so setting DONE or FAILED twice on one item counts it twice.
        if (phase == Phase.DONE) succeeded.incrementAndGet();
        if (phase == Phase.FAILED) failed.incrementAndGet();
    }

    /** Download progress of one plugin. */
    public void progress(Item item, long done, long total) {
        if (item == null) return;
        item.done = done;
        item.total = total;
    }

    public void finish() {
        this.finished = System.currentTimeMillis();
    }

    public boolean running() {
        return finished == 0L;
    }

    public long startedAt() {
        return started;
    }

    public long millis() {
        // While running, the duration is measured up to now.
        return (finished == 0L ? System.currentTimeMillis() : finished) - started;
    }

    public int total() {
        return items.size();
    }

    public int succeeded() {
        return succeeded.get();
    }

    public int failed() {
        return failed.get();
    }

    public int pending() {
        int count = 0;
        // Counts items not yet DONE, SKIPPED or FAILED.
        for (Item item : items) if (!item.phase().over()) count++;
        return count;
    }
}
