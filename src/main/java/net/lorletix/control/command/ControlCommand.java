/*
 * Runs the suite's control command from chat or console. run reads the first argument, which
 * defaults to the panel, and hands the context to one private handler per subcommand; any word it
 * does not know falls through to the help listing. The handlers read the core's update snapshot,
 * ticket store, AI budget, license service and automation service, and most print their values
 * through field, which sends one localized label and value line. Actions that change the server
 * split by sender: a console acts at once, while a player gets a confirm prompt and the action
 * runs in its callback, which the ok and no subcommands later resolve. complete serves
 * tab-completion from fixed word lists and from the live snapshot and task list.
 */
package net.lorletix.control.command;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.control.ControlCore;
import net.lorletix.control.ai.AiService;
import net.lorletix.control.ai.Budget;
import net.lorletix.control.ai.ticket.Ticket;
import net.lorletix.control.ai.ticket.TicketMenu;
import net.lorletix.control.automation.AutomationService;
import net.lorletix.control.core.command.CommandCtx;
import net.lorletix.control.core.command.ShadowCommand;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.gui.SuiteMenu;
import net.lorletix.control.gui.UpdateMenu;
import net.lorletix.control.license.License;
import net.lorletix.control.license.LicenseKey;
import net.lorletix.control.license.LicenseService;
import net.lorletix.control.license.Limits;
import net.lorletix.control.suite.PluginState;
import net.lorletix.control.suite.Status;
import net.lorletix.control.suite.SuiteSnapshot;

import org.bukkit.entity.Player;

/**
 * /shadowcontrol (also /suite) — the suite control panel from chat.
 */
public final class ControlCommand extends ShadowCommand {

