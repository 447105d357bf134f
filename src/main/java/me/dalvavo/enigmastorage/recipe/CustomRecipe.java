package me.dalvavo.enigmastorage.recipe;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * A recipe of the workbench: nine grid cells (row by row, null for empty) with an amount each, and a result.
 * The permission string is the recipe's name in the commands; crafting it takes the node
 * "enigmastorage.craft.&lt;permission&gt;", which every player has unless it is set to false.
 */
public class CustomRecipe implements ConfigurationSerializable {

    private final String permission;
    private final ItemStack result;
    private final ItemStack[] ingredients;

    public CustomRecipe(String permission, ItemStack result, ItemStack[] ingredients) {
        this.permission = permission;
        this.result = result;
        this.ingredients = new ItemStack[9];
        for (int i = 0; i < 9 && i < ingredients.length; i++) {
            this.ingredients[i] = isEmpty(ingredients[i]) ? null : ingredients[i].clone();
        }
    }

    public String getPermission() {
        return permission;
    }

    public ItemStack getResult() {
        return result;
    }

    public ItemStack[] getIngredients() {
        return ingredients;
    }

    public boolean canCraft(Player player) {
        String node = "enigmastorage.craft." + permission.toLowerCase();
        if (Bukkit.getPluginManager().getPermission(node) == null) {
            Bukkit.getPluginManager().addPermission(new Permission(node, PermissionDefault.TRUE));
        }
        return player.hasPermission(node);
    }

    /** The grid holds the recipe's shape (anywhere on the grid, nothing else) with at least each cell's amount. */
    public boolean matches(ItemStack[] grid) {
        ItemStack[] need = align(grid);
        if (need == null) return false;
        for (int i = 0; i < 9; i++) {
            if (need[i] == null ? !isEmpty(grid[i])
                    : isEmpty(grid[i]) || !grid[i].isSimilar(need[i]) || grid[i].getAmount() < need[i].getAmount()) {
                return false;
            }
        }
        return true;
    }

    /** Takes each cell's amount off a matching grid; stacks left with amount 0 are empty. */
    public void consume(ItemStack[] grid) {
        ItemStack[] need = align(grid);
        for (int i = 0; i < 9; i++) {
            if (need[i] != null) grid[i].setAmount(grid[i].getAmount() - need[i].getAmount());
        }
    }

    /** The ingredients moved so that their top-left corner lies on the grid's, or null when they do not fit. */
    private ItemStack[] align(ItemStack[] grid) {
        int[] from = corner(ingredients), to = corner(grid);
        if (from == null || to == null) return null;
        ItemStack[] out = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            if (ingredients[i] == null) continue;
            int row = i / 3 - from[0] + to[0], col = i % 3 - from[1] + to[1];
            if (row > 2 || col > 2) return null;
            out[row * 3 + col] = ingredients[i];
        }
        return out;
    }

    private static int[] corner(ItemStack[] grid) {
        int row = 3, col = 3;
        for (int i = 0; i < 9; i++) {
            if (isEmpty(grid[i])) continue;
            row = Math.min(row, i / 3);
            col = Math.min(col, i % 3);
        }
        return row == 3 ? null : new int[] {row, col};
    }

    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("permission", permission);
        map.put("result", result);
        Map<String, Object> grid = new HashMap<>();
        for (int i = 0; i < 9; i++) {
            if (ingredients[i] != null) grid.put(String.valueOf(i), ingredients[i]);
        }
        map.put("ingredients", grid);
        return map;
    }

    public static CustomRecipe deserialize(Map<String, Object> map) {
        ItemStack[] grid = new ItemStack[9];
        Object raw = map.get("ingredients");
        if (raw instanceof Map<?, ?> cells) {
            for (Map.Entry<?, ?> e : cells.entrySet()) {
                if (e.getValue() instanceof ItemStack item) grid[Integer.parseInt(String.valueOf(e.getKey()))] = item;
            }
        }
        return new CustomRecipe((String) map.get("permission"), (ItemStack) map.get("result"), grid);
    }
}
