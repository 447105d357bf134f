package me.dalvavo.enigmastorage.dsu.managers;

import java.util.List;
import java.util.Locale;

import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTItem;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Reads a rack's IO settings from its IO item (slot 8, made by DSUManager.createIOItem). The settings
 * live in the item's lore, one a line: input, output, sorting, owner, then the lock line; the owner's
 * UUID is also kept in the item's NBT. Input and output are "all", "none" or one item's name.
 */
public class SettingsManager {

    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    public static final int SORTING = 2;
    public static final int OWNER = 3;
    public static final int LOCK = 4;

    public static final String NBT_OWNER = "dsu_owner_uuid";

    public static boolean isLocked(ItemStack io) {
        return is(value(io, LOCK), "locked");
    }

    /** Whether this player owns the rack, and so may open it though it is locked. */
    public static boolean getLocked(ItemStack io, Player player) {
        if (io == null || player == null || io.getType() == Material.AIR) return false;
        try {
            NBTItem nbt = new NBTItem(io);
            if (nbt.hasTag(NBT_OWNER)) return player.getUniqueId().toString().equals(nbt.getString(NBT_OWNER));
        } catch (Exception ignored) { }
        return player.getName().equals(value(io, OWNER));
    }

    /** Whether the sorter or a hopper may put this material into the DSU. */
    public static boolean canInput(ItemStack io, Material mat) {
        return allows(value(io, INPUT), mat, true);
    }

    /** Whether a hopper may take this material out of the DSU. */
    public static boolean canOutput(ItemStack io, Material mat) {
        return allows(value(io, OUTPUT), mat, false);
    }

    /** The WirelessManager sort key the terminal view starts with. */
    public static String getSorting(ItemStack io) {
        return WirelessManager.sortKeyFromLabel(value(io, SORTING));
    }

    private static boolean allows(String value, Material mat, boolean unset) {
        if (value == null) return unset;
        if (is(value, "all")) return true;
        if (is(value, "none")) return false;
        return mat != null && mat == parseMaterial(value);
    }

    /** "Diamond Block", "diamond_block" and "DIAMOND_BLOCK" all give DIAMOND_BLOCK; null if none. */
    public static Material parseMaterial(String name) {
        if (name == null || name.isBlank()) return null;
        return Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
    }

    /**
     * The text of one setting without colours: what follows the label of lines 0 to 3, the whole
     * lock line; null when the item has no such line.
     */
    public static String value(ItemStack io, int line) {
        if (io == null || !io.hasItemMeta() || !io.getItemMeta().hasLore()) return null;
        List<String> lore = io.getItemMeta().getLore();
        if (lore == null || lore.size() <= line) return null;
        String text = ChatColor.stripColor(lore.get(line)).trim();
        int colon = text.indexOf(": ");
        return line == LOCK || colon < 0 ? text : text.substring(colon + 2).trim();
    }

    /** Whether the text is the language value of the key, in the current or any bundled language. */
    public static boolean is(String text, String key) {
        if (text == null) return false;
        if (text.equalsIgnoreCase(ChatColor.stripColor(LanguageManager.getValue(key)))) return true;
        for (String v : LanguageManager.getValueAllLangs(key)) {
            if (text.equalsIgnoreCase(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', v)))) return true;
        }
        return false;
    }
}
