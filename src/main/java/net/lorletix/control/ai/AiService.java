package net.lorletix.control.ai;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorletix.control.ControlCore;
import net.lorletix.control.ai.ticket.Ticket;
import net.lorletix.control.core.config.ConfigFile;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Turns one player's question into either a reply or a support ticket.
 *
 * <p>A question is first routed: by a local guess when one fits, otherwise by a short
 * call to the model over the index of every pack. The answer is then written with the
 * documents of only the packs that were picked.
 */
public final class AiService {

    /** Who is asking, so each kind of player can get a kind of answer. */
    public enum Mode {

        /** /assistant — keeps a short conversation memory per player. */
        ASSISTANT,
        /** /help — answers each question on its own, without memory. */
        HELP
    }

    private final ControlCore core;
    private final PromptLibrary prompts;
    private final Budget budget;

    /**
     * What one answer delivers, decided off the main thread and carried to it.
     *
     * @param reply    text for the player
     * @param ticket   the ticket now waiting for staff, if one was opened
     * @param errorKey a translation key for a refusal (limit reached, not configured, failed);
     *                 all three fields null means the question was not understood
     */
    public record Outcome(String reply, Ticket ticket, String errorKey) {

        static Outcome said(String reply) { return new Outcome(reply, null, null); }

        static Outcome escalated(String reply, Ticket ticket) {
            return new Outcome(reply, ticket, null);
        }

        static Outcome failed(String errorKey) { return new Outcome(null, null, errorKey); }

        static Outcome unclear() { return new Outcome(null, null, null); }

        /**
         * All three fields null is the only state that marks an unclear question; deliver swaps it
         * for the translated message, so whenDone never receives it.
         */
        boolean needsQuestion() { return reply == null && ticket == null && errorKey == null; }
    }

    /** A short conversation, kept only to follow the player across their questions. */
    private static final class Thread {
        private final Deque<AiProvider.Turn> turns = new ArrayDeque<>();
        private volatile long touched = System.currentTimeMillis();

        /**
         * Oldest turns go first, so the deque never holds more than max. Each answer adds a
         * question and a reply, so with 6 turns the last three exchanges are kept.
         */
        synchronized void add(AiProvider.Turn turn, int max) {
            turns.addLast(turn);
            while (turns.size() > max) turns.removeFirst();
            touched = System.currentTimeMillis();
        }

        synchronized List<AiProvider.Turn> snapshot() { return List.copyOf(turns); }

        /**
         * Measured from the last add, or from creation for a thread nothing was added to yet.
         */
        boolean stale(long millis) {
            return System.currentTimeMillis() - touched > millis;
        }
    }

    private final java.util.Map<UUID, Thread> threads = new ConcurrentHashMap<>();

    private volatile AiProvider provider;
    private volatile boolean configured;
    /** Plain English: written to the log, never shown to a player. */
    private volatile String status = "off";
    /** Built against an audience language at the moment someone asks — see {@link #status(CommandSender)}. */
    private volatile String statusKey = "ai.status.inactive";
    private volatile Object[] statusArgs = new Object[0];

    private volatile int maxAnswerTokens = 400;
    private volatile int memoryTurns = 6;
    private volatile long memoryMillis = 600_000;

    public AiService(ControlCore core) {
        this.core = core;
        this.prompts = new PromptLibrary(core);
        this.budget = new Budget(core);
    }

    /** Load packs and ledgers, then settle whether the assistant may run at all. */
    public void start() {
        prompts.load();
        budget.load();
        configure();
    }

