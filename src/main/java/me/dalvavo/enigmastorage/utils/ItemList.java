package me.dalvavo.enigmastorage.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSUData;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.dsu.wallterminal.WallTerminalManager;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTItem;
import me.dalvavo.enigmastorage.router.RouterManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Names every item the plug-in hands out; the keys of itemListMap are the names /es give, /es items
 * and tab completion use. Also builds the plug-in's own plain items: the Server Rack, the sorter
 * wrench, the link module and the memory cells.
 */
public class ItemList {

    public static final int SERVER_RACK_CMD = 13002;
    public static final int SORTER_WRENCH_CMD = 13004;
    public static final int LINK_MODULE_CMD = 13009;
    /** Memory cells use 13010 (1k) up to 13014 (infinite). */
    public static final int CELL_CMD = 13010;

    public static final String NBT_SERVER_RACK = "es_server_rack";

    /** Item name to template; the templates are never handed out, only clones of them. */
    public final Map<String, ItemStack> itemListMap = new LinkedHashMap<>();

    public ItemList(EnigmaStorage plugin) {
        itemListMap.put("server_rack", createServerRack());
        itemListMap.put("wireless_terminal", WirelessManager.createTerminal());
        itemListMap.put("receiver", WirelessManager.createReceiver());
        itemListMap.put("wall_terminal", WallTerminalManager.createWallTerminal());
        itemListMap.put("router", RouterManager.createRouter());
        itemListMap.put("sorter_wrench", createSorterWrench());
        itemListMap.put("link_module", createLinkModule());
        itemListMap.put("memory_cell_1k", createCell(Material.LEATHER_HORSE_ARMOR, 0, "1k", 1024, 7, false));
        itemListMap.put("memory_cell_4k", createCell(Material.IRON_HORSE_ARMOR, 1, "4k", 4096, 14, false));
        itemListMap.put("memory_cell_16k", createCell(Material.GOLDEN_HORSE_ARMOR, 2, "16k", 16384, 28, false));
        itemListMap.put("memory_cell_64k", createCell(Material.DIAMOND_HORSE_ARMOR, 3, "64k", 65536, 63, false));
        itemListMap.put("memory_cell_infinite", createCell(Material.DIAMOND_HORSE_ARMOR, 4, "\u221e",
                Integer.MAX_VALUE, Integer.MAX_VALUE, true));
    }

    /** A copy of the named item; names ignore case. */
    public Optional<ItemStack> getItem(String name) {
        if (name == null) return Optional.empty();
        ItemStack template = itemListMap.get(name.toLowerCase(Locale.ROOT));
        return template == null ? Optional.empty() : Optional.of(template.clone());
    }

    private static ItemStack named(Material mat, int cmd, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(lore));
        meta.setCustomModelData(cmd);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createServerRack() {
        NBTItem nbt = new NBTItem(named(Material.NOTE_BLOCK, SERVER_RACK_CMD,
                ChatColor.AQUA + LanguageManager.getValue("serverrack"),
                ChatColor.GRAY + LanguageManager.getValue("serverracklore")));
        nbt.setBoolean(NBT_SERVER_RACK, true);
        return nbt.getItem();
    }

    public static boolean isServerRackItem(ItemStack item) {
        if (item == null || item.getType() != Material.NOTE_BLOCK || !item.hasItemMeta()) return false;
        try {
            return new NBTItem(item).hasTag(NBT_SERVER_RACK);
        } catch (Exception e) {
            return false;
        }
    }

    public static ItemStack createSorterWrench() {
        return named(Material.STICK, SORTER_WRENCH_CMD, ChatColor.GOLD + LanguageManager.getValue("sorterwrench"),
                ChatColor.GRAY + LanguageManager.getValue("sorterwrenchlore"));
    }

    public static ItemStack createLinkModule() {
        return named(Material.QUARTZ, LINK_MODULE_CMD, ChatColor.GOLD + LanguageManager.getValue("linkmodule"),
                ChatColor.GRAY + LanguageManager.getValue("linkmodulelore"));
    }

    private static ItemStack createCell(Material mat, int step, String size, int maxStorage, int maxTypes, boolean infinite) {
        ItemStack cell = named(mat, CELL_CMD + step,
                ChatColor.AQUA + LanguageManager.getValue("memorycell") + " " + size);
        return DSUData.initEmpty(cell, maxStorage, maxTypes, infinite);
    }

    /**
     * The same plug-in item: same material and custom model data. Lore, link NBT and amount are
     * ignored, so a linked module or a stack of wrenches still matches its template.
     */
    public static boolean compareItem(ItemStack item, ItemStack template) {
        if (item == null || template == null || item.getType() != template.getType()) return false;
        if (!item.hasItemMeta() || !template.hasItemMeta()) return false;
        ItemMeta a = item.getItemMeta();
        ItemMeta b = template.getItemMeta();
        return a.hasCustomModelData() && b.hasCustomModelData() && a.getCustomModelData() == b.getCustomModelData();
    }
}
