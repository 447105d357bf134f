/*
 * Runs the workbench view, which is told apart from other views only by its title, the display
 * name of the workbench recipe's result item. Clicks and drags are limited so that only the nine
 * grid cells take items. A click on the result slot crafts by calling CraftItemTask.find, then
 * CustomRecipe.consume, then CraftItemTask.update. Its static helpers (view layout, buttons, grid
 * reading, slot search and item return) are also used by RecipeCreator, so both views share one
 * slot layout.
 */
package me.dalvavo.enigmastorage.recipe;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.listeners.WirelessListener;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The workbench: a 27-slot view titled with the workbench item's display name, a 3x3 grid and a result slot
 * that CraftItemTask fills. Opened by right-clicking with the workbench item, or from the terminal view
 * (which stashes its DSU in EnigmaStorage.stashedDSU; closing the workbench brings the terminal view back).
 */
public class WorkbenchManager implements Listener {

    /**
     * Slot numbers are row*9+column, so the grid is columns 1 to 3 of the three rows. Recipe cell
     * i sits in GRID_SLOTS[i], and slot 15 is column 6 of the middle row.
     */
    public static final int[] GRID_SLOTS = {1, 2, 3, 10, 11, 12, 19, 20, 21};
    public static final int RESULT_SLOT = 15;

    private final EnigmaStorage plugin;

    public WorkbenchManager(EnigmaStorage plugin) {
        this.plugin = plugin;
    }

    /** The workbench view's title, or null without a workbench recipe. */
    static String getTitle() {
        ShapedRecipe workbench = RecipeRegistry.getWorkbench();
        if (workbench == null || !workbench.getResult().hasItemMeta()) return null;
        return workbench.getResult().getItemMeta().getDisplayName();
    }

    static boolean isWorkbench(InventoryView view) {
        // With no workbench recipe the title is null, and equals(null) is false, so then no view
        // counts as a workbench.
        return view.getTitle().equals(getTitle());
    }

    public static boolean openWorkbench(Player player) {
        String title = getTitle();
        if (title == null) return false;
        player.openInventory(gridView(null, title));
        return true;
    }

    /** A 27-slot view, filler everywhere but the grid and the result slot. */
    static Inventory gridView(InventoryHolder holder, String title) {
        Inventory inv = Bukkit.createInventory(holder, 27, title);
        // Every slot outside the grid and the result slot gets a filler named " ", so clicks there
        // can be cancelled and nothing can be placed there.
        ItemStack filler = button(Material.STRUCTURE_VOID, 4, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (i != RESULT_SLOT && indexOf(GRID_SLOTS, i) < 0) inv.setItem(i, filler);
        }
        return inv;
    }

