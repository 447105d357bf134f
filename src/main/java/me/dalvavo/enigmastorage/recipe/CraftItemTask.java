package me.dalvavo.enigmastorage.recipe;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/** Runs while a player has the workbench open: shows the result of the recipe lying on its grid. */
public class CraftItemTask extends BukkitRunnable {

    private final Player player;
    private final Inventory inventory;

    public CraftItemTask(EnigmaStorage plugin, Player player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    @Override
    public void run() {
        update(player, inventory);
    }

    /** Puts the matching recipe's result into the result slot, or clears it. */
    static void update(Player player, Inventory inventory) {
        CustomRecipe recipe = find(player, WorkbenchManager.grid(inventory));
        inventory.setItem(WorkbenchManager.RESULT_SLOT, recipe == null ? null : recipe.getResult().clone());
    }

    /** The first recipe whose ingredients lie on the grid and which the player may craft, or null. */
    static CustomRecipe find(Player player, ItemStack[] grid) {
        for (CustomRecipe recipe : RecipeRegistry.getRecipes()) {
            if (recipe.matches(grid) && recipe.canCraft(player)) return recipe;
        }
        return null;
    }
}
