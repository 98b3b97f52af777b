/*
 * Builds the automation control screen: restart status items across the top row, action buttons, a
 * week-long agenda, a paged task list, and pause, back and close controls in the bottom row.
 * build() places every item through set(), with a click handler where the item is clickable. Each
 * handler first checks a permission through allowed(). It then either closes the menu and runs a
 * command on the viewer's entity scheduler, or calls AutomationService and redraws through
 * refresh() or the delayed later(). Slots, materials and names come from the "automation"
 * MenuLayout, which falls back to the defaults passed in. taskPage is the only state kept between
 * redraws.
 */
package net.lorletix.control.automation.gui;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;
import net.lorletix.control.automation.AutomationService;
import net.lorletix.control.automation.AutomationState;
import net.lorletix.control.automation.Countdown;
import net.lorletix.control.automation.Planner;
import net.lorletix.control.automation.TaskSpec;
import net.lorletix.control.core.gui.ConfirmMenu;
import net.lorletix.control.core.gui.ItemBuilder;
import net.lorletix.control.core.gui.Menu;
import net.lorletix.control.core.gui.MenuLayout;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class AutomationMenu extends Menu {

    /**
     * Fetched once in the constructor, so every slot, material and name lookup in this menu reads
     * the same layout section.
     */
    private final MenuLayout layout;
    /**
     * Zero-based page of the task list; kept as a field so page changes survive refresh(), and
     * clamped in tasks() when the list gets shorter.
     */
    private int taskPage;

    public AutomationMenu(ControlCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.menu("automation");
    }

    /**
     * Looked up from core on every call instead of being stored in a field.
     */
    private AutomationService automation() {
        return core.automation();
    }

    @Override
    protected Component title() {
        return layout.title(viewer, "lang:automation.gui.title");
    }

    @Override
    protected int rows() {
        // The bottom-row controls are placed relative to rows() * 9, so changing the row count
        // moves pause, back, close and the page arrows with it.
        return layout.rows(6);
    }

    @Override
    protected void build() {
        // Filler goes in first so that every later set() overwrites it in the slots actually used.
        fillEmpty(layout.filler());
        AutomationService automation = automation();

        set(layout.slot("next", 2), nextItem(automation));

        set(layout.slot("method", 4), methodItem(automation), event -> {
            if (!allowed("shadowcontrol.restart.setup")) return;
            click();
            close();
            // The command is not run inside the click handler; it is handed to the viewer's entity
            // scheduler after the menu is closed.
            core.scheduler().entity(viewer, () -> viewer.performCommand("shadowcontrol restart setup"));
        });

        set(layout.slot("last", 6), lastItem(automation));

        set(layout.slot("restart-now", 11), button("restart-now", Material.RED_CONCRETE,
                "automation.gui.restart-now", core.allowRestart()
                        ? "automation.gui.restart-now-lore" : "automation.gui.restart-now-off"), event -> {
            if (!allowed("shadowcontrol.restart.schedule")) return;
            // The button stays visible when restarts are disallowed, with its lore swapped to the
            // "off" text, so the click has to be refused here as well.
            if (!core.allowRestart()) {
                error();
                core.messages().send(viewer, "update.restart-disabled");
                return;
            }
            click();
            close();
            core.scheduler().entity(viewer, () -> viewer.performCommand("shadowcontrol restart now"));
        });
        set(layout.slot("delay", 12), button("delay", Material.CLOCK,
                "automation.gui.delay", "automation.gui.delay-lore"), event -> {
            if (!allowed("shadowcontrol.restart.delay")) return;
            click();
            // Uses a fixed ten-minute delay, and later() rather than refresh(), so the redraw
            // happens a few ticks on and only if this menu is still open.
            automation.delay(viewer, Duration.ofMinutes(10));
            later();
        });
        set(layout.slot("skip", 13), button("skip", Material.BARRIER,
                "automation.gui.skip", "automation.gui.skip-lore"), event -> {
            if (!allowed("shadowcontrol.restart.cancel")) return;
            click();
            automation.cancel(viewer);
            later();
        });
        set(layout.slot("simulate", 14), button("simulate", Material.SPYGLASS,
                "automation.gui.simulate", "automation.gui.simulate-lore"), event -> {
            if (!allowed("shadowcontrol.restart.simulate")) return;
            click();
            close();
            // No redraw is scheduled because the menu is already closed.
            automation.simulate(viewer, Duration.ofSeconds(30));
        });
        set(layout.slot("diagnose", 15), button("diagnose", Material.COMPASS,
                "automation.gui.diagnose", "automation.gui.diagnose-lore"), event -> {
            if (!allowed("shadowcontrol.restart.setup")) return;
            click();
            close();
            core.scheduler().entity(viewer,
                    () -> viewer.performCommand("shadowcontrol restart setup"));
        });

        agenda(automation);
        tasks(automation);

        // With the default six rows, size is 54, so pause, back and close default to slots 48, 49
        // and 50.
        int size = rows() * 9;
        // Captured at build time; the handler sends !paused and picks its message from this value.
        // For example, if paused is true, it calls pauseTasks(false) and sends "resumed".
        boolean paused = automation.tasksPaused();
        set(layout.slot("pause", size - 6), ItemBuilder.of(layout.material("pause",
                        paused ? Material.LIME_DYE : Material.GRAY_DYE))
                .name(text(paused ? "automation.gui.resume" : "automation.gui.pause"))
                .lore(lines(paused ? "automation.gui.resume-lore" : "automation.gui.pause-lore"))
                .hideAll().build(), event -> {
            if (!allowed("shadowcontrol.tasks.toggle")) return;
            click();
            automation.pauseTasks(!paused);
            core.messages().send(viewer, paused ? "automation.task.resumed" : "automation.task.paused");
            // Redrawn at once so the dye colour and text flip to the new state.
            refresh();
        });
        set(layout.slot("back", size - 5), layout.icon("back", viewer, Material.ARROW,
                "lang:menu.common.back-suite", null, false), e -> {
            click();
            back();
        });
        set(layout.slot("close", size - 4), layout.icon("close", viewer, Material.BARRIER,
                "lang:menu.common.close", null, false), e -> close());
    }

    /**
     * Lore cases: a real countdown shows only the countdown lines; a simulated countdown also
     * shows the scheduled restart; no countdown with a schedule shows the schedule; neither shows
     * the "none" lines. The item glows only during a real countdown.
     */
    private ItemStack nextItem(AutomationService automation) {
        java.util.List<Component> lore = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        Countdown countdown = automation.countdown();
        if (countdown != null) {
            lore.add(text(countdown.simulated() ? "automation.gui.next.simulation"
                            : "automation.gui.next.counting",
                    "time", automation.spokenFor(viewer, countdown.secondsLeft(now))));
            lore.add(text("automation.gui.next.why", "why", automation.reasonText(viewer, countdown)));
        }
        java.util.Optional<java.time.Instant> next = automation.nextRestart();
        if (next.isPresent() && (countdown == null || countdown.simulated())) {
            lore.add(text("automation.gui.next.when", "when",
                    automation.when(viewer, next.get().toEpochMilli())));
            lore.add(text("automation.gui.next.in", "time",
                    automation.spokenFor(viewer, Math.max(0, (next.get().toEpochMilli() - now) / 1000))));
            lore.add(text("automation.gui.next.why", "why", automation.nextReason(viewer)));
        } else if (next.isEmpty() && countdown == null) {
            lore.addAll(lines("automation.gui.next.none"));
        }
        lore.add(text("automation.gui.next.zone", "zone", automation.zone().getId()));
        // Free installs get a blank separator and then the premium notice.
        if (!automation.premium()) {
            lore.add(net.kyori.adventure.text.Component.empty());
            lore.addAll(lines("automation.gui.premium-lore"));
        }
        return layout.icon("next", viewer, Material.CLOCK, "lang:automation.gui.next.name", lore,
                countdown != null && !countdown.simulated());
    }

    private ItemStack methodItem(AutomationService automation) {
        net.lorletix.control.automation.MethodResolver.Report report = automation.method();
        // A missing report is shown as RED, so the switch below always has a value.
        net.lorletix.control.automation.MethodResolver.Light light = report == null
                ? net.lorletix.control.automation.MethodResolver.Light.RED
                : report.light();
        Material material = switch (light) {
            case GREEN -> Material.LIME_CONCRETE;
            case YELLOW -> Material.YELLOW_CONCRETE;
            case RED -> Material.RED_CONCRETE;
        };
        java.util.List<Component> lore = new java.util.ArrayList<>();
        lore.add(text("automation.gui.method.light", "light", automation.light(viewer)));
        lore.add(text("automation.gui.method.method", "method", automation.methodName(viewer)));
        // The explanation is wrapped at 38 characters, and each piece becomes its own gray lore
        // line.
        for (String line : net.lorletix.control.core.util.TextUtil.wrap(automation.methodWhy(viewer), 38)) {
            lore.add(core.messages().parse("<gray><line>", "line", line));
        }
        // The refusal note appears only when a report exists and says automatic restarts are not
        // allowed.
        if (report != null && !report.automaticAllowed()) {
            lore.add(net.kyori.adventure.text.Component.empty());
            lore.addAll(lines("automation.gui.method.refused"));
        }
        lore.add(net.kyori.adventure.text.Component.empty());
        lore.add(text("automation.gui.method.click"));
        return ItemBuilder.of(layout.material("method", material))
                .name(layout.name("method", viewer, "lang:automation.gui.method.name"))
                .lore(lore).hideAll().build();
    }

    private ItemStack lastItem(AutomationService automation) {
        java.util.List<Component> lore = new java.util.ArrayList<>();
        String previous = automation.previousStart();
        // Only "crash", "restart" and "clean" are recognised; any other value falls through to the
        // first-start text.
        if (previous.equals("crash")) {
            lore.addAll(lines("automation.gui.last.crash"));
        } else if (previous.equals("restart")) {
            lore.addAll(lines("automation.gui.last.restart",
                    "trigger", automation.previousTrigger(),
                    "seconds", String.valueOf(automation.previousDownSeconds())));
        } else if (previous.equals("clean")) {
            lore.addAll(lines("automation.gui.last.clean"));
        } else {
            lore.addAll(lines("automation.gui.last.first"));
        }
        // Crash starts are the only case that get TNT and a glow.
        Material material = previous.equals("crash") ? Material.TNT : Material.BOOK;
        return ItemBuilder.of(layout.material("last", material))
                .name(layout.name("last", viewer, "lang:automation.gui.last.name"))
                .lore(lore).glow(previous.equals("crash")).hideAll().build();
    }

    /**
     * Adds the "lang:" prefix to the name key for layout.icon; the lore key is expanded through
     * lines(), and these buttons never glow.
     */
    private ItemStack button(String id, Material fallback, String name, String lore) {
        return layout.icon(id, viewer, fallback, "lang:" + name, lines(lore), false);
    }

    private void agenda(AutomationService automation) {
        // The default "19-25,28-34" gives 14 slots over two rows.
        int[] slots = net.lorletix.control.core.gui.Slots.parse(layout.string("agenda.slots", "19-25,28-34"));
        // With no agenda slots configured, the agenda section is left out entirely.
        if (slots.length == 0) return;
        ZonedDateTime now = ZonedDateTime.now(automation.zone());
        java.util.List<TaskSpec> tasks = new java.util.ArrayList<>();
        // Tasks are only planned when premium is active, and only those that taskOn reports as
        // enabled; settings stays null on free installs.
        if (automation.premium()) {
            for (TaskSpec task : automation.tasks()) {
                if (automation.taskOn(task)) tasks.add(task);
            }
        }
        // A positive skipUntil marks an active skip; zero or below passes null to the planner.
        Instant skip = automation.state().skipUntil > 0
                ? Instant.ofEpochMilli(automation.state().skipUntil) : null;
        net.lorletix.control.automation.AutomationSettings settings =
                automation.premium() ? automation.settings() : null;
        // The JVM start time, a seven-day horizon and the slot count go to the planner along with
        // the other arguments.
        java.util.List<Planner.Entry> entries = Planner.agenda(settings, tasks,
                now, Instant.ofEpochMilli(java.lang.management.ManagementFactory
                        .getRuntimeMXBean().getStartTime()), skip, Duration.ofDays(7), 3, slots.length);
        // The placeholder goes in the fourth slot, or the last one when fewer exist; for example,
        // with two slots it lands at index 1.
        if (entries.isEmpty()) {
            set(slots[Math.min(slots.length - 1, 3)], ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE)
                    .name(text("automation.gui.agenda.empty")).hideAll().build());
            return;
        }
        // Both bounds are checked, so a longer entry list is cut off at the slot count.
        for (int i = 0; i < entries.size() && i < slots.length; i++) {
            Planner.Entry entry = entries.get(i);
            String when = core.messages().formatTime(viewer, "day-time", entry.at());
            // The remaining seconds are computed per entry from the current clock, and past times
            // are clamped to zero.
            long seconds = Math.max(0, (entry.at().toInstant().toEpochMilli()
                    - System.currentTimeMillis()) / 1000);
            set(slots[i], ItemBuilder.of(entry.restart() ? Material.REDSTONE_TORCH : Material.PAPER)
                    .name(text(entry.restart() ? "automation.gui.agenda.restart"
                                    : "automation.gui.agenda.task",
                            "what", entry.what(), "when", when))
                    .lore(java.util.List.of(text("automation.gui.agenda.in", "time",
                            automation.spokenFor(viewer, seconds))))
                    .hideAll().build());
        }
    }

    private void tasks(AutomationService automation) {
        // The default "37-43" gives seven slots, which is also the page size.
        int[] slots = net.lorletix.control.core.gui.Slots.parse(layout.string("tasks.slots", "37-43"));
        java.util.List<TaskSpec> tasks = automation.tasks();
        if (slots.length == 0) return;
        if (tasks.isEmpty()) {
            set(slots[slots.length / 2], ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE)
                    .name(text("automation.gui.task.none"))
                    .lore(lines("automation.gui.task.none-lore")).hideAll().build());
            return;
        }
        int perPage = slots.length;
        // For example, 15 tasks with 7 per page gives (15 - 1) / 7 = 2, so the pages run from 0 to
        // 2.
        int maxPage = Math.max(0, (tasks.size() - 1) / perPage);
        // Pulls the page back if tasks were removed since the last draw, so the index below never
        // starts past the end.
        taskPage = Math.min(taskPage, maxPage);
        for (int i = 0; i < perPage; i++) {
            int index = taskPage * perPage + i;
            // On a partial last page the loop stops early, and the remaining slots keep the
            // filler.
            if (index >= tasks.size()) break;
            TaskSpec task = tasks.get(index);
            // Right click runs the task, any other click toggles it.
            set(slots[i], taskItem(automation, task), event -> {
                if (event.isRightClick()) {
                    runNow(automation, task);
                } else {
                    toggle(automation, task);
                }
            });
        }
        int size = rows() * 9;
        // The arrows appear only when there is a page in that direction; with six rows they
        // default to slots 45 and 53.
        if (taskPage > 0) {
            set(layout.slot("previous", size - 9), layout.icon("previous", viewer, Material.ARROW,
                    "lang:menu.common.previous", null, false), e -> {
                taskPage--;
                click();
                refresh();
            });
        }
        if (taskPage < maxPage) {
            set(layout.slot("next-page", size - 1), layout.icon("next-page", viewer, Material.ARROW,
                    "lang:menu.common.next", null, false), e -> {
                taskPage++;
                click();
                refresh();
            });
        }
    }

    private ItemStack taskItem(AutomationService automation, TaskSpec task) {
        boolean on = automation.taskOn(task);
        java.util.List<Component> lore = new java.util.ArrayList<>();
        lore.add(text(on ? "automation.gui.task.enabled" : "automation.gui.task.disabled"));
        AutomationState.TaskMemory memory = automation.state().task(task.name());
        lore.add(text("automation.gui.task.last", "when",
                memory.lastRun() <= 0 ? word("info.value.never") : automation.when(viewer, memory.lastRun())));
        Long next = automation.nextRun(task);
        // A null next run reads "by hand" when the task has no triggers, otherwise "never".
        lore.add(text("automation.gui.task.next", "when", next == null
                ? word(task.triggers().isEmpty() ? "automation.task.list.by-hand" : "info.value.never")
                : automation.when(viewer, next)));
        lore.add(text("automation.gui.task.lines", "n", String.valueOf(task.actions().size())));
        if (task.random()) lore.add(text("automation.gui.task.random"));
        lore.add(net.kyori.adventure.text.Component.empty());
        if (!automation.premium()) {
            lore.addAll(lines("automation.gui.premium-lore"));
        } else {
            lore.addAll(lines("automation.gui.task.click"));
        }
        return ItemBuilder.of(on ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(text("automation.gui.task.name", "task", task.name()))
                .lore(lore).glow(on && !automation.tasksPaused()).hideAll().build();
    }

    private void toggle(AutomationService automation, TaskSpec task) {
        if (!allowed("shadowcontrol.tasks.toggle")) return;
        click();
        // toggleTask returns the new state, which picks the message sent to the viewer.
        boolean on = automation.toggleTask(task);
        core.messages().send(viewer, on ? "automation.task.toggled-on" : "automation.task.toggled-off",
                "task", task.name());
        later();
    }

    private void runNow(AutomationService automation, TaskSpec task) {
        if (!allowed("shadowcontrol.tasks.run")) return;
        // Running a task on demand is premium-gated on top of the permission check; toggle() has
        // no such gate here.
        if (!automation.premium()) {
            error();
            core.messages().send(viewer, "automation.premium-only");
            return;
        }
        click();
        // Confirming schedules the task on the global scheduler, and a false result reports it as
        // cancelled; backing out reopens this menu.
        new ConfirmMenu(core, viewer,
                text("automation.gui.task.confirm", "task", task.name()),
                lines("automation.gui.task.confirm-lore", "n", String.valueOf(task.actions().size())),
                () -> core.scheduler().global(() -> {
                    if (!automation.runTask(task, viewer, true)) {
                        core.messages().send(viewer, "automation.task.cancelled", "task", task.name());
                    }
                }),
                this::open).parent(this).open();
    }

    /**
     * On refusal, sends the missing permission node to the viewer and returns false so each
     * handler stops early.
     */
    private boolean allowed(String permission) {
        if (viewer.hasPermission(permission)) return true;
        error();
        core.messages().send(viewer, "command.no-permission", "perm", permission);
        return false;
    }

    private void later() {
        // Refresh shortly after, but only while this menu is still the open one.
        core.scheduler().entityLater(viewer, () -> {
            // Compares the holder by identity, so a confirm dialog or any other menu opened in the
            // meantime is left alone.
            if (viewer.getOpenInventory().getTopInventory().getHolder() == this) refresh();
        }, 3L);
    }
}
