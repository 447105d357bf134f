/*
 * Stores the recipe registry in two YAML files in the plug-in's data folder and reads it back.
 * setup must run before any load or save, because it creates the folder and sets both File fields,
 * which stay null until then. Custom recipes are written through Bukkit's configuration
 * serialization as one list under "recipes". The workbench's shaped recipe is written by hand as a
 * result item, shape rows and a symbol-to-material map. Both saves use one helper that logs a
 * failed write instead of throwing.
 */
package me.dalvavo.enigmastorage.recipe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;

/** recipes.yml (the custom recipes) and workbench.yml (the workbench's crafting-table recipe) in the data folder. */
public class RecipeConfigHandler {

    private final EnigmaStorage plugin;
    private File recipesFile;
    private File workbenchFile;

    public RecipeConfigHandler(EnigmaStorage plugin) {
        this.plugin = plugin;
    }

    public void setup() {
        plugin.getDataFolder().mkdirs();
        recipesFile = new File(plugin.getDataFolder(), "recipes.yml");
        workbenchFile = new File(plugin.getDataFolder(), "workbench.yml");
    }

    /**
     * Loaded recipes are appended to the registry, not swapped in for its contents. List entries
     * that did not deserialize into a CustomRecipe are skipped without a message.
     */
    public void loadRecipes() {
        List<?> recipes = YamlConfiguration.loadConfiguration(recipesFile).getList("recipes");
        // getList gives null when the file or the "recipes" key is missing, so nothing is added.
        if (recipes == null) return;
        for (Object recipe : recipes) {
            if (recipe instanceof CustomRecipe) RecipeRegistry.addRecipe((CustomRecipe) recipe);
        }
    }

    public void saveRecipes() {
        YamlConfiguration cfg = new YamlConfiguration();
        // Each element is written through CustomRecipe.serialize, and the whole file is rewritten
        // from the registry's current contents.
        cfg.set("recipes", new ArrayList<>(RecipeRegistry.getRecipes()));
        save(cfg, recipesFile);
    }

    public void loadWorkbench() {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(workbenchFile);
        ItemStack result = cfg.getItemStack("result");
        ConfigurationSection ingredients = cfg.getConfigurationSection("ingredients");
        // If either part is missing, the registry's workbench is left as it was.
        if (result == null || ingredients == null) return;
        ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(plugin, "workbench"), result);
        recipe.shape(cfg.getStringList("shape").toArray(new String[0]));
        for (String key : ingredients.getKeys(false)) {
            // Unknown material names give null and their symbol is skipped. Only the first
            // character of each key is used as the shape symbol.
            Material mat = Material.matchMaterial(ingredients.getString(key));
            if (mat != null) recipe.setIngredient(key.charAt(0), mat);
        }
        RecipeRegistry.setWorkbench(recipe);
    }

    public void saveWorkbench() {
        ShapedRecipe recipe = RecipeRegistry.getWorkbench();
        if (recipe == null) return;
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("result", recipe.getResult());
        cfg.set("shape", Arrays.asList(recipe.getShape()));
        // Only the material name of each ingredient is kept, so meta and amount are lost on a
        // round trip. Symbols with no item are skipped.
        for (Map.Entry<Character, ItemStack> e : recipe.getIngredientMap().entrySet()) {
            if (e.getValue() != null) cfg.set("ingredients." + e.getKey(), e.getValue().getType().name());
        }
        save(cfg, workbenchFile);
    }

    private void save(YamlConfiguration cfg, File file) {
        try {
            cfg.save(file);
        } catch (IOException e) {
            // The failure is only logged, so callers carry on as if the save had worked.
            plugin.getLogger().log(Level.SEVERE, "Failed to save " + file.getName(), e);
        }
    }
}