    /** Re-read the configuration and pick the provider. */
    public void configure() {
        ConfigFile config = core.configs().main();
        if (config == null) {
            state("no configuration", "ai.status.no-config");
            provider = null;
            configured = false;
            return;
        }

        boolean enabled = config.getBool("ai.enabled", true);
        // The memory timeout is never below one minute, whatever config says. Zero memory turns
        // switches conversation memory off.
        this.maxAnswerTokens = config.getInt("ai.max-answer-tokens", 400, 64, 4000);
        this.memoryTurns = config.getInt("ai.memory-turns", 6, 0, 20);
        this.memoryMillis = Math.max(60_000, config.getMillis("ai.memory-timeout", 600_000));

        // Limits are applied even when the assistant is turned off. A daily allowance of -1 means
        // no limit, because Budget checks only values of zero or more; a spend ceiling of zero or
        // less also disables that check.
        budget.configure(
                config.getInt("ai.limits.cooldown-seconds", 15, 0, 3600),
                config.getInt("ai.limits.per-player-per-day", 20, -1, 100_000),
                config.getInt("ai.limits.per-server-per-day", 400, -1, 1_000_000),
                config.getDouble("ai.limits.max-spend-per-day", 5.0));

        if (!enabled) {
            state("turned off in config", "ai.status.disabled");
            provider = null;
            configured = false;
            return;
        }

        // Requests wait at least five seconds, even when config asks for less.
        Duration timeout = Duration.ofMillis(Math.max(5_000, config.getMillis("ai.timeout", 30_000)));
        String agent = "ShadowControl/" + core.version();

        String which = config.getString("ai.provider", "auto").trim().toLowerCase(Locale.ROOT);
        String claudeKey = config.getString("ai.claude.api-key", "").trim();
        String openaiKey = config.getString("ai.openai.api-key", "").trim();

        // With both keys set, auto picks Claude; OpenAI is used only when the Claude key is empty.
        if (which.equals("auto")) {
            if (claudeKey.isEmpty() && openaiKey.isEmpty()) {
                state("no API key in config.yml", "ai.status.no-key");
                provider = null;
                configured = false;
                return;
            }
            which = claudeKey.isEmpty() ? "openai" : "claude";
        }

        // Any value other than openai, an unknown name included, takes the Claude branch.
        if (which.equals("openai")) {
            if (openaiKey.isEmpty()) {
                state("ai.openai.api-key is missing", "ai.status.missing-key", "key", "ai.openai.api-key");
                provider = null;
                configured = false;
                return;
            }
            provider = new OpenAiProvider(openaiKey,
                    config.getString("ai.openai.model", "gpt-4o-mini").trim(),
                    config.getString("ai.openai.endpoint", "").trim(),
                    timeout, agent);
        } else {
            if (claudeKey.isEmpty()) {
                state("ai.claude.api-key is missing", "ai.status.missing-key", "key", "ai.claude.api-key");
                provider = null;
                configured = false;
                return;
            }
            provider = new ClaudeProvider(claudeKey,
                    config.getString("ai.claude.model", "claude-opus-5").trim(),
                    timeout, agent);
        }
        // Every early return above clears both provider and configured; only this path sets them.
        configured = true;
        state(provider.name() + " / " + provider.model(), "ai.status.ready",
                "provider", provider.name(), "model", provider.model());
    }

    /** Record where things stand: English for the log, and the key to render per audience. */
    private void state(String english, String key, Object... args) {
        this.status = english;
        this.statusKey = key;
        this.statusArgs = args;
    }

    /** True while the assistant is on, configured, and this edition includes it. */
    public boolean ready() { return configured && provider != null && premium(); }

    /** Whether the license of this edition includes the assistant. */
    public boolean premium() { return core.license().limits().aiAssistant(); }

    /** The assistant's state in plain English — for the log, never for a player. */
    public String status() { return premium() ? status : "requires the Premium edition"; }

    /** The same state, in the language its audience reads. */
    public String status(CommandSender viewer) {
        if (!premium()) return core.messages().text(viewer, "ai.status.premium-only");
        return core.messages().text(viewer, statusKey, statusArgs);
    }

    public Budget budget() { return budget; }

    public PromptLibrary prompts() { return prompts; }

    public String providerName() {
        AiProvider current = provider;
        return current == null ? "-" : current.name();
    }

    public String modelName() {
        AiProvider current = provider;
        return current == null ? "-" : current.model();
    }

    /** Drop a player's conversation. */
    public void forget(UUID id) { threads.remove(id); }

    /**
     * Ask the assistant. The question is asked and answered off the main thread;
     * {@code whenDone} runs on the player's scheduler so it can touch them safely.
     */
    public void ask(Player player, String question, Mode mode, Consumer<Outcome> whenDone) {
        // Checked before readiness, so an edition without the assistant gets the premium message
        // rather than a configuration one.
        if (!premium()) {
            deliver(player, whenDone, Outcome.failed("ai.premium-only"));
            return;
        }

        if (!ready()) {
            deliver(player, whenDone, Outcome.failed("ai.not-configured"));
            return;
        }

        // A refused question is not charged, because the limits are checked before charge.
        String blocked = budget.refuse(player.getUniqueId());
        if (blocked != null) {
            deliver(player, whenDone, Outcome.failed(blocked));
            return;
        }

        String text = question.strip();
        // Stripped first, so surrounding spaces do not count toward the 500 characters; the cut
        // bounds the input of both requests.
        if (text.length() > 500) text = text.substring(0, 500);
        // A final copy, so the lambda below can capture it.
        String asked = text;

        /**
         * Counted before the answer comes back; a call that fails still counts
         * as a question.
         */
        budget.charge(player.getUniqueId());

        // Read once, so a configure() during the call cannot switch services between the routing
        // and the answer requests.
        AiProvider current = provider;
        core.scheduler().async(() -> {
            Outcome outcome;
            try {
                outcome = run(player, asked, mode, current);
            } catch (Exception e) {
                core.errors().report(e, "assistente");
                outcome = Outcome.failed("ai.failed");
            }
            deliver(player, whenDone, outcome);
        });
    }