    static ItemStack button(Material mat, int model, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // A model of 0 or less leaves the custom model data unset. RecipeCreator's save button
        // passes 0.
        if (model > 0) meta.setCustomModelData(model);
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    static ItemStack[] grid(Inventory inv) {
        ItemStack[] grid = new ItemStack[9];
        // Empty slots come back as null, so the array may hold nulls, which CustomRecipe treats as
        // empty cells.
        for (int i = 0; i < 9; i++) grid[i] = inv.getItem(GRID_SLOTS[i]);
        return grid;
    }

    static int indexOf(int[] slots, int slot) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) return i;
        }
        return -1;
    }

    /** Moves the items of the given slots into the player's inventory, dropping what does not fit. */
    static void giveBack(Player player, Inventory inv, int... slots) {
        for (int slot : slots) {
            ItemStack item = inv.getItem(slot);
            // The slot is cleared before the item is handed over. addItem returns what did not
            // fit, and that is dropped at the player's feet.
            inv.setItem(slot, null);
            if (CustomRecipe.isEmpty(item)) continue;
            for (ItemStack rest : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
        }
    }

    @EventHandler
    private void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ShapedRecipe workbench = RecipeRegistry.getWorkbench();
        // isSimilar ignores amount, so a stack of workbench items opens the view too.
        if (workbench == null || event.getItem() == null || !event.getItem().isSimilar(workbench.getResult())) return;
        // Cancelling stops the held item's normal right-click use.
        event.setCancelled(true);
        openWorkbench(event.getPlayer());
    }

    @EventHandler
    private void onClick(InventoryClickEvent event) {
        if (!isWorkbench(event.getView()) || !(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // A double-click gathers matching items from every slot, including filler and the result
        // preview, so it is always blocked.
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
        } else if (event.getClickedInventory() != top) {
            // A shift-click from the player's inventory goes onto the first empty grid cell
            if (!event.isShiftClick()) return;
            // The normal shift-move could land in the result slot. Instead the whole stack goes
            // into the first empty grid cell without merging, or stays put if no cell is empty.
            event.setCancelled(true);
            for (int slot : GRID_SLOTS) {
                if (!CustomRecipe.isEmpty(top.getItem(slot))) continue;
                top.setItem(slot, event.getCurrentItem());
                event.setCurrentItem(null);
                return;
            }
        } else if (indexOf(GRID_SLOTS, event.getSlot()) < 0) {
            event.setCancelled(true);
            // Other top slots are filler, so only the result slot does anything.
            if (event.getSlot() == RESULT_SLOT) takeResult(player, top, event.isShiftClick());
        }
    }

    /** Crafts once: the result goes to the cursor (or the inventory on shift-click) and the ingredients are used up. */
    private static void takeResult(Player player, Inventory top, boolean shift) {
        // consume changes the stacks in this array, and the loop at the end writes them back into
        // the grid slots.
        ItemStack[] grid = grid(top);
        // The recipe is looked up again at click time rather than read from the preview, so
        // matching and permission are checked again.
        CustomRecipe recipe = CraftItemTask.find(player, grid);
        if (recipe == null) return;
        ItemStack result = recipe.getResult().clone();
        ItemStack cursor = player.getItemOnCursor();
        // A shift-click always crafts, and anything that does not fit in the inventory is dropped.
        if (shift) {
            for (ItemStack rest : player.getInventory().addItem(result).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
        } else if (CustomRecipe.isEmpty(cursor)) {
            player.setItemOnCursor(result);
        } else if (cursor.isSimilar(result) && cursor.getAmount() + result.getAmount() <= cursor.getMaxStackSize()) {
            cursor.setAmount(cursor.getAmount() + result.getAmount());
            player.setItemOnCursor(cursor);
        } else {
            // The cursor holds something else, or would overflow, so the grid is left untouched
            // and nothing is crafted.
            return;
        }
        // Ingredients are used up only after the result has been delivered.
        recipe.consume(grid);
        for (int i = 0; i < 9; i++) {
            // Stacks brought down to 0 are written as null so that their slots become empty.
            top.setItem(GRID_SLOTS[i], CustomRecipe.isEmpty(grid[i]) ? null : grid[i]);
        }
        // The preview is refreshed at once for what is left on the grid.
        CraftItemTask.update(player, top);
    }

    @EventHandler
    private void onDrag(InventoryDragEvent event) {
        if (!isWorkbench(event.getView())) return;
        for (int slot : event.getRawSlots()) {
            // Raw slots below the top inventory's size belong to the workbench. A drag that
            // touches any of its non-grid slots is cancelled as a whole.
            if (slot < event.getView().getTopInventory().getSize() && indexOf(GRID_SLOTS, slot) < 0) event.setCancelled(true);
        }
    }

    @EventHandler
    private void onClose(InventoryCloseEvent event) {
        if (!isWorkbench(event.getView()) || !(event.getPlayer() instanceof Player player)) return;
        giveBack(player, event.getInventory(), GRID_SLOTS);
        // The result slot only ever holds a preview, so it is cleared and not given back. Giving
        // it back would hand out an item for free.
        event.getInventory().setItem(RESULT_SLOT, null);
        // Removing the entry means each stashed terminal is reopened only once.
        Inventory dsu = EnigmaStorage.stashedDSU.remove(player.getUniqueId());
        // No task can be scheduled once the plug-in is disabled, and views may still close during
        // shutdown.
        if (dsu != null && plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, () -> WirelessListener.reopenTerminal(player, dsu));
        }
    }
}
