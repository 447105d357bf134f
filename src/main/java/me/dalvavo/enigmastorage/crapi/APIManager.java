/*
 * Keeps a shared static list of custom recipes and one shaped workbench recipe, read and replaced
 * through static accessors.
 */
package me.dalvavo.enigmastorage.crapi;

import java.util.ArrayList;
import java.util.List;

import me.dalvavo.enigmastorage.recipe.CustomRecipe;

import org.bukkit.inventory.ShapedRecipe;

public class APIManager {

    private static List<CustomRecipe> recipes = new ArrayList<>();
    private static ShapedRecipe workbench;

    static void addRecipe(CustomRecipe newRecipe){
        recipes.add(newRecipe);
    }

    public static void removeRecipe(CustomRecipe recipe){
        // Removes only the first element equal to the argument; a recipe that is not present
        // leaves the list unchanged.
        recipes.remove(recipe);
    }

    static List<CustomRecipe> getRecipes(){
        // Returns the live list rather than a copy, so callers' changes alter the shared registry.
        return recipes;
    }

    public static void setWorkBench(ShapedRecipe newRecipe){
        workbench = newRecipe;
    }

    public static ShapedRecipe getWorkbench(){
        return workbench;
    }

}