    private void deliver(Player player, Consumer<Outcome> whenDone, Outcome outcome) {
        // Every outcome, refusals included, is handed to the player's scheduler, so whenDone runs
        // there and can touch the player.
        core.scheduler().entity(player, () -> {
            /**
             * A question that was not understood gets the server's own translated
             * message, so every player hears the same thing in their language.
             */
            Outcome out = outcome.needsQuestion()
                    ? Outcome.said(core.messages().text(player, "ai.unclear"))
                    : outcome;
            whenDone.accept(out);
        });
    }

    /** Runs on an async thread. Network here; Bukkit is touched only by the caller. */
    private Outcome run(Player player, String question, Mode mode, AiProvider current) {
        List<PromptPack> packs = prompts.available();
        // A local guess skips the routing request entirely; the model is asked to route only when
        // the guess returns null.
        Routing picked = Routing.guess(question, packs);

        if (picked == null) {
            // The routing request carries only the question, no memory, and is capped at 120
            // tokens; its spend is recorded like any answer's.
            AiProvider.Reply answer = current.ask(new AiProvider.Request(
                    Routing.system(prompts.routingIndex(), mode == Mode.HELP, prompts.answerLanguage()),
                    List.of(AiProvider.Turn.user(question)), 120, true));

            if (!answer.ok()) return Outcome.failed("ai.failed");

            budget.spend(current.model(), answer.inputTokens(), answer.outputTokens());
            picked = Routing.parse(answer.text(), packs);
        }

        if (picked.kind() == Routing.Kind.UNCLEAR) {
            // With fallback set, the player gets the server's translated message; otherwise the
            // routing text is the reply.
            return picked.fallback() ? Outcome.unclear() : Outcome.said(picked.text());
        }

        if (picked.kind() == Routing.Kind.STAFF) {
            // A null ticket is reported with the ticket.too-many key, and nothing is sent to the
            // model for an answer.
            Ticket ticket = core.tickets().open(player, question, picked.text());
            if (ticket == null) return Outcome.failed("ticket.too-many");
            return Outcome.escalated(picked.text(), ticket);
        }

        List<PromptPack> chosen = new ArrayList<>();
        // Pack ids the library does not know are skipped, so the chosen list may end up empty.
        for (String id : picked.packIds()) {
            PromptPack pack = prompts.pack(id);
            if (pack != null) chosen.add(pack);
        }

        /**
         * /assistant carries a little of the conversation; /help sends only the
         * question. Every remembered turn goes out in the request body and is paid for.
         */
        List<AiProvider.Turn> turns = new ArrayList<>();
        if (mode == Mode.ASSISTANT && memoryTurns > 0) {
            // Taken before the question is added, so the question appears once, last, as Request
            // expects.
            turns.addAll(thread(player.getUniqueId()).snapshot());
        }
        turns.add(AiProvider.Turn.user(question));

        AiProvider.Reply answer = current.ask(new AiProvider.Request(
                prompts.answerContext(chosen), turns, maxAnswerTokens, true));

        if (!answer.ok()) return Outcome.failed("ai.failed");

        budget.spend(current.model(), answer.inputTokens(), answer.outputTokens());
        String words = clean(answer.text());
        /**
         * Remembered only after a successful answer, and only for /assistant.
         */
        if (mode == Mode.ASSISTANT && memoryTurns > 0) {
            // Question and reply are stored as a pair only here, so a failed call leaves no
            // unanswered question in memory.
            Thread thread = thread(player.getUniqueId());
            thread.add(AiProvider.Turn.user(question), memoryTurns);
            thread.add(AiProvider.Turn.assistant(words), memoryTurns);
        }
        return Outcome.said(words);
    }

    /** The conversation to extend: a fresh one if the last one has gone stale. */
    private Thread thread(UUID id) {
        // After memoryMillis of silence the old conversation is dropped, not extended, so an old
        // topic is not sent again.
        Thread thread = threads.get(id);
        if (thread != null && thread.stale(memoryMillis)) {
            threads.remove(id);
            thread = null;
        }
        if (thread == null) {
            thread = new Thread();
            threads.put(id, thread);
        }
        return thread;
    }

    /** Strips markup the model insists on adding and chat will show literally. */
    static String clean(String text) {
        // For example "## Title\n\n\n**Bold** `x`" becomes "Title\n\nBold x".
        return text.replace("**", "")
                .replace("`", "")
                .replaceAll("(?m)^#+\\s*", "")
                .replaceAll("\n{3,}", "\n\n")
                .strip();
    }
}
