package me.dalvavo.enigmastorage.recipe;

import java.util.List;

import me.dalvavo.enigmastorage.dsu.managers.DSUUpdateManager;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The recipe book: the recipes' results page by page (the terminal view's page slots and buttons), and one
 * recipe's ingredients laid out as on the workbench. BookListener keeps everything in place.
 */
public class BookManager {

    public static final int CREATE_SLOT = 8;
    public static final int BACK_SLOT = 18;
    public static final int REMOVE_SLOT = 26;
    private static final int PER_PAGE = DSUUpdateManager.WIRELESS_ITEMS_PER_PAGE;

    /** Marks a book view: a page (0-based), and the recipe it shows, if any. */
    public static class BookView implements InventoryHolder {
        final int page;
        final CustomRecipe recipe;
        private Inventory inventory;

        BookView(int page, CustomRecipe recipe) {
            this.page = page;
            this.recipe = recipe;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public static Inventory getRecipeBook(Player player, int page) {
        List<CustomRecipe> recipes = RecipeRegistry.getRecipes();
        int total = Math.max(1, (int) Math.ceil(recipes.size() / (double) PER_PAGE));
        page = Math.max(0, Math.min(page, total - 1));
        BookView view = new BookView(page, null);
        view.inventory = Bukkit.createInventory(view, 54, ChatColor.DARK_BLUE + LanguageManager.getValue("recipebook"));
        for (int i = page * PER_PAGE; i < Math.min(recipes.size(), (page + 1) * PER_PAGE); i++) {
            view.inventory.setItem(DSUUpdateManager.WIRELESS_PAGE_SLOTS[i - page * PER_PAGE], recipes.get(i).getResult().clone());
        }
        DSUUpdateManager.setWirelessPageButtons(view.inventory, page + 1, total);
        if (player.hasPermission(RecipeCreator.PERMISSION)) {
            view.inventory.setItem(CREATE_SLOT, WorkbenchManager.button(Material.WRITABLE_BOOK, 0,
                    ChatColor.GREEN + LanguageManager.getValue("createrecipe")));
        }
        return view.inventory;
    }

    /** One recipe: its ingredients on the grid, its result, a back button and, for recipe creators, a remove button. */
    static Inventory getRecipeView(Player player, CustomRecipe recipe, int page) {
        BookView view = new BookView(page, recipe);
        view.inventory = WorkbenchManager.gridView(view, ChatColor.DARK_BLUE + recipe.getPermission());
        for (int i = 0; i < 9; i++) {
            ItemStack ingredient = recipe.getIngredients()[i];
            view.inventory.setItem(WorkbenchManager.GRID_SLOTS[i], ingredient == null ? null : ingredient.clone());
        }
        view.inventory.setItem(WorkbenchManager.RESULT_SLOT, recipe.getResult().clone());
        view.inventory.setItem(BACK_SLOT, WorkbenchManager.button(Material.ARROW, 0,
                ChatColor.YELLOW + "\u25c0 " + LanguageManager.getValue("back")));
        if (player.hasPermission(RecipeCreator.PERMISSION)) {
            view.inventory.setItem(REMOVE_SLOT, WorkbenchManager.button(Material.BARRIER, 0,
                    ChatColor.RED + LanguageManager.getValue("removerecipe")));
        }
        return view.inventory;
    }

    /** The recipe shown at a slot of a book page, or null. */
    static CustomRecipe recipeAt(int page, int slot) {
        int index = WorkbenchManager.indexOf(DSUUpdateManager.WIRELESS_PAGE_SLOTS, slot);
        List<CustomRecipe> recipes = RecipeRegistry.getRecipes();
        return index < 0 || page * PER_PAGE + index >= recipes.size() ? null : recipes.get(page * PER_PAGE + index);
    }
}
