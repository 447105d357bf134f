/*
 * Seeds the recipe registry when constructed, then registers the workbench recipe with the server.
 * The constructor only sees what RecipeRegistry already holds. So both config files must be loaded
 * first for configured recipes to stop the built-ins from being added, and for the configured
 * workbench to be the one registered with the server. Built-in recipes are stored as letter grids
 * and turned into CustomRecipes named after their ItemList entries, so each recipe's permission
 * node is "enigmastorage.craft." plus that item name. The default workbench item's display name is
 * also the workbench view's title.
 */
package me.dalvavo.enigmastorage.utils;

import java.util.Collections;
import java.util.Map;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.recipe.CustomRecipe;
import me.dalvavo.enigmastorage.recipe.RecipeRegistry;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Makes the plug-in's items craftable: when no recipes are configured, the built-in workbench recipes for
 * ItemList's items; when no workbench is configured, the default one; and the workbench recipe registered
 * with the server, so a crafting table makes the workbench item.
 */
public class RecipeManager {

    /**
     * Follows the custom model data numbers used by ItemList, where the memory cells take 13010 to
     * 13014.
     */
    public static final int WORKBENCH_CMD = 13015;

    /**
     * Any character not listed here, including a space, has no material and leaves its cell empty.
     */
    private static final Map<Character, Material> KEYS = Map.ofEntries(
            Map.entry('I', Material.IRON_INGOT), Map.entry('A', Material.GOLD_INGOT), Map.entry('D', Material.DIAMOND),
            Map.entry('R', Material.REDSTONE), Map.entry('G', Material.GLASS), Map.entry('Q', Material.QUARTZ),
            Map.entry('E', Material.ENDER_PEARL), Map.entry('C', Material.CHEST), Map.entry('N', Material.NOTE_BLOCK),
            Map.entry('F', Material.GLOW_ITEM_FRAME), Map.entry('S', Material.STICK), Map.entry('P', Material.PAPER));

    /** Item name, then the grid's three rows. */
    private static final String[][] BUILT_IN = {
            {"server_rack", "IRI", "CNC", "IRI"},
            {"wireless_terminal", "GEG", "RQR", "III"},
            {"receiver", " E ", "IRI", " I "},
            {"wall_terminal", "IGI", "RFR", "IRI"},
            {"router", "QEQ", "RPR", "   "},
            {"sorter_wrench", "  I", " S ", "S  "},
            {"link_module", "RQR", "   ", "   "},
            {"memory_cell_1k", "GRG", "RQR", "GGG"},
            {"memory_cell_4k", "GRG", "RIR", "GGG"},
            {"memory_cell_16k", "GRG", "RAR", "GGG"},
            {"memory_cell_64k", "GRG", "RDR", "GGG"},
    };

    public RecipeManager(EnigmaStorage plugin, ItemList itemList) {
        // Built-ins are added only to an empty registry, so they never mix with loaded recipes.
        if (RecipeRegistry.getRecipes().isEmpty()) {
            for (String[] recipe : BUILT_IN) {
                ItemStack[] grid = new ItemStack[9];
                for (int i = 0; i < 9; i++) {
                    // Row recipe[1 + i / 3], column i % 3 gives cells in CustomRecipe's row-by-row
                    // order. For example, server_rack at i = 5 reads "CNC" at column 2, which is a
                    // chest.
                    Material mat = KEYS.get(recipe[1 + i / 3].charAt(i % 3));
                    // Each ingredient needs an amount of one.
                    if (mat != null) grid[i] = new ItemStack(mat);
                }
                // getItem returns a copy, so the registry never holds ItemList's template. Names
                // that ItemList does not know add no recipe, and memory_cell_infinite has no row
                // here.
                itemList.getItem(recipe[0]).ifPresent(result -> RecipeRegistry.addRecipe(new CustomRecipe(recipe[0], result, grid)));
            }
        }
        // This is the same key RecipeConfigHandler uses when it rebuilds a saved workbench.
        NamespacedKey key = new NamespacedKey(plugin, "workbench");
        if (RecipeRegistry.getWorkbench() == null) {
            ShapedRecipe workbench = new ShapedRecipe(key, createWorkbench());
            // Redstone in the corners, iron on the edges and a crafting table in the middle.
            workbench.shape("RIR", "ICI", "RIR");
            workbench.setIngredient('R', Material.REDSTONE);
            workbench.setIngredient('I', Material.IRON_INGOT);
            workbench.setIngredient('C', Material.CRAFTING_TABLE);
            RecipeRegistry.setWorkbench(workbench);
        }
        // Removing the key first means an already registered workbench recipe is replaced rather
        // than clashing with the one being added.
        Bukkit.removeRecipe(key);
        Bukkit.addRecipe(RecipeRegistry.getWorkbench());
    }

    private static ItemStack createWorkbench() {
        // A stone axe made unbreakable, with the unbreakable and attribute lines hidden. Its
        // custom model data sets it apart from a plain axe.
        ItemStack item = new ItemStack(Material.STONE_AXE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + LanguageManager.getValue("workbench"));
        meta.setLore(Collections.singletonList(ChatColor.GRAY + LanguageManager.getValue("workbenchlore")));
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ATTRIBUTES);
        meta.setCustomModelData(WORKBENCH_CMD);
        item.setItemMeta(meta);
        return item;
    }
}
