package net.lorletix.control.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the routing call decided a question is about.
 *
 * <p>The router answers with one of four lines, parsed into this record; a reply that does not
 * parse becomes {@link Kind#UNCLEAR}.
 */
public record Routing(Routing.Kind kind, List<String> packIds,
                      String text) {

    public enum Kind {
        /** Answered with plugin packs — {@link #packIds} is non-empty and validated. */
        PACKS,
        /** A question about Minecraft in general: nothing from this server's plugins is sent. */
        GENERAL,
        /** Too vague to route. {@link #text} is the follow-up question. */
        UNCLEAR,
        /** A problem for a person rather than the assistant: {@link #text} is the summary. */
        STAFF
    }

    public static String system(final String index, final boolean allowStaff) {
        // The routing text defaults to English.
        return system(index, allowStaff, "English");
    }

    /**
     * The system prompt for the routing call: one line, in a fixed grammar the parser can trust.
     *
     * @param answerLanguage the language the {@code UNCLEAR} question and {@code STAFF} summary are
     *                       written in; English when blank.
     */
    public static String system(final String index, final boolean allowStaff, final String answerLanguage) {
        // A null or blank language falls back to English, which also keeps "null" out of the
        // prompt.
        final String speak = answerLanguage == null || answerLanguage.isBlank() ? "English" : answerLanguage;
        final StringBuilder text = new StringBuilder(768);
        text.append("You are a router for the help desk of a Minecraft server.\n");
        text.append("Read a player's message and answer with ONE LINE ONLY, ");
        text.append("in exactly one of these formats:\n\n");
        text.append("PACKS <id>[,<id>]\n");
        text.append("   when the message is about one or more of the topics listed below.\n");
        // This limit of two matches the cap parse() enforces, so the prompt and the parser agree.
        text.append("   Two ids at most. Only ids that are in the list.\n\n");
        text.append("GENERAL\n");
        text.append("   when it is a question about Minecraft in general (crafting, mobs,\n");
        text.append("   redstone, enchantments) that does not depend on this server's plugins.\n\n");
        text.append("UNCLEAR <question to ask>\n");
        text.append("   when the message is too vague to tell what it is about. The question\n");
        text.append("   must be short, written in ").append(speak).append(" (or in the language of the\n");
        text.append("   message, if it is written in another one), and ask for the one thing\n");
        text.append("   that is missing.\n\n");
        if (allowStaff) {
            text.append("STAFF <one sentence summary, in ").append(speak).append(">\n");
            text.append("   when it is NOT a question but a problem that needs a person:\n");
            text.append("   theft, grief, lost items, payments, ban appeals, reports about\n");
            text.append("   other players, server bugs. No explanation can solve these, and\n");
            text.append("   pretending to solve them is worse than handing them to a human.\n\n");
        }
        text.append("Topics available on this server:\n");
        // A blank index still prints "(none)", so the model does not treat the next line as a
        // topic.
        if (index.isBlank()) {
            text.append("(none)\n");
        } else {
            text.append(index);
        }
        text.append("\nWrite nothing else besides that line.");
        return text.toString();
    }

    /**
     * Reads a routing reply. Anything that does not parse into a known line becomes
     * {@link Kind#UNCLEAR} with a fallback question.
     *
     * @param reply     the model's raw reply
     * @param available the packs answering may be routed to — ids the model invents are dropped
     */
    public static Routing parse(final String reply, final List<PromptPack> available) {
        if (reply == null || reply.isBlank()) {
            return unclear(null);
        }

        // Only the first line counts.
        String line = reply.strip();
        // Only text up to the first newline is read; anything the model adds after it is ignored.
        final int newline = line.indexOf('\n');
        if (newline > 0) {
            line = line.substring(0, newline).strip();
        }

        // The uppercase copy is used only to match keywords. The texts are cut from the original
        // line, so their case is kept.
        final String upper = line.toUpperCase(Locale.ROOT);

        if (upper.startsWith("GENERAL")) {
            return new Routing(Kind.GENERAL, List.of(), null);
        }

        if (upper.startsWith("STAFF")) {
            // 5 and 7 are the lengths of "STAFF" and "UNCLEAR". A STAFF line with nothing after it
            // gives an empty summary.
            return new Routing(Kind.STAFF, List.of(), after(line, 5));
        }

        if (upper.startsWith("UNCLEAR")) {
            return unclear(after(line, 7));
        }

        if (upper.startsWith("PACKS")) {
            final List<String> ids = new ArrayList<>();
            // Commas and whitespace both separate ids, so "PACKS: a, b" and "PACKS a b" both give
            // a and b.
            for (final String piece : after(line, 5).split("[,\\s]+")) {
                final String id = piece.trim().toLowerCase(Locale.ROOT);
                if (id.isEmpty()) {
                    continue;
                }
                // Only ids of available packs are kept.
                for (final PromptPack pack : available) {
                    // Ids not among the available packs are dropped, and repeated ids are kept
                    // once.
                    if (pack.id().equals(id) && !ids.contains(id)) {
                        ids.add(id);
                        break;
                    }
                }
                // The cap is checked after each piece, so further ids are never looked at.
                if (ids.size() >= 2) {
                    break; // two packs at most
                }
            }
            // A PACKS line whose ids are all unknown counts as unparsed.
            if (ids.isEmpty()) {
                return unclear(null);
            }
            return new Routing(Kind.PACKS, List.copyOf(ids), null);
        }

        return unclear(null);
    }

    private static Routing unclear(final String question) {
        final String text = question == null || question.isBlank()
                ? FALLBACK_QUESTION : question;
        return new Routing(Kind.UNCLEAR, List.of(), text);
    }

    /** The question shown when the router could not say anything more useful. */
    private static final String FALLBACK_QUESTION =
            "Could you explain a little more? I did not understand what you need.";

    /** Whether the router could not answer at all — the reply was not a parseable line. */
    public boolean fallback() {
        // This is detected by text, so a router reply that is word for word this question also
        // counts as a fallback.
        return this.kind == Kind.UNCLEAR && FALLBACK_QUESTION.equals(this.text);
    }

    /** Everything from {@code fromIndex} on, without the separator that follows the keyword. */
    private static String after(final String line, final int fromIndex) {
        if (line.length() <= fromIndex) {
            return "";
        }
        // Leading colons, whitespace and hyphens are removed, so "UNCLEAR: - Which home?" gives
        // "Which home?".
        return line.substring(fromIndex).replaceFirst("^[:\\s-]+", "").strip();
    }

    /**
     * A second opinion from the player's own words: routes to a pack only when exactly one
     * available pack is mentioned in the question.
     *
     * @return a {@code PACKS} routing to that pack, or {@code null} when unsure
     */
    public static Routing guess(final String question, final List<PromptPack> available) {
        final List<String> hits = new ArrayList<>();
        for (final PromptPack pack : available) {
            if (pack.mentions(question)) {
                hits.add(pack.id());
            }
        }
        // No match or several matches give null, so an ambiguous question is never routed on the
        // player's words alone.
        return hits.size() == 1 ? new Routing(Kind.PACKS, List.copyOf(hits), null) : null;
    }
}
