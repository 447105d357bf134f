/*
 * Builds wireless terminal and receiver items and turns a terminal into a paged, sorted 54-slot
 * view of a DSU rack or chest. A terminal's linked block position is stored as NBT tags, with the
 * lore written by updateTerminal read as a fallback. findDSUFromTerminal resolves that position to
 * an inventory the player may open. openWirelessGUI then records the view in wirelessToDSU and its
 * page in EnigmaStorage.wirelessPages, so isWirelessGUI and getDSUForWireless can map an open view
 * back to its source. The sort order comes from the player's own preference if they have one,
 * otherwise from the DSU's settings item.
 */
package me.dalvavo.enigmastorage.dsu.managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTItem;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class WirelessManager {

    /** open wireless View --> source DSU Inventory */
    public static final Map<Inventory, Inventory> wirelessToDSU = new ConcurrentHashMap<>();

    // NBT keys stored on terminal items
    public static final String NBT_TERMINAL   = "es_wireless_terminal";
    /**
     * The link is three integer tags plus a world name; hasLinkNBT and readLinkFromNBT test only
     * the world and X tags for presence.
     */
    public static final String NBT_LINK_X     = "es_link_x";
    public static final String NBT_LINK_Y     = "es_link_y";
    public static final String NBT_LINK_Z     = "es_link_z";
    public static final String NBT_LINK_WORLD = "es_link_world";

    // Sort modes
    public static final String SORT_CONTAINER = "CONTAINER";
    /**
     * cycleSort steps CONTAINER, ALPHA, AMOUNT, ID and back to CONTAINER. sortLabel and
     * sortKeyFromAny treat any other string as CONTAINER, but sortedMats sends any other string to
     * its ID ordering.
     */
    public static final String SORT_ALPHA = "ALPHA";
    public static final String SORT_AMOUNT = "AMOUNT";
    public static final String SORT_ID = "ID";


    /**
     * Writes onto whatever wrapper the caller passes, so whether the tags reach a stack depends on
     * how that wrapper was built. Only the world's name is stored, so the link resolves only while
     * a world of that name is loaded.
     */
    public static void writeLinkToNBT(NBTItem nbt, int x, int y, int z, World world) {
        nbt.setInteger(NBT_LINK_X, x);
        nbt.setInteger(NBT_LINK_Y, y);
        nbt.setInteger(NBT_LINK_Z, z);
        nbt.setString(NBT_LINK_WORLD, world.getName());
    }
    public static void writeLinkToNBT(ItemStack item, int x, int y, int z, World world) {
        // Built with true, as in updateTerminal, so the tags are written onto the passed stack
        // itself and no getItem() copy is needed.
        NBTItem nbt = new NBTItem(item, true);
        writeLinkToNBT(nbt, x, y, z, world);
    }

    /** Does the item have NBT link data. */
    public static boolean hasLinkNBT(ItemStack item) {
        // A stack without meta is treated as unlinked, and any exception while reading tags is
        // reported as false instead of propagating.
        if (item == null || !item.hasItemMeta()) return false;
        try {
            NBTItem nbt = new NBTItem(item);
            return nbt.hasTag(NBT_LINK_WORLD) && nbt.hasTag(NBT_LINK_X);
        } catch (Exception e) {
            return false;
        }
    }


    /** Creates a blank terminal stack. */
    public static ItemStack createTerminal() {
        // A hidden-durability, unbreakable stone axe; its custom model data differs from the
        // receiver's. Its last lore line, aqua plus the localized terminal text, is what the lore
        // fallback in isWirelessTerminal matches.
        ItemStack terminal = new ItemStack(Material.STONE_AXE);
        ItemMeta meta = terminal.getItemMeta();
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.setDisplayName(ChatColor.AQUA + LanguageManager.getValue("terminal"));
        meta.setLore(Arrays.asList(
                ChatColor.GRAY + "---------------------",
                ChatColor.RED.toString() + ChatColor.BOLD + LanguageManager.getValue("unlinked"),
                ChatColor.GRAY.toString() + LanguageManager.getValue("clicktolink"),
                ChatColor.GRAY + "---------------------",
                ChatColor.AQUA + LanguageManager.getValue("terminal")
        ));
        meta.setCustomModelData(13000);
        terminal.setItemMeta(meta);
        // This wrapper is built without the write-through flag, so the marker lands on the
        // wrapper's item; that is why nbt.getItem() is returned rather than terminal.
        NBTItem nbt = new NBTItem(terminal);
        nbt.setBoolean(NBT_TERMINAL, true);
        return nbt.getItem();
    }

    /** Creates a blank receiver stack. */
    public static ItemStack createReceiver() {
        // Carries no NBT marker, and its last lore line is gray, so isWirelessTerminal never
        // accepts a receiver.
        ItemStack receiver = new ItemStack(Material.STONE_AXE);
        ItemMeta meta = receiver.getItemMeta();
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.setDisplayName(ChatColor.AQUA + LanguageManager.getValue("receiver"));
        meta.setLore(Arrays.asList(ChatColor.GRAY + LanguageManager.getValue("receiver")));
        meta.setCustomModelData(13001);
        receiver.setItemMeta(meta);
        return receiver;
    }

    /** Updates the given stack in-place with location data. */
    public static void updateTerminal(ItemStack terminal, int x, int y, int z, World world) {
        // The lore order matters: index 0 is the linked marker, 1 to 3 hold X, Y and Z, and 4
        // holds the world. findDSUFromTerminal's lore fallback reads exactly these indexes, so
        // reordering them breaks it.
        ItemMeta meta = terminal.getItemMeta();
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.setLore(Arrays.asList(
                ChatColor.GREEN.toString() + ChatColor.BOLD + LanguageManager.getValue("linked"),
                ChatColor.GRAY + "X: " + ChatColor.RED + x,
                ChatColor.GRAY + "Y: " + ChatColor.RED + y,
                ChatColor.GRAY + "Z: " + ChatColor.RED + z,
                ChatColor.GRAY + LanguageManager.getValue("world") + ": " + ChatColor.RED + world.getName(),
                "",
                ChatColor.GRAY + LanguageManager.getValue("shiftswap"),
                ChatColor.AQUA + LanguageManager.getValue("terminal")
        ));
        terminal.setItemMeta(meta);
        // Applied after setItemMeta so the meta replacement cannot drop it; it gives the item a
        // glint, and HIDE_ENCHANTS above keeps it out of the tooltip.
        terminal.addUnsafeEnchantment(Enchantment.UNBREAKING, 1);

        // Write-through wrapper, so the marker and link tags end up on the same stack the caller
        // holds.
        NBTItem nbt = new NBTItem(terminal, true);
        nbt.setBoolean(NBT_TERMINAL, true);
        writeLinkToNBT(nbt, x, y, z, world);
    }

    /** Reads link coordinates from the terminal's NBT. */
    public static Location readLinkFromNBT(ItemStack terminal) {
        // Returns null for a null or meta-less stack, missing world or X tag, empty world name,
        // unloaded world, or any exception. Y and Z are read without a presence check.
        if (terminal == null || !terminal.hasItemMeta()) {
            return null;
        }

        try {
            NBTItem nbt = new NBTItem(terminal);

            if (!nbt.hasTag(NBT_LINK_WORLD) || !nbt.hasTag(NBT_LINK_X)) {
                return null;
            }

            String worldName = nbt.getString(NBT_LINK_WORLD);
            if (worldName == null || worldName.isEmpty()) return null;

            World w = Bukkit.getWorld(worldName);
            if (w == null) return null;

            return new Location(w, nbt.getInteger(NBT_LINK_X), nbt.getInteger(NBT_LINK_Y), nbt.getInteger(NBT_LINK_Z));

        } catch (Exception e) {
            return null;
        }
    }

    /** Checks if the terminal is linked. */
    public static boolean isLinkedTerminal(ItemStack terminal) {
        // Primary: check NBT link tags
        if (readLinkFromNBT(terminal) != null) return true;
        // Fallback: check lore
        if (terminal == null || !terminal.hasItemMeta() || !terminal.getItemMeta().hasLore()) return false;
        // The lore fallback needs the exact linked line from updateTerminal, including the current
        // language value, so it fails if that translation has changed since the item was linked.
        List<String> lore = terminal.getItemMeta().getLore();
        return lore != null && lore.contains(ChatColor.GREEN.toString() + ChatColor.BOLD + LanguageManager.getValue("linked"));
    }

    // Wireless GUI build
    public static Inventory buildWirelessGUI(Player player, Inventory dsuInv, int page) {
        // The view has no holder; it is recognised by instance through wirelessToDSU, not by its
        // title.
        Inventory gui = Bukkit.createInventory(null, 54, EnigmaStorage.DSUname);

        DSUInventoryData data = DSUInventoryData.read(dsuInv);
        String sortMethod = getPlayerSort(player, dsuInv);

        List<Material> mats = sortedMats(data, sortMethod);

        // Pagination — use wireless-specific items-per-page constant
        int totalPages = Math.max(1, (int) Math.ceil(mats.size() / (double) DSUUpdateManager.WIRELESS_ITEMS_PER_PAGE));
        // An out-of-range page request is clamped, so page 0 shows page 1 and page 9 of 3 shows
        // page 3.
        page = Math.max(1, Math.min(page, totalPages));
        DSUUpdateManager.setWirelessPageButtons(gui, page, totalPages);
        DSUUpdateManager.placeWirelessControls(gui, sortMethod);

        // Place items on the wireless page slots
        int startIndex = (page - 1) * DSUUpdateManager.WIRELESS_ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + DSUUpdateManager.WIRELESS_ITEMS_PER_PAGE, mats.size());
        for (int i = startIndex; i < endIndex; i++) {
            gui.setItem(DSUUpdateManager.WIRELESS_PAGE_SLOTS[i - startIndex],
                    DSUUpdateManager.createItemFromData(mats.get(i), data));
        }
        return gui;
    }

    public static void openWirelessGUI(Player player, Inventory dsuInv, int page) {
        Inventory gui = buildWirelessGUI(player, dsuInv, page);
        // The view is registered before it is opened, so the mapping already exists when the
        // player's first interaction with it arrives.
        wirelessToDSU.put(gui, dsuInv);
        // Stores the clamped page, using pageCount rather than the total built inside
        // buildWirelessGUI.
        EnigmaStorage.wirelessPages.put(gui, Math.max(1, Math.min(page, pageCount(dsuInv))));
        player.openInventory(gui);
    }

    /** How many terminal-view pages the DSU's stored types fill; at least 1. */
    public static int pageCount(Inventory dsuInv) {
        int perPage = DSUUpdateManager.WIRELESS_ITEMS_PER_PAGE;
        // Integer ceiling: (n + perPage - 1) / perPage. With n = 0 it gives 0, which is raised to
        // 1; with n = perPage + 1 it gives 2.
        return Math.max(1, (DSUManager.getTotalTypes(dsuInv).size() + perPage - 1) / perPage);
    }


    /**
     * Every failure path sends the player a message and returns null; a non-null result is a rack
     * or chest inventory that passed canAccessDSU.
     */
    public static Inventory findDSUFromTerminal(ItemStack terminal, Player player) {
        // Try NBT link first; fall back to lore-based data
        int x, y, z;
        World targetWorld;
        Location nbtLoc = readLinkFromNBT(terminal);
        if (nbtLoc != null) {
            x = nbtLoc.getBlockX();
            y = nbtLoc.getBlockY();
            z = nbtLoc.getBlockZ();
            targetWorld = nbtLoc.getWorld(); // already resolved
        } else {
            // Lore fallback: it needs at least five lines laid out as updateTerminal writes them.
            ItemMeta meta = terminal.getItemMeta();
            if (meta == null || !meta.hasLore()) {
                player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("dsunolongerthere"));
                return null;
            }
            List<String> lore = meta.getLore();
            if (lore == null || lore.size() < 5) {
                player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("dsunolongerthere"));
                return null;
            }

            try {
                // The regex strips everything up to the colon, and the rest drops spaces and the
                // red code. For example, "§7X: §c-12" becomes " §c-12", then "§c-12", then "-12".
                x = Integer.parseInt(lore.get(1).replaceAll("^[^_]*:", "")
                        .replace(" ", "").replace(ChatColor.RED.toString(), ""));
                y = Integer.parseInt(lore.get(2).replaceAll("^[^_]*:", "")
                        .replace(" ", "").replace(ChatColor.RED.toString(), ""));
                z = Integer.parseInt(lore.get(3).replaceAll("^[^_]*:", "")
                        .replace(" ", "").replace(ChatColor.RED.toString(), ""));
            } catch (NumberFormatException ex) {
                EnigmaStorage.getInstance().getLogger().log(Level.WARNING,
                        "Failed to parse coordinates in terminal lore: " + ex.getMessage());
                player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("dsunolongerthere"));
                return null;
            }

            // Parse world name from lore line
            String worldLine = ChatColor.stripColor(lore.get(4));
            String worldPrefix = LanguageManager.getValue("world") + ":";
            int idx = worldLine.indexOf(worldPrefix);
            if (idx < 0) {
                player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("dsunolongerthere"));
                return null;
            }
            String worldName = worldLine.substring(idx + worldPrefix.length()).trim();
            targetWorld = Bukkit.getWorld(worldName);
            if (targetWorld == null) {
                player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("dsunolongerthere"));
                return null;
            }
        }

        // Same-world check (wireless is local)
        if (!player.getWorld().equals(targetWorld)) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("cantopenin") + " " + ChatColor.GRAY + player.getWorld().getName());
            return null;
        }

        Block block = targetWorld.getBlockAt(x, y, z);

        // DSU rack
        if (DSURackBlock.isRack(block)) {
            Inventory rackInv = DSUManager.getRackInventory(block.getLocation());
            if (rackInv != null) {
                if (!DSUManager.canAccessDSU(player, rackInv)) {
                    player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("notallowedtoopen"));
                    return null;
                }
                return rackInv;
            }
        }

        // DSU chest
        if (block.getType() == Material.CHEST) {
            // A chest whose inventory is not a DSU falls through to the not-there message.
            Chest chest = (Chest) block.getState();
            if (DSUManager.isDSUInventory(chest.getInventory())) {
                if (!DSUManager.canAccessDSU(player, chest.getInventory())) {
                    player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("notallowedtoopen"));
                    return null;
                }
                return chest.getInventory();
            }
        }

        player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("dsunolongerthere"));
        return null;
    }

    /**
     * Linked and unlinked terminals both count. The NBT marker is checked first, with read errors
     * ignored; after that, the last lore line must equal the aqua terminal line that both
     * createTerminal and updateTerminal write.
     */
    public static boolean isWirelessTerminal(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        // Primary: check for persistent NBT marker
        try {
            NBTItem nbt = new NBTItem(item);
            if (nbt.hasTag(NBT_TERMINAL) && nbt.getBoolean(NBT_TERMINAL)) return true;
        } catch (Exception ignored) {}
        // Fallback: check the last lore line for the terminal marker
        ItemMeta meta = item.getItemMeta();
        if (!meta.hasDisplayName() || !meta.hasLore()) return false;
        List<String> lore = meta.getLore();
        if (lore == null || lore.isEmpty()) return false;
        return lore.get(lore.size() - 1).equals(ChatColor.AQUA + LanguageManager.getValue("terminal"));
    }

    /*
    Partial refresh
     */
    public static void buildWirelessGUIInPlace(Inventory gui, Inventory dsuInv, int page, Player player) {
        // Only the page slots are cleared, and the buttons and controls are redrawn afterwards.
        // Updating the existing inventory keeps the open view and its wirelessToDSU entry valid,
        // but wirelessPages is not changed here.
        for (int slot : DSUUpdateManager.WIRELESS_PAGE_SLOTS) gui.setItem(slot, null);

        DSUInventoryData data = DSUInventoryData.read(dsuInv);
        String sortMethod = getPlayerSort(player, dsuInv);

        List<Material> mats = sortedMats(data, sortMethod);

        int totalPages = Math.max(1, (int) Math.ceil(mats.size() / (double) DSUUpdateManager.WIRELESS_ITEMS_PER_PAGE));
        page = Math.max(1, Math.min(page, totalPages));

        DSUUpdateManager.setWirelessPageButtons(gui, page, totalPages);
        DSUUpdateManager.placeWirelessControls(gui, sortMethod);

        int startIndex = (page - 1) * DSUUpdateManager.WIRELESS_ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + DSUUpdateManager.WIRELESS_ITEMS_PER_PAGE, mats.size());
        for (int i = startIndex; i < endIndex; i++) {
            gui.setItem(DSUUpdateManager.WIRELESS_PAGE_SLOTS[i - startIndex],
                    DSUUpdateManager.createItemFromData(mats.get(i), data));
        }
    }

    public static boolean isWirelessGUI(Inventory inv) {
        return wirelessToDSU.containsKey(inv);
    }
    public static Inventory getDSUForWireless(Inventory wirelessInv) {
        return wirelessToDSU.get(wirelessInv);
    }

    /**
     * ID is not localized; any unrecognised key gets the container label.
     */
    public static String sortLabel(String key) {
        if (SORT_ALPHA.equals(key))
            return LanguageManager.getValue("alpha");
        if (SORT_AMOUNT.equals(key))
            return LanguageManager.getValue("amount");
        if (SORT_ID.equals(key))
            return "ID";
        return LanguageManager.getValue("container");
    }

    public static String sortKeyFromAny(String v) {
        if (SORT_ALPHA.equals(v) || SORT_AMOUNT.equals(v) || SORT_ID.equals(v))
            return v;
        return SORT_CONTAINER;
    }

    /**
     * "ID" is tested first, so stripped text containing it maps to SORT_ID even if it also
     * contains another label. A null label, or text that matches nothing, gives CONTAINER.
     */
    public static String sortKeyFromLabel(String label) {
        if (label == null)
            return SORT_CONTAINER;
        String s = ChatColor.stripColor(label);
        if (s.contains("ID"))
            return SORT_ID;
        if (s.contains(LanguageManager.getValue("alpha")))
            return SORT_ALPHA;
        if (s.contains(LanguageManager.getValue("amount")))
            return SORT_AMOUNT;
        return SORT_CONTAINER;
    }

    /** Returns the player's sort preference for the wireless GUI. */
    public static String getPlayerSort(Player player) {
        if (player == null) return SORT_CONTAINER;
        // Preferences are keyed by UUID; a player without one, or a null player, gets CONTAINER.
        return EnigmaStorage.playerSortPrefs.getOrDefault(player.getUniqueId(), SORT_CONTAINER);
    }

    /** The player's choice; a player with none starts from the rack's IO sorting. */
    public static String getPlayerSort(Player player, Inventory dsuInv) {
        // An explicit player choice wins. Otherwise SettingsManager reads the item in
        // DSU_LOCK_SLOT, so dsuInv must be non-null on that path.
        if (player != null && EnigmaStorage.playerSortPrefs.containsKey(player.getUniqueId())) return getPlayerSort(player);
        return SettingsManager.getSorting(dsuInv.getItem(DSUManager.DSU_LOCK_SLOT));
    }

    public static String cycleSort(String current) {
        if (SORT_CONTAINER.equals(current))  return SORT_ALPHA;
        if (SORT_ALPHA.equals(current))      return SORT_AMOUNT;
        if (SORT_AMOUNT.equals(current))     return SORT_ID;
        return SORT_CONTAINER;
    }

    public static List<Material> sortedMats(Inventory dsuInv, String sortMethod) {
        return sortedMats(DSUInventoryData.read(dsuInv), sortMethod);
    }

    /**
     * CONTAINER keeps the iteration order of allTypes. ALPHA compares enum names as strings. The
     * last branch uses Material's natural enum order, which is declaration order, for ID and for
     * any unrecognised key.
     */
    public static List<Material> sortedMats(DSUInventoryData data, String sortMethod) {
        Set<Material> types = data.allTypes();
        List<Material> mats;
        if (SORT_CONTAINER.equals(sortMethod)) {
            mats = new ArrayList<>(types);
        } else if (SORT_AMOUNT.equals(sortMethod)) {
            mats = new ArrayList<>(types);
            // Arguments are swapped to sort in descending order, so a type with 64 in total
            // precedes one with 10; List.sort is stable, so ties keep the set's order.
            mats.sort((a, b) -> Integer.compare(data.totalAmount(b), data.totalAmount(a)));
        } else if (SORT_ALPHA.equals(sortMethod)) {
            mats = new ArrayList<>(types);
            mats.sort(Comparator.comparing(Enum::toString));
        } else {
            // SORT_ID
            mats = new ArrayList<>(new TreeSet<>(types));
        }
        return mats;
    }
}
