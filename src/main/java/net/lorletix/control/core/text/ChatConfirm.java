package net.lorletix.control.core.text;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;

import org.bukkit.entity.Player;

/**
 * A yes/no question asked in chat and answered by clicking, which runs "/<label> ok <id>" or
 * "/<label> no <id>". Each player has at most one open question; a new one replaces it, and an
 * unanswered one expires after a minute.
 */
public final class ChatConfirm {

    private static final long EXPIRE_TICKS = 60L * 20L;

    private final ControlCore core;
    private final Map<UUID, Question> open = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private record Question(String id, Runnable onYes, Runnable onNo) {
    }

    //Built while the other services are still null, so it only keeps the core.
    public ChatConfirm(final ControlCore core) {
        this.core = core;
    }

    /**
     * The question and details are plain text, so they are inserted as text and never parsed.
     * onNo may be null.
     */
    public void ask(final Player player, final String question, final List<String> details,
                    final Runnable onYes, final Runnable onNo) {
        final MessageService messages = core.messages();
        final Question asked = new Question(Integer.toString(ids.incrementAndGet(), 36), onYes, onNo);
        open.put(player.getUniqueId(), asked);
        messages.send(player, "confirm.question", "question", Component.text(question));
        for (final String line : details) messages.send(player, "confirm.detail", "line", Component.text(line));
        final String command = "/" + messages.label() + " ";
        messages.sendLine(player, messages.button(player, "confirm.yes", command + "ok " + asked.id(), "confirm.yes-hover")
                .append(Component.space())
                .append(messages.button(player, "confirm.no", command + "no " + asked.id(), "confirm.no-hover")));
        core.scheduler().globalLater(() -> {
            // Only this question expires: a newer one asked meanwhile stays open.
            if (open.remove(player.getUniqueId(), asked)) {
                core.scheduler().entity(player, () -> messages.send(player, "confirm.expired"));
            }
        }, EXPIRE_TICKS);
    }

    /**
     * Runs the answer once. A null id answers the open question; an id of an older, answered or
     * expired question is refused.
     */
    public void resolve(final Player player, final String id, final boolean yes) {
        final Question asked = open.get(player.getUniqueId());
        if (asked == null || (id != null && !id.equalsIgnoreCase(asked.id()))
                || !open.remove(player.getUniqueId(), asked)) {
            core.messages().send(player, "confirm.none");
            return;
        }
        final Runnable answer = yes ? asked.onYes() : asked.onNo();
        if (answer != null) answer.run();
    }
}