    /**
     * Registers the base name, four aliases and the base permission; the finer permission nodes
     * are checked inside each handler through ctx.require.
     */
    public ControlCommand(ControlCore core) {
        super(core, "shadowcontrol");
        aliases("sctrl", "suite", "shadow", "sc");
        permission("shadowcontrol.command");
        description("The Shadow suite control panel");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // With no first argument the word is "gui", so a bare command opens the panel. Lowercasing
        // with Locale.ROOT keeps matching the same on any server locale. Several cases also accept
        // an Italian synonym, and "ok" and "no" work here although complete never offers them.
        String sub = ctx.str(0, "gui").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "gui", "panel" -> gui(ctx);
            case "check" -> check(ctx);
            case "update" -> update(ctx);
            case "list" -> list(ctx);
            case "info" -> info(ctx);
            case "status" -> status(ctx);
            case "tickets" -> tickets(ctx);
            case "ticket" -> ticket(ctx);
            case "ai" -> ai(ctx);
            case "license" -> license(ctx);
            case "reload" -> reload(ctx);
            case "restart" -> restart(ctx);
            case "tasks", "task" -> tasks(ctx);
            case "automation", "auto" -> automation(ctx);
            case "ok" -> answer(ctx, true);
            case "no" -> answer(ctx, false);
            default -> help(ctx);
        }
    }

    /**
     * Uses ctx.player() rather than playerOrNull because the menu has to open for a player.
     */
    private void gui(CommandCtx ctx) {
        Player player = ctx.player();
        ctx.require("shadowcontrol.gui");
        ctx.msg("menu.opening");
        // The loaded-plugin list is refreshed before the rescan so that the rescan works from
        // current state.
        core.scanner().refreshLoaded();
        // The menu is built only inside the rescan callback, so it shows fresh results. The
        // callback goes through the player's entity scheduler, which keeps opening the inventory
        // on the scheduler tied to that player.
        core.updates().rescan(() -> core.scheduler().entity(player, () -> new SuiteMenu(core, player).open()));
    }

    private void check(CommandCtx ctx) {
        ctx.require("shadowcontrol.check");
        ctx.msg("update.checking");
        // Passing the sender means the check reports back to whoever ran it.
        core.updates().check(ctx.sender(), null);
    }

    private void update(CommandCtx ctx) {
        ctx.require("shadowcontrol.update");
        // With no second argument the target is "all", and "tutto" is taken the same way.
        String target = ctx.str(1, "all").toLowerCase(Locale.ROOT);
        // The snapshot is read once and used for every later check. A confirmed update therefore
        // acts on the state as it was when the prompt was shown.
        SuiteSnapshot snapshot = core.updates().snapshot();

        if (target.equals("all") || target.equals("tutto")) {
            List<PluginState> targets = snapshot.updatable();
            // Returns before any prompt when nothing needs updating, so a player is never asked to
            // confirm an empty batch.
            if (targets.isEmpty()) {
                ctx.msg("update.none");
                return;
            }
            Player player = ctx.playerOrNull();
            // A console sender skips confirmation and starts the batch straight away.
            if (player == null) {
                core.updates().updateAll(ctx.sender(), null);
                return;
            }

            List<String> details = new ArrayList<>();
            for (PluginState t : targets) {
                // Each detail line reads "display   installed -> latest", for example "Foo   1.0
                // -> 1.2", and the question carries the count in its n placeholder.
                details.add(t.display() + "   " + t.installedText() + " -> " + t.latestText());
            }
            core.confirm().ask(player,
                    word(ctx, "confirm.update-all", "n", String.valueOf(targets.size())), details,
                    () -> {
                        core.updates().updateAll(player, null);
                        // After a confirmed batch the update menu opens so the player can follow
                        // it.
                        new UpdateMenu(core, player).open();
                    }, null);
            return;
        }

        // Three checks run in order: unknown id, not installed, then not updatable. The first that
        // fails throws the failure built by ctx.fail, which ends the command with that message.
        PluginState state = snapshot.get(target);
        if (state == null) throw ctx.fail("update.unknown-plugin", "plugin", target);
        if (!state.installed()) throw ctx.fail("update.not-installed", "plugin", state.display());
        if (!state.status().updatable()) throw ctx.fail("update.already-latest", "plugin", state.display());

        Player player = ctx.playerOrNull();
        if (player == null) {
            core.updates().updateOne(state, ctx.sender(), null);
            return;
        }

        core.confirm().ask(player,
                word(ctx, "confirm.update-one", "plugin", state.display()),
                List.of(word(ctx, "confirm.update-one-detail", "from", state.installedText(), "to", state.latestText())),
                () -> {
                    core.updates().updateOne(state, player, null);
                    new UpdateMenu(core, player).open();
                }, null);
    }

    /**
     * No extra permission is checked here; the base command permission is enough.
     */
    private void list(CommandCtx ctx) {
        SuiteSnapshot snapshot = core.updates().snapshot();
        ctx.msg("list.header", "n", String.valueOf(snapshot.plugins().size()));
        for (PluginState p : snapshot.plugins()) {
            ctx.msg("list.line",
                    "plugin", p.display(), "status", statusLabel(ctx, p.status()),
                    "installed", p.installedText(), "latest", p.latestText());
        }
        // The footer counts come from the same snapshot as the lines above them, so the totals
        // match the list.
        ctx.msg("list.footer",
                "installed", String.valueOf(snapshot.installed().size()),
                "updates", String.valueOf(snapshot.updatable().size()));
    }

    private void info(CommandCtx ctx) {
        String id = ctx.str(1);
        // The plugin id is required, and a missing one gives the info usage line.
        if (id == null) throw usage(ctx, "info");
        PluginState state = core.updates().snapshot().get(id);
        if (state == null) throw ctx.fail("update.unknown-plugin", "plugin", id);

        ctx.msg("info.header", "plugin", state.display());
        field(ctx, "status", statusLabel(ctx, state.status()));
        field(ctx, "installed-version", state.installedText());
        field(ctx, "latest", state.latestText());
        // Three outcomes: a running plugin shows affirmative, a stopped plugin that is locked
        // shows locked, and any other stopped plugin shows negative.
        field(ctx, "running", state.running() ? word(ctx, "info.value.affirmative")
                : word(ctx, state.locked() ? "info.value.locked" : "info.value.negative"));
        // Only the file name is shown, not the full path, and it is escaped with TextUtil.escape
        // before going into the message, as changelog lines are.
        if (state.jar() != null) field(ctx, "file", TextUtil.escape(state.jar().getFileName().toString()));

        // The section appears only when there is a release and its default changelog is not empty.
        // The printed lines come from the variant for the sender's locale tag.
        if (state.release() != null && !state.release().changelog().isEmpty()) {
            ctx.msg("changelog.header", "plugin", state.display(), "version", state.latestText());
            for (String line : state.release().changelog(core.messages().localeTagOf(ctx.sender()))) {
                ctx.msg("changelog.line", "line", TextUtil.escape(line));
            }
        }
    }

    private void status(CommandCtx ctx) {
        SuiteSnapshot snapshot = core.updates().snapshot();
        ctx.msg("status.header", "version", core.version());
        // The repository description is shown only when updates are configured; otherwise a
        // not-configured word replaces it.
        field(ctx, "repository", core.updates().configured()
                ? core.updates().describeRepository() : word(ctx, "info.value.not-configured"));
        field(ctx, "last-check", since(ctx, core.updates().lastCheck()));
        field(ctx, "catalogue", String.valueOf(snapshot.plugins().size()));
        field(ctx, "installed", String.valueOf(snapshot.installed().size()));
        field(ctx, "to-update", String.valueOf(snapshot.updatable().size()));
        field(ctx, "staged", String.valueOf(snapshot.staged().size()));
        // The last error appears only when the snapshot carries one, worded for the sender by
        // errorText.
        if (snapshot.error() != null) {
            field(ctx, "last-error", core.updates().errorText(ctx.sender(), snapshot.error()));
        }
    }

    private void tickets(CommandCtx ctx) {
        // With an argument the staff is acting on a ticket; without one, the ticket menu opens.
        if (!ctx.str(1, "").isBlank()) {
            // ticket reads the action from argument 1 and the id from argument 2, so "tickets
            // claim 7" behaves exactly like "ticket claim 7".
            ticket(ctx);
            return;
        }
        Player player = ctx.player();
        ctx.require("shadowcontrol.tickets");
        new TicketMenu(core, player).open();
    }

    private void ticket(CommandCtx ctx) {
        ctx.require("shadowcontrol.tickets");
        String action = ctx.str(1, "").toLowerCase(Locale.ROOT);
        // The id is checked before the action is known, so a missing or non-numeric id gives the
        // ticket-answer usage even for claim or done.
        Integer id = ctx.integer(2);
        if (id == null) throw usage(ctx, "ticket-answer");

        // The lookup also happens before the switch, so an unknown id is reported even when the
        // action word is wrong.
        Ticket t = core.tickets().get(id);
        if (t == null) throw ctx.fail("ticket.unknown", "id", String.valueOf(id));

        switch (action) {
            case "answer", "rispondi" -> {
                // The reply is everything from argument 3 on, stripped. For example "ticket answer
                // 12 Restart done" stores "Restart done" on ticket 12 under the sender's name and
                // then delivers it to the ticket's player.
                String text = ctx.rest(3).strip();
                if (text.isEmpty()) throw usage(ctx, "ticket-answer");
                core.tickets().answer(t, ctx.sender().getName(), text);
                TicketMenu.deliver(core, t, text);
                ctx.msg("ticket.sent", "id", String.valueOf(id), "player", t.playerName());
            }
            case "claim", "prendi" -> {
                core.tickets().claim(t, ctx.sender().getName());
                ctx.msg("ticket.claimed", "id", String.valueOf(id));
            }
            case "done", "close", "fatto", "chiudi" -> {
                core.tickets().close(t, ctx.sender().getName());
                ctx.msg("ticket.done", "id", String.valueOf(id));
            }
            case "reopen", "riapri" -> {
                core.tickets().reopen(t);
                ctx.msg("ticket.reopened", "id", String.valueOf(id));
            }
            default -> throw usage(ctx, "ticket");
        }
    }

    /**
     * No extra permission is checked here. Every value comes from the AI service and its daily
     * budget.
     */
    private void ai(CommandCtx ctx) {
        AiService service = core.ai();
        Budget budget = service.budget();

        ctx.msg("ai.header");
        field(ctx, "status", service.status(ctx.sender()));
        field(ctx, "provider", service.providerName());
        field(ctx, "model", service.modelName());
        field(ctx, "topics", service.prompts().describe(ctx.sender()));
        // A negative per-day limit means no cap and shows the unlimited word, so the result reads
        // like "3 / 50" or "3 / unlimited".
        field(ctx, "questions-today", budget.askedToday() + " / "
                + (budget.perServerPerDay() < 0 ? word(ctx, "info.value.unlimited-questions") : budget.perServerPerDay()));

        // Amounts use the sender's number locale, so the same figure may print as 0.125 or 0,125.
        Locale numbers = core.messages().locale(ctx.sender());
        // Today's spend has three decimals, and the cap is appended with two decimals only when it
        // is above zero. For example it prints "0.125 / 1.00", or just "0.125" when the cap is
        // zero.
        field(ctx, "spend-today", String.format(numbers, "%.3f", budget.spentToday())
                + (budget.maxSpendPerDay() > 0 ? " / " + String.format(numbers, "%.2f", budget.maxSpendPerDay()) : ""));
        field(ctx, "spend-total", String.format(numbers, "%.3f", budget.spentTotal()));
        // The requests field shows the number of pending tickets.
        field(ctx, "requests", String.valueOf(core.tickets().pendingCount()));
    }

    private void license(CommandCtx ctx) {
        LicenseService service = core.license();
        // An empty or unknown action falls to show, which needs no admin permission. Only claim,
        // activate and refresh require the license admin node.
        String action = ctx.str(1, "").toLowerCase(Locale.ROOT);

        switch (action) {
            case "claim", "prendi" -> {
                ctx.require("shadowcontrol.admin.license");
                String code = ctx.str(2);
                if (code == null) throw usage(ctx, "license-claim");
                // The code is the single word in argument 2, with surrounding whitespace trimmed.
                service.claim(ctx.sender(), code.trim());
            }
            case "activate" -> {
                ctx.require("shadowcontrol.admin.license");
                // The token is the whole rest of the line from argument 2, so a token containing
                // spaces stays in one piece.
                String token = ctx.rest(2);
                if (token.isBlank()) throw usage(ctx, "license-activate");
                LicenseKey.Result result = service.activate(token);
                // Automation is told about the licence change whether or not activation succeeded,
                // and before the result is reported.
                core.automation().licenceChanged();
                if (result.ok()) {
                    ctx.msg("license.activate-ok", "licence", service.describe(ctx.sender(), result.license()));
                    ctx.msg("license.tier", "tier", service.tierName(ctx.sender()));
                } else {
                    // The failure reason is a message key chosen from the result status and then
                    // localized for the sender.
                    ctx.msg("license.activate-failed", "reason", word(ctx, LicenseService.reasonKeyOf(result.status())));
                }
            }
            case "refresh" -> {
                ctx.require("shadowcontrol.admin.license");
                service.reload();
                // As after activation, automation is notified once the license has been reloaded.
                core.automation().licenceChanged();
                ctx.msg("license.refreshed", "tier", service.tierName(ctx.sender()));
            }
            default -> show(ctx, service);
        }
    }

    private void show(CommandCtx ctx, LicenseService service) {
        Limits limits = service.limits();
        ctx.msg("license.header");
        field(ctx, "edition", service.tierName(ctx.sender()));
        field(ctx, "status", service.stateName(ctx.sender()));
        field(ctx, "reason", word(ctx, service.reasonKey()));
        field(ctx, "key", service.maskedKey());
        field(ctx, "fingerprint", service.fingerprint());

        License license = service.license();
        // The licence description and bound hosts appear only when a license is loaded. Hosts are
        // joined with ", ", and an empty host list shows the no-address word.
        if (license != null) {
            field(ctx, "licence", service.describe(ctx.sender(), license));
            field(ctx, "bound-to", license.hosts().isEmpty()
                    ? word(ctx, "info.value.no-address") : String.join(", ", license.hosts()));
        }
        // The grace line appears only while days remain; zero or fewer hides it.
        if (service.graceDaysLeft() > 0) {
            field(ctx, "grace", word(ctx, "info.value.days", "n", String.valueOf(service.graceDaysLeft())));
        }

        // Each limit comes from the license service's current limits, and the booleans are shown
        // through yesNo.
        field(ctx, "suite-limit", service.describeLimit(ctx.sender(), limits.maxSuitePlugins()));
        field(ctx, "batch-update", yesNo(ctx, limits.batchUpdate()));
        field(ctx, "auto-check", yesNo(ctx, limits.autoCheck()));
        field(ctx, "auto-download", yesNo(ctx, limits.autoDownload()));
        field(ctx, "join-notice", yesNo(ctx, limits.joinNotify()));
        field(ctx, "automation", yesNo(ctx, limits.automation()));
    }

    private String yesNo(CommandCtx ctx, boolean value) {
        return word(ctx, value ? "info.value.affirmative" : "info.value.negative");
    }

    private void reload(CommandCtx ctx) {
        ctx.require("shadowcontrol.reload");
        // The confirmation is sent only after core.reload returns.
        core.reload();
        ctx.msg("command.reloaded");
    }

    // ---------------- restart & automation ----------------

    private void restart(CommandCtx ctx) {
        // Every restart action needs this node. Scheduling, cancel, delay, simulate and setup each
        // also require their own node.
        ctx.require("shadowcontrol.restart");
        String action = ctx.str(1, "").toLowerCase(Locale.ROOT);
        AutomationService automation = core.automation();

        switch (action) {
            // No action, or "status", shows the restart overview.
            case "", "status" -> restartStatus(ctx);
            case "now", "ora" -> {
                ctx.require("shadowcontrol.restart.schedule");
                // The delay is the configured restart delay but never under one second, so a
                // setting of 0 schedules a restart in 1s. The reason is the rest of the line from
                // argument 2.
                confirmRestart(ctx, Duration.ofSeconds(Math.max(1, core.restartDelaySeconds())), ctx.rest(2).strip());
            }
            case "in", "fra" -> {
                ctx.require("shadowcontrol.restart.schedule");
                // The duration is argument 2 and the reason starts at argument 3.
                Duration in = duration(ctx, 2, "restart-in");
                confirmRestart(ctx, in, ctx.rest(3).strip());
            }
            case "at", "alle" -> {
                ctx.require("shadowcontrol.restart.schedule");
                String raw = ctx.str(2);
                if (raw == null) throw usage(ctx, "restart-at");
                java.time.LocalTime time;
                try {
                    // A time that cannot be parsed throws IllegalArgumentException, which is
                    // turned into the restart-at usage line.
                    time = net.lorletix.control.automation.Trigger.time(raw, raw);
                } catch (IllegalArgumentException bad) {
                    throw usage(ctx, "restart-at");
                }
                // The wall clock is read in the automation's zone so the time of day typed means
                // that zone's local time.
                java.time.ZonedDateTime now = java.time.ZonedDateTime.now(automation.zone());
                java.time.ZonedDateTime at = java.time.ZonedDateTime.of(now.toLocalDate(), time, automation.zone());
                // A time that is not strictly later than now rolls over to the next day. At 23:10,
                // "at 04:00" becomes 04:00 tomorrow, a duration of 4h50m, and a time equal to now
                // also moves a full day ahead.
                if (!at.isAfter(now)) at = at.plusDays(1);
                confirmRestart(ctx, Duration.between(now, at), ctx.rest(3).strip());
            }
            case "cancel", "annulla" -> {
                ctx.require("shadowcontrol.restart.cancel");
                automation.cancel(ctx.sender());
            }
            case "delay", "rinvia" -> {
                ctx.require("shadowcontrol.restart.delay");
                automation.delay(ctx.sender(), duration(ctx, 2, "restart-delay"));
            }
            case "simulate", "simula" -> {
                ctx.require("shadowcontrol.restart.simulate");
                // With no argument the simulation runs for 30 seconds.
                Duration in = ctx.has(2) ? duration(ctx, 2, "restart-simulate") : Duration.ofSeconds(30);
                automation.simulate(ctx.sender(), in);
            }
            case "setup" -> {
                ctx.require("shadowcontrol.restart.setup");
                // "setup write" writes the loop script; any other third word, or none, prints the
                // diagnosis.
                if (ctx.str(2, "").equalsIgnoreCase("write")) {
                    writeLoop(ctx);
                } else {
                    setup(ctx);
                }
            }
            default -> throw usage(ctx, "restart");
        }
    }

    /** Parse a duration argument, or raise the matching usage error. */
    private Duration duration(CommandCtx ctx, int index, String syntax) {
        String raw = ctx.str(index);
        // A null result from TimeUtil.parse, a zero duration or a negative one all give the usage
        // error. "0s" is rejected as well as text that does not parse.
        Duration parsed = raw == null ? null : net.lorletix.control.core.util.TimeUtil.parse(raw);
        if (parsed == null || parsed.isZero() || parsed.isNegative()) throw usage(ctx, syntax);
        return parsed;
    }

    /**
     * Players confirm a restart before it is scheduled; a console schedules it straight away.
     */
    private void confirmRestart(CommandCtx ctx, Duration in, String reason) {
        // The allowRestart gate comes first, so now, in and at all stop here before any prompt
        // when manual restarts are off.
        if (!core.allowRestart()) {
            ctx.msg("update.restart-disabled");
            return;
        }
        AutomationService automation = core.automation();
        // A blank reason becomes null, so the restart carries no reason instead of an empty one.
        String why = reason == null || reason.isBlank() ? null : reason;
        Player player = ctx.playerOrNull();

        if (player == null) {
            automation.restartIn(ctx.sender(), in, why);
            return;
        }
        List<String> details = new ArrayList<>();
        // The automation's confirm lines are Components, and they are turned into plain text for
        // the prompt's detail list.
        for (net.kyori.adventure.text.Component line : automation.confirmLines(player)) {
            details.add(core.messages().plain(line));
        }
        core.confirm().ask(player,
                word(ctx, "automation.restart.confirm-question", "time", automation.spokenFor(player, in.toSeconds())),
                details,
                () -> automation.restartIn(player, in, why),
                null);
    }

    private void restartStatus(CommandCtx ctx) {
        AutomationService automation = core.automation();
        org.bukkit.command.CommandSender sender = ctx.sender();

        ctx.msg("automation.restart.status.header");
        net.lorletix.control.automation.Countdown countdown = automation.countdown();
        // Taking the time once means the countdown and the next-restart figures share one clock
        // reading.
        long now = System.currentTimeMillis();
        // A simulated countdown shows only its remaining time. A real one also gives its reason.
        if (countdown != null && countdown.simulated()) {
            ctx.msg("automation.restart.status.simulation", "time", automation.spokenFor(sender, countdown.secondsLeft(now)));
        } else if (countdown != null) {
            ctx.msg("automation.restart.status.counting",
                    "time", automation.spokenFor(sender, countdown.secondsLeft(now)),
                    "why", automation.reasonText(sender, countdown));
        }

        java.util.Optional<java.time.Instant> next = automation.nextRestart();
        // The next planned restart is shown only when no real countdown is running, meaning none
        // at all or only a simulation. The "none" line appears only when nothing is planned, so a
        // real countdown with a planned restart prints neither line.
        if (next.isPresent() && (countdown == null || countdown.simulated())) {
            ctx.msg("automation.restart.status.next",
                    "when", automation.when(sender, next.get().toEpochMilli()),
                    "time", automation.spokenFor(sender, Math.max(0, (next.get().toEpochMilli() - now) / 1000)),
                    "why", automation.nextReason(sender));
        } else if (next.isEmpty()) {
            ctx.msg("automation.restart.status.none");
        }

        ctx.msg("automation.restart.status.method",
                "light", automation.light(sender), "method", automation.methodName(sender),
                "why", automation.methodWhy(sender));

        // Warn when something automatic is configured but the restart method does not allow it.
        net.lorletix.control.automation.MethodResolver.Report report = automation.method();
        // The warning needs a method report, a method that does not allow automatic restarts, and
        // at least one automatic setting.
        if (report != null && !report.automaticAllowed() && automation.settings().anythingAutomatic()) {
            ctx.msg("automation.restart.unsafe");
        }
        if (!automation.premium()) ctx.msg("automation.premium-only");
        if (!core.allowRestart()) ctx.msg("automation.restart.status.manual-off");

        // equals is called on the returned value, so previousStart must not return null. "crash"
        // and "restart" each print a line, and any other value prints nothing.
        String previous = automation.previousStart();
        if (previous.equals("crash")) {
            ctx.msg("automation.restart.after.crash");
        } else if (previous.equals("restart")) {
            ctx.msg("automation.restart.after.clean",
                    "trigger", automation.previousTrigger(), "seconds", String.valueOf(automation.previousDownSeconds()));
        }
    }

    private void setup(CommandCtx ctx) {
        AutomationService automation = core.automation();
        org.bukkit.command.CommandSender sender = ctx.sender();
        // diagnose builds a fresh report. Each finding's key picks its label, as
        // automation.setup.what plus the key, and its found flag picks the found or missing line.
        net.lorletix.control.automation.MethodResolver.Report report = automation.diagnose();

        ctx.msg("automation.setup.header");
        for (net.lorletix.control.automation.MethodResolver.Finding finding : report.findings()) {
            String what = word(ctx, "automation.setup.what." + finding.key());
            if (finding.found()) {
                ctx.msg("automation.setup.found", "what", what, "detail", finding.detail());
            } else {
                ctx.msg("automation.setup.missing", "what", what, "detail", finding.detail());
            }
        }
        ctx.msg("automation.restart.status.method",
                "light", automation.light(sender), "method", automation.methodName(sender),
                "why", automation.methodWhy(sender));

        // A red light adds the fix hint, a yellow one the probable hint, and any other light adds
        // nothing.
        if (report.light() == net.lorletix.control.automation.MethodResolver.Light.RED) {
            ctx.msg("automation.setup.fix");
        } else if (report.light() == net.lorletix.control.automation.MethodResolver.Light.YELLOW) {
            ctx.msg("automation.setup.probable");
        }

        // Pick the start script name for the host operating system.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        String file = net.lorletix.control.automation.StartScripts.fileName(windows);
        // The line names start.bat or ./start.sh, while the file to write comes from
        // StartScripts.fileName.
        ctx.msg("automation.setup.spigot-line", "script", windows ? "start.bat" : "./start.sh");

        Player player = ctx.playerOrNull();
        if (player == null) {
            ctx.msg("automation.setup.write-console", "file", file);
            return;
        }

        // Players get a clickable button that writes the script.
        core.messages().sendLine(player, core.messages().button(player, "automation.setup.write-button",
                "/shadowcontrol restart setup write", "automation.setup.write-hover"));
    }

    private void writeLoop(CommandCtx ctx) {
        // The Windows check matches setup, so the question names the same file that setup offered.
        Player player = ctx.playerOrNull();
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        String file = net.lorletix.control.automation.StartScripts.fileName(windows);

        if (player == null) {
            // A console writes the script at once. A player must confirm first, and the confirmed
            // write reports to that player.
            core.automation().writeLoopScript(ctx.sender());
            return;
        }
        core.confirm().ask(player, word(ctx, "automation.setup.write-question", "file", file),
                List.of(word(ctx, "automation.setup.write-detail")),
                () -> core.automation().writeLoopScript(player),
                null);
    }

    // ---------------- tasks & panel ----------------

    private void tasks(CommandCtx ctx) {
        // All task actions need this node. run also needs tasks.run, and toggle, pause and resume
        // share tasks.toggle.
        ctx.require("shadowcontrol.tasks");
        AutomationService automation = core.automation();
        String action = ctx.str(1, "").toLowerCase(Locale.ROOT);

        switch (action) {
            case "", "list" -> {
                // The paused placeholder gets the paused word only while tasks are paused;
                // otherwise it is an empty string.
                ctx.msg("automation.task.list.header",
                        "n", String.valueOf(automation.tasks().size()),
                        "paused", automation.tasksPaused()
                                ? word(ctx, "automation.task.list.paused") : "");
                if (automation.tasks().isEmpty()) ctx.msg("automation.task.list.empty");
                for (net.lorletix.control.automation.TaskSpec task : automation.tasks()) {
                    // A null next run means the task has no schedule and is shown as run by hand.
                    // Each line also gives how many actions the task has.
                    Long next = automation.nextRun(task);
                    ctx.msg(automation.taskOn(task) ? "automation.task.list.line-on" : "automation.task.list.line-off",
                            "task", task.name(),
                            "when", next == null ? word(ctx, "automation.task.list.by-hand")
                                    : automation.when(ctx.sender(), next),
                            "lines", String.valueOf(task.actions().size()));
                }
                if (!automation.premium()) ctx.msg("automation.premium-only");
            }
            case "run" -> {
                ctx.require("shadowcontrol.tasks.run");
                net.lorletix.control.automation.TaskSpec task = automation.task(ctx.str(2));
                // The "?" fills the message when argument 2 is missing.
                if (task == null) throw ctx.fail("automation.task.unknown", "task", ctx.str(2, "?"));
                // Running a task needs premium, but toggle and pause do not check it.
                if (!automation.premium()) throw ctx.fail("automation.premium-only");

                // The sender is captured before scheduling so the callback can report to it later.
                org.bukkit.command.CommandSender sender = ctx.sender();
                // The task runs on the global scheduler. A false result from runTask is reported
                // to the sender as cancelled.
                core.scheduler().global(() -> {
                    if (!automation.runTask(task, sender, true)) {
                        core.messages().send(sender, "automation.task.cancelled", "task", task.name());
                    }
                });
            }
            case "toggle" -> {
                ctx.require("shadowcontrol.tasks.toggle");
                net.lorletix.control.automation.TaskSpec task = automation.task(ctx.str(2));
                if (task == null) throw ctx.fail("automation.task.unknown", "task", ctx.str(2, "?"));
                // toggleTask returns the new state, which picks the on or off message.
                boolean on = automation.toggleTask(task);
                ctx.msg(on ? "automation.task.toggled-on" : "automation.task.toggled-off", "task", task.name());
            }
            case "pause" -> {
                ctx.require("shadowcontrol.tasks.toggle");
                automation.pauseTasks(true);
                ctx.msg("automation.task.paused");
            }
            case "resume" -> {
                ctx.require("shadowcontrol.tasks.toggle");
                automation.pauseTasks(false);
                ctx.msg("automation.task.resumed");
            }
            default -> throw usage(ctx, "tasks");
        }
    }

    private void automation(CommandCtx ctx) {
        Player player = ctx.player();
        // As with gui, a player is needed before the permission is checked and the automation menu
        // opens.
        ctx.require("shadowcontrol.automation.gui");
        new net.lorletix.control.automation.gui.AutomationMenu(core, player).open();
    }

    /** {@code /suite ok} and {@code /suite no} complete a question asked in chat. */
    private void answer(CommandCtx ctx, boolean yes) {
        Player player = ctx.playerOrNull();
        // A console has no prompts, so it returns without a message.
        if (player == null) return;
        // The second word is passed on unchanged and may be null when only ok or no was typed.
        core.confirm().resolve(player, ctx.str(1), yes);
    }

    private void help(CommandCtx ctx) {
        ctx.msg("command.help-header");
        // Each help line pairs the command text with its description under command.help plus the
        // key. Commands that take arguments show their localized syntax string instead of fixed
        // words.
        line(ctx, "", "gui");
        line(ctx, "check", "check");
        line(ctx, "update all", "update-all");
        line(ctx, word(ctx, "command.syntax.update-one"), "update-one");
        line(ctx, "list", "list");
        line(ctx, word(ctx, "command.syntax.info"), "info");
        line(ctx, "status", "status");
        line(ctx, "tickets", "tickets");
        line(ctx, "ai", "ai");
        line(ctx, "license", "license");
        line(ctx, word(ctx, "command.syntax.license-claim"), "license-claim");
        line(ctx, "reload", "reload");
        line(ctx, "restart", "restart");
        line(ctx, word(ctx, "command.syntax.restart-in"), "restart-in");
        line(ctx, "restart simulate", "restart-simulate");
        line(ctx, "restart setup", "restart-setup");
        line(ctx, "tasks", "tasks");
        line(ctx, "automation", "automation");
        ctx.msg("command.help-footer");
    }

    private void line(CommandCtx ctx, String cmd, String key) {
        // The description is localized for the sender, so help follows each reader's language.
        ctx.msg("command.help-line", "cmd", cmd, "desc", core.messages().text(ctx.sender(), "command.help." + key));
    }

    private String word(CommandCtx ctx, String key, Object... placeholders) {
        // The player-facing text in this class goes through this lookup, with placeholders given
        // as name and value pairs.
        return core.messages().text(ctx.sender(), key, placeholders);
    }

    private void field(CommandCtx ctx, String name, String value) {
        // The label key is info.field plus the name. For example field(ctx, "status", ...) shows
        // the info.field.status text before the value.
        ctx.msg("info.line", "key", word(ctx, "info.field." + name), "value", value);
    }

    private ShadowCommand.CommandFailure usage(CommandCtx ctx, String syntax) {
        // Builds "/", the command label, a space and the localized syntax text. It returns the
        // failure instead of throwing it, so callers write throw usage(...), which also ends the
        // handler.
        return ctx.fail("command.usage", "usage", "/" + core.messages().label() + " " + word(ctx, "command.syntax." + syntax));
    }

    private String statusLabel(CommandCtx ctx, Status status) {
        // The switch expression has no default, so it must name every Status constant and a new
        // constant will not compile until it gets a key here. OFF maps to the "disabled" key.
        String key = switch (status) {
            case UPDATE_AVAILABLE -> "update-available";
            case UP_TO_DATE -> "up-to-date";
            case AHEAD -> "ahead";
            case NOT_INSTALLED -> "not-installed";
            case LOCKED -> "locked";
            case STAGED -> "staged";
            case OFF -> "disabled";
            case UNKNOWN -> "unknown";
        };
        return word(ctx, "plugin-status." + key);
    }

    private String since(CommandCtx ctx, long timestamp) {
        // Zero or a negative timestamp means no check has happened yet.
        if (timestamp <= 0) return word(ctx, "info.value.never");
        long elapsed = System.currentTimeMillis() - timestamp;
        // Anything under a minute, including a timestamp slightly in the future, shows just-now.
        // Five minutes ago formats 300000 ms.
        if (elapsed < 60_000) return word(ctx, "info.value.just-now");
        return word(ctx, "info.value.ago", "time", net.lorletix.control.core.util.TimeUtil.formatMillis(elapsed));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The top-level list leaves out aliases such as panel, auto and task, as well as ok and
        // no.
        if (index <= 0) {
            return List.of("gui", "status", "check", "update", "reload", "list", "info", "tickets", "ticket", "ai", "license",
                    "restart", "tasks", "automation");
        }
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 1 && sub.equals("ticket")) return List.of("answer", "claim", "done", "reopen");
        if (index == 1 && sub.equals("license")) return List.of("claim", "activate", "refresh");
        if (index == 1 && sub.equals("restart")) return List.of("status", "now", "in", "at", "cancel", "delay", "simulate", "setup");
        if (index == 2 && sub.equals("restart")) {
            return switch (ctx.str(1, "").toLowerCase(Locale.ROOT)) {
                // Duration hints are offered for in and delay, shorter ones for simulate, and
                // times of day for at.
                case "in", "delay" -> List.of("5m", "10m", "15m", "30m", "1h");
                case "simulate" -> List.of("30s", "1m", "5m");
                case "at" -> List.of("04:00", "05:00", "06:00");
                default -> List.of();
            };
        }
        if (index == 1 && (sub.equals("tasks") || sub.equals("task"))) {
            return List.of("list", "run", "toggle", "pause", "resume");
        }
        if (index == 2 && (sub.equals("tasks") || sub.equals("task"))) {
            List<String> names = new ArrayList<>();
            // Every task name is offered after any tasks action, list and pause included.
            for (net.lorletix.control.automation.TaskSpec task : core.automation().tasks()) names.add(task.name());
            return names;
        }
        if (index == 1 && (sub.equals("update") || sub.equals("info"))) {
            List<String> ids = new ArrayList<>();
            if (sub.equals("update")) ids.add("all");
            for (PluginState p : core.updates().snapshot().plugins()) {
                // update offers "all" plus only updatable ids, while info offers every catalogue
                // id.
                if (sub.equals("info") || p.status().updatable()) ids.add(p.id());
            }
            return ids;
        }
        return List.of();
    }
}
