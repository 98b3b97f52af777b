/*
 * Shows a three-row yes/no prompt on top of Menu. build first fills every empty slot with glass,
 * then overwrites the middle row: slot 13 holds the question with its details as lore, slot 11
 * accepts and slot 15 cancels. Accepting plays the success sound, closes the menu and runs
 * onConfirm. Cancelling plays a click and runs onCancel, and only closes the menu when no cancel
 * action was given.
 */
package net.lorletix.control.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

//Yes/no prompt: the question in the middle, accept on the left, cancel on the right.
public final class ConfirmMenu extends Menu {

    private final Component question;
    private final List<Component> details;
    private final Runnable onConfirm;
    private final Runnable onCancel;

    public ConfirmMenu(final ControlCore core, final Player viewer, final Component question,
                       final List<Component> details, final Runnable onConfirm, final Runnable onCancel) {
        super(core, viewer);
        // Null question or details become empty values, so build can hand them straight to
        // ItemBuilder.
        this.question = question == null ? Component.empty() : question;
        this.details = details == null ? List.of() : details;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected Component title() {
        return text("menu.confirm.title");
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        fillEmpty(glass());
        set(13, ItemBuilder.of(Material.PAPER).name(question).lore(details).hideAll().build());
        set(11, ItemBuilder.of(Material.LIME_CONCRETE).name(text("menu.confirm.accept")).hideAll().build(),
                event -> {
                    success();
                    close();
                    if (onConfirm != null) onConfirm.run();
                });
        set(15, ItemBuilder.of(Material.RED_CONCRETE).name(text("menu.confirm.cancel")).hideAll().build(),
                event -> {
                    // When onCancel is given, the menu is not closed here, so that action decides
                    // what the viewer sees next, for example reopening a parent menu.
                    click();
                    if (onCancel != null) onCancel.run();
                    else close();
                });
    }
}
