package me.dalvavo.enigmastorage.dsu;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Small item helpers of the storage: which stacks a DSU takes, and the readable name of a material.
 */
public class StorageUtils {

    /**
     * True for a plain stack: no name, lore, enchantment, damage or other meta. Only such stacks go
     * into a DSU, which keeps nothing but the material and the amount.
     */
    public static boolean hasNoMeta(ItemStack item) {
        return item != null && !item.hasItemMeta();
    }

    /** DIAMOND_BLOCK becomes "Diamond Block". */
    public static String matToString(Material mat) {
        StringBuilder out = new StringBuilder();
        for (String word : mat.name().toLowerCase(java.util.Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
