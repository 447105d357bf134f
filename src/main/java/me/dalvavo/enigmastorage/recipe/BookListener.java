/*
 * Any click or drag while a BookView is the top inventory is cancelled, so items never move; only
 * a player's clicks in the top inventory then act. A recipe view offers back and, for recipe
 * creators, remove, and both return to the stored page. A book page offers previous, next, create
 * and the recipe slots. Each new view is built by BookManager and opened a tick later.
 */
package me.dalvavo.enigmastorage.recipe;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.managers.DSUUpdateManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/** Turns the recipe book's pages and opens a recipe; nothing can be taken out of or put into the book. */
public class BookListener implements Listener {

    private final EnigmaStorage plugin;

    public BookListener(EnigmaStorage plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    private void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof BookManager.BookView view)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getClickedInventory() != event.getView().getTopInventory()) return;
        int slot = event.getSlot();
        boolean creator = player.hasPermission(RecipeCreator.PERMISSION);
        if (view.recipe != null) {
            if (slot == BookManager.REMOVE_SLOT && creator) {
                RecipeCreator.remove(player, view.recipe);
                // The page is rebuilt after removal, and getRecipeBook clamps it if the book has
                // become shorter.
                open(player, BookManager.getRecipeBook(player, view.page));
            } else if (slot == BookManager.BACK_SLOT) {
                open(player, BookManager.getRecipeBook(player, view.page));
            }
        } else if (slot == DSUUpdateManager.WIRELESS_PREV_SLOT && view.page > 0) {
            open(player, BookManager.getRecipeBook(player, view.page - 1));
        } else if (slot == DSUUpdateManager.WIRELESS_NEXT_SLOT) {
            Inventory next = BookManager.getRecipeBook(player, view.page + 1);
            // getRecipeBook clamps to the last page, so on that page it returns the same page
            // number and nothing opens.
            if (((BookManager.BookView) next.getHolder()).page != view.page) open(player, next);
        } else if (slot == BookManager.CREATE_SLOT && creator) {
            // The creator is also opened a tick later, outside the click.
            Bukkit.getScheduler().runTask(plugin, () -> RecipeCreator.open(player));
        } else if (BookManager.recipeAt(view.page, slot) != null) {
            open(player, BookManager.getRecipeView(player, BookManager.recipeAt(view.page, slot), view.page));
        }
    }

    @EventHandler
    private void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof BookManager.BookView) event.setCancelled(true);
    }

    /** Views are switched a tick later, outside the click. */
    private void open(Player player, Inventory inventory) {
        Bukkit.getScheduler().runTask(plugin, () -> player.openInventory(inventory));
    }
}
