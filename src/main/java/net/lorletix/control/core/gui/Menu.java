/*
 * Holds a lazily created inventory whose holder is the menu itself, plus a map from raw slot to
 * click handler. open, refresh and reopen each clear the handlers and contents and then call the
 * subclass's build, which fills slots through set and fillEmpty. handleClick receives click events
 * from outside, looks up the handler for the slot and throttles repeated clicks. Helpers render
 * message keys for the viewer, play sounds, and navigate through an optional parent menu.
 */
package net.lorletix.control.core.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

//Base for inventory menus: each slot can carry a click handler.
public abstract class Menu implements InventoryHolder {

    protected final ControlCore core;
    protected final Player viewer;
    /**
     * Only slots set with a non-null handler have an entry, and the whole map is cleared before
     * every rebuild.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    /**
     * Shared by all slots, so a handled click on any slot blocks clicks on every other slot for
     * the next 100 ms.
     */
    private long lastClick;
    private Menu parent;

    protected Menu(final ControlCore core, final Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    //Title and row count of the inventory; rows are clamped to 1..6.
    protected abstract Component title();

    protected abstract int rows();

    //Fills the slots and registers their handlers.
    protected abstract void build();

    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            // title() and rows() are read only here. For example, rows 3 gives 27 slots, while 0
            // gives 9 and 7 gives 54, so changing either value needs reopen.
            inventory = Bukkit.createInventory(this, Math.max(9, Math.min(54, rows() * 9)), title());
        }
        return inventory;
    }

    //Menu that back() returns to.
    public Menu parent(final Menu value) {
        this.parent = value;
        return this;
    }

    public Menu parent() {
        return parent;
    }

    //Opens the menu, building its contents first.
    public void open() {
        getInventory();
        // Both clears are needed before build: without the first, slots build no longer sets would
        // keep their old handlers, and without the second, fillEmpty would skip slots that still
        // hold old items.
        handlers.clear();
        inventory.clear();
        build();
        viewer.openInventory(inventory);
    }

    //Rebuilds contents in place; opens the menu if it has no inventory yet.
    public void refresh() {
        if (inventory == null) {
            open();
            return;
        }
        // Keeps the same inventory object, so the viewer's open view updates without being
        // reopened.
        handlers.clear();
        inventory.clear();
        build();
    }

    //Drops to a fresh inventory and builds it.
    public void reopen() {
        // Dropping the inventory makes getInventory create a new one, picking up a changed title
        // or size.
        inventory = null;
        open();
    }

    protected void set(final int slot, final ItemStack item) {
        set(slot, item, null);
    }

    protected void set(final int slot, final ItemStack item, final Consumer<InventoryClickEvent> onClick) {
        // Slots outside the inventory are ignored silently. The getInventory call also ensures
        // inventory is non-null for the next line.
        if (slot < 0 || slot >= getInventory().getSize()) return;
        inventory.setItem(slot, item);
        // A null handler removes any earlier one, so a slot overwritten with a plain item stops
        // reacting.
        if (onClick != null) handlers.put(slot, onClick);
        else handlers.remove(slot);
    }

    //Puts the item in every slot that is still empty.
    protected void fillEmpty(final ItemStack item) {
        if (item == null) return;
        final Inventory inv = getInventory();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (inv.getItem(slot) == null) inv.setItem(slot, item);
        }
    }

    public boolean allowsItemMovement(final int rawSlot) {
        return false;
    }

    public boolean allowsExternalInsert() {
        return false;
    }

    public final void handleClick(final InventoryClickEvent event) {
        final Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        // Returns before lastClick is updated, so clicks on slots without a handler do not start
        // the 100 ms window.
        if (handler == null) return;
        final long now = System.currentTimeMillis();
        // After a handled click at t=1000, a click at 1080 is dropped and one at 1100 is accepted,
        // because 100 is not below 100.
        if (now - lastClick < 100) return; //ignore clicks closer than 100 ms
        lastClick = now;
        handler.accept(event);
    }

    public void onClose() {
    }

    public Player viewer() {
        return viewer;
    }

    protected void close() {
        // Runs through the core scheduler for the viewer rather than calling closeInventory
        // directly.
        core.scheduler().entity(viewer, viewer::closeInventory);
    }

    //Opens the parent menu, or closes when there is none.
    protected void back() {
        // parent.open rebuilds the parent's contents.
        if (parent != null) parent.open();
        else close();
    }

    protected Component text(final String key, final Object... placeholders) {
        return core.messages().render(viewer, key, placeholders);
    }

    protected List<Component> lines(final String key, final Object... placeholders) {
        return core.messages().lines(viewer, key, placeholders);
    }

    protected String word(final String key, final Object... placeholders) {
        return core.messages().text(viewer, key, placeholders);
    }

    protected static ItemStack glass() {
        return ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build();
    }

    protected void click() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
    }

    protected void success() {
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
    }

    protected void error() {
        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
    }
}
