/*
 * Keeps static, registry-wide recipe state: a mutable list of custom recipes and a single
 * workbench shaped recipe, which RecipeListener reads.
 */
package me.dalvavo.enigmastorage.recipe;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ShapedRecipe;

public class RecipeRegistry {

    private static List<CustomRecipe> recipes = new ArrayList<>();
    private static ShapedRecipe workbench;

    public static void addRecipe(CustomRecipe recipe) {
        recipes.add(recipe);
    }

    public static void removeRecipe(CustomRecipe recipe) {
        recipes.remove(recipe);
    }

    /**
     * Returns the live list, so changes made by callers change the registry.
     */
    public static List<CustomRecipe> getRecipes() {
        return recipes;
    }

    public static void setWorkbench(ShapedRecipe recipe) {
        workbench = recipe;
    }

    public static ShapedRecipe getWorkbench() {
        return workbench;
    }

    /**
     * After clear, getWorkbench returns null, which makes RecipeListener ignore every inventory
     * open.
     */
    public static void clear() {
        recipes.clear();
        workbench = null;
    }
}
