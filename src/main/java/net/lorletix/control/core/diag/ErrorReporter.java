package net.lorletix.control.core.diag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

//Logs caught exceptions with a short id; repeats of the same one are logged at most once a minute.
public final class ErrorReporter {

    private final Logger logger;
    /**
     * One entry per distinct signature; entries are never removed.
     */
    private final Map<String, Long> lastLogged = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String lastId = "-";
    private volatile String lastMessage = "-";

    public ErrorReporter(final Logger logger) {
        this.logger = logger;
    }

    //Handles one caught exception; context names where it happened. Returns the id.
    public String report(final Throwable error, final String context) {
        // "SC-", then the counter in hex, then the low 12 bits of the clock in hex, upper case,
        // with no separator. Counter 26 at a time ending in 0x3A7 gives "SC-1A3A7".
        final String id = "SC-" + Integer.toHexString(counter.incrementAndGet()).toUpperCase()
                + Integer.toHexString((int) (System.currentTimeMillis() & 0xFFF)).toUpperCase();
        // Updated even when logging is suppressed, so lastId always names the latest call.
        lastId = id;
        lastMessage = context + ": " + error.getClass().getSimpleName() + " " + error.getMessage();
        //same context, type and top frame count as the same error
        final String signature = context + "|" + error.getClass().getName() + "|"
                + (error.getStackTrace().length > 0 ? error.getStackTrace()[0].toString() : "?");
        final long now = System.currentTimeMillis();
        final Long previous = lastLogged.get(signature);
        // Logged only when more than 60 000 ms have passed since the last log of this signature. A
        // suppressed repeat still gets an id and is counted.
        if (previous == null || now - previous > 60_000L) {
            lastLogged.put(signature, now);
            logger.log(Level.SEVERE, "[" + id + "] " + context, error);
        }
        return id;
    }

    //Id of the most recent error.
    public String lastId() {
        return lastId;
    }

    public String lastMessage() {
        return lastMessage;
    }

    public int count() {
        return counter.get();
    }
}
