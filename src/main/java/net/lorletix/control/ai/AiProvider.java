package net.lorletix.control.ai;

import java.util.List;

/**
 * A talking backend. Both providers reduce to one question — send a system prompt
 * and a short history, get text back — so the routing logic in {@link AiService} is
 * written once and does not care which service runs underneath.
 *
 * <p>This is synchronous; the caller runs it on the control core's scheduler.
 */
public interface AiProvider {

    /**
     * Used in the status line and the log, so it stays a short lowercase word.
     */
    String name();

    /**
     * Also the key for the pricing rates in Budget, after lowercasing and turning dots into
     * underscores, so it must match the name used under ai.pricing.
     */
    String model();

    /**
     * Sends one request and waits for the answer. A failure comes back as a
     * {@link Reply} with an error instead of text.
     */
    Reply ask(Request request);

    /**
     * @param system      instructions for this turn only
     * @param turns       conversation so far, oldest first, ending with the question
     * @param maxTokens   ceiling on the answer length — the main cost control
     * @param cacheSystem ask the provider to keep the system prompt between requests
     */
    record Request(String system, List<Turn> turns, int maxTokens, boolean cacheSystem) {}

    /** One side of the conversation. Only "user" and "assistant" exist. */
    record Turn(String role, String content) {
        public static Turn user(String text) {
            return new Turn("user", text);
        }

        public static Turn assistant(String text) {
            return new Turn("assistant", text);
        }
    }

    /**
     * @param text         the answer, or {@code null} when it failed
     * @param error        a short reason for a log line
     * @param inputTokens  tokens read, {@code 0} when the service did not say
     * @param outputTokens tokens written
     */
    record Reply(String text, String error, long inputTokens, long outputTokens) {

        public static Reply of(String text, long in, long out) {
            return new Reply(text, null, in, out);
        }

        /**
         * A failure carries zero token counts, so it adds nothing to the estimated spend.
         */
        public static Reply failed(String error) {
            return new Reply(null, error, 0, 0);
        }

        /**
         * Whitespace-only text counts as a failure, so an empty answer is never passed on as a
         * reply.
         */
        public boolean ok() {
            return text != null && !text.isBlank();
        }
    }
}
