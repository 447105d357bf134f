/*
 * Keeps a static registry that links each storage rack block location to its 54-slot inventory,
 * and moves items into and out of those inventories. registerRack and removeRack keep three maps
 * in step: location to inventory, inventory back to location, and a per-chunk rack count; each
 * change is reported to RouterNetworkManager. The add and take methods load a DSUInventoryData
 * snapshot from the inventory, change it, write it back, then refresh the rack block's note and
 * mark racks dirty. Mutations refuse to run off the main thread. The rest builds and recognises
 * the layout of the GUI: wall panes, empty-cell placeholders, the IO/lock item in slot 8, and
 * cells upgraded from lore.
 */
package me.dalvavo.enigmastorage.dsu.managers;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSUData;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.StorageUtils;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTItem;
import me.dalvavo.enigmastorage.router.RouterNetworkManager;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class DSUManager {

    /**
     * Used only by the instance method addItemToDSU, to reach dsuupdatemanager.
     */
    EnigmaStorage main;

    /**
     * Keys are always normalised block locations, so only normalised lookups hit; the map is
     * public, so direct writes skip the reverse map and the chunk counts.
     */
    public static final Map<Location, Inventory> rackInventories = new ConcurrentHashMap<>();

    /**
     * Keyed by object identity, so a lookup succeeds only for the exact inventory instance that
     * was registered.
     */
    private static final Map<Inventory, Location> inventoryToLocation = java.util.Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Holds the number of racks per "world:chunkX:chunkZ" key; a key is present only while its
     * count is at least 1.
     */
    private static final Map<String, Integer> racksPerChunk = new ConcurrentHashMap<>();

    /**
     * Block X -17 gives -17 >> 4 = -2, because the arithmetic shift floors negatives, and Z 33
     * gives 2, so the key is "world:-2:2".
     */
    private static String chunkKey(Location loc) {
        return loc.getWorld().getName() + ":" + (loc.getBlockX() >> 4) + ":" + (loc.getBlockZ() >> 4);
    }

    public static boolean hasRackInChunk(String worldName, int cx, int cz) {
        // Builds the key by hand, so it must match the format of chunkKey exactly.
        return racksPerChunk.containsKey(worldName + ":" + cx + ":" + cz);
    }

    public DSUManager(EnigmaStorage plugin) {
        this.main = plugin;
    }

    /**
     * The location is ignored; the inventory has no holder and uses the configured DSU title.
     */
    public static Inventory createRackInventory(Location loc) {
        return Bukkit.createInventory(null, 54, EnigmaStorage.DSUname);
    }

    public static void registerRack(Location loc, Inventory inv) {
        // Normalising first means a player location such as (10.7, 64.2, -3.5) and the block
        // location (10, 64, -4) map to the same key.
        Location norm = normalizeLocation(loc);
        Inventory previous = rackInventories.put(norm, inv);
        // When a new inventory replaces one at the same spot, the old instance's reverse entry is
        // dropped so it no longer resolves to this location.
        if (previous != null && previous != inv) inventoryToLocation.remove(previous);
        inventoryToLocation.put(inv, norm);
        // The chunk count goes up only for a location that is new, so registering the same spot
        // again never counts it twice.
        if (previous == null && norm.getWorld() != null) {
            racksPerChunk.merge(chunkKey(norm), 1, Integer::sum);
        }
        RouterNetworkManager.onRackChanged(norm);
    }

    public static org.bukkit.inventory.Inventory getRackInventory(Location loc) {
        if (loc == null) return null;
        // Normalising lets any location inside the block find the rack.
        return rackInventories.get(normalizeLocation(loc));
    }

    public static org.bukkit.inventory.Inventory getRackInventory(org.bukkit.block.Block block) {
        if (block == null) return null;
        return getRackInventory(block.getLocation());
    }


    public static Inventory removeRack(Location loc) {
        Location norm = normalizeLocation(loc);
        Inventory removed = rackInventories.remove(norm);
        if (removed != null) {
            inventoryToLocation.remove(removed);
            if (norm.getWorld() != null) {
                // A count of 1 is removed outright instead of left at 0, so hasRackInChunk turns
                // false once the last rack in a chunk is gone.
                racksPerChunk.computeIfPresent(chunkKey(norm), (k, v) -> v <= 1 ? null : v - 1);
            }
            RouterNetworkManager.onRackChanged(norm);
        }
        return removed;
    }

    public static Location getLocationForRackInventory(Inventory inv) {
        if (inv == null) return null;
        return inventoryToLocation.get(inv);
    }

    /**
     * Resets only the in-memory maps; no router notifications are sent and no rack block is
     * changed.
     */
    public static void clearAllRacks() {
        rackInventories.clear();
        synchronized (inventoryToLocation) {
            inventoryToLocation.clear();
        }
        racksPerChunk.clear();
    }

    public static void syncRackNote(Location loc) {
        Inventory inv = getRackInventory(loc);
        if (inv == null) return;
        org.bukkit.block.Block block = loc.getBlock();
        // Skips the note update if the block is no longer a rack, for example after it was broken
        // while still registered.
        if (!DSURackBlock.isRack(block)) return;
        int bladeCount = countBlades(inv);
        DSURackBlock.updateNote(block, bladeCount);
    }

    /**
     * Counts the cell slots whose item DSUData.isCell accepts.
     */
    private static int countBlades(Inventory inv) {
        int count = 0;
        for (int slot : DSUInventoryData.CELL_SLOTS) {
            ItemStack item = inv.getItem(slot);
            if (item != null && DSUData.isCell(item)) count++;
        }
        return count;
    }

    private static Location normalizeLocation(Location loc) {
        // A null location or one without a world is returned as is, so such locations never match
        // a normalised key.
        if (loc == null || loc.getWorld() == null) return loc;
        // Copies only the block coordinates, so fractions, yaw and pitch are dropped and Location
        // equality and hashing match between entries.
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }


    public void addItemToDSU(ItemStack item, Player player) {
        // Works on whatever top inventory the player has open; it is not checked to be a DSU.
        Inventory inv = player.getOpenInventory().getTopInventory();
        if (inv == null) return;

        Material mat = item.getType();

        boolean valid = addToDSU(item, inv, player);

        // Runs whether or not anything was stored, with the material read before the add shrinks
        // the stack.
        main.dsuupdatemanager.updateItems(inv, mat);

        // The "containers full" message is sent only when the item was accepted and some of it was
        // left over; rejected items already got their own message inside addToDSU.
        if (item.getAmount() > 0) {
            if (valid) {
                player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("containersfull"));
            }
        }
    }

    /**
     * Returns false off the primary thread and logs a warning when the plugin instance exists;
     * callers then return their failure value without touching the inventory.
     */
    private static boolean onMainThread(String op) {
        if (Bukkit.isPrimaryThread()) return true;
        EnigmaStorage main = EnigmaStorage.getInstance();
        if (main != null) {
            main.getLogger().warning("DSU mutation '" + op + "' called off the main thread - skipping to avoid data corruption.");
        }
        return false;
    }

    /**
     * Returns true whenever the item was accepted for storing, even if nothing fit; the caller's
     * stack is shrunk in place to the amount that did not fit.
     */
    public static boolean addToDSU(ItemStack toAdd, Inventory inv, Player player) {
        if (!onMainThread("addToDSU")) return false;
        if (!StorageUtils.hasNoMeta(toAdd)) {
            if (player != null) {
                player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("onlydefaultitems"));
            }
            return false;
        }
        DSUInventoryData data = DSUInventoryData.read(inv);
        // data.add returns the amount it could not place, for example 64 offered with room for 10
        // leaves 54.
        int remaining = data.add(toAdd.getType(), toAdd.getAmount());
        toAdd.setAmount(remaining);
        // Changes exist only in the snapshot until writeBack puts them into the inventory.
        data.writeBack();
        if (player != null) {
            player.updateInventory();
        }
        syncRackNoteForInventory(inv);
        return true;
    }

    /**
     * Unlike addToDSU it sends no messages and returns true only if at least one item was stored:
     * 64 offered with 54 left over gives true, and 64 left over gives false.
     */
    public static boolean addToDSUSilent(ItemStack toAdd, Inventory inv) {
        if (!onMainThread("addToDSUSilent")) return false;
        if (!StorageUtils.hasNoMeta(toAdd)) return false;
        DSUInventoryData data = DSUInventoryData.read(inv);
        int before = toAdd.getAmount();
        int remaining = data.add(toAdd.getType(), before);
        toAdd.setAmount(remaining);
        data.writeBack();
        syncRackNoteForInventory(inv);
        return remaining < before;
    }

    public static int takeItems(Material mat, Inventory inv, int amt) {
        if (mat == null || inv == null) return 0;
        if (!onMainThread("takeItems")) return 0;

        DSUInventoryData data = DSUInventoryData.read(inv);
        // The amount taken can be less than amt when the rack holds less of the material.
        int taken = data.take(mat, amt);
        // Writing back, syncing the note and marking dirty happen only when something was removed.
        if (taken > 0) {
            data.writeBack();
            syncRackNoteForInventory(inv);
        }
        return taken;
    }

    /**
     * These read-only queries do not check the thread and never write back.
     */
    public static int getTotalMaterialAmount(Inventory inv, Material mat) {
        if (inv == null) return 0;
        return DSUInventoryData.read(inv).totalAmount(mat);
    }

    public static Set<Material> getTotalTypes(Inventory inv) {
        if (inv == null) return new java.util.LinkedHashSet<>();
        return DSUInventoryData.read(inv).allTypes();
    }

    public static boolean dsuContainsType(Inventory inv, Material material) {
        if (inv == null) return false;
        return DSUInventoryData.read(inv).containsType(material);
    }

    /**
     * A registered rack wins; if there is none, a container block is used only when its inventory
     * passes isDSUInventory.
     */
    private static Inventory invFromLoc(Location loc) {
        if (loc == null) return null;
        Inventory rackInv = getRackInventory(loc);
        if (rackInv != null) return rackInv;
        // Non-container blocks and plain chests give null, so the Location overloads below return
        // 0, an empty set or false.
        if (!(loc.getBlock().getState() instanceof org.bukkit.block.Container)) return null;
        Inventory legacyInv = ((org.bukkit.block.Container) loc.getBlock().getState()).getInventory();
        if (!isDSUInventory(legacyInv)) return null;
        return legacyInv;
    }

    public static int getTotalMaterialAmount(Location loc, Material mat) {
        Inventory inv = invFromLoc(loc);
        return inv != null ? getTotalMaterialAmount(inv, mat) : 0;
    }

    public static java.util.Set<Material> getTotalTypes(Location loc) {
        Inventory inv = invFromLoc(loc);
        return inv != null ? getTotalTypes(inv) : new java.util.LinkedHashSet<>();
    }

    public static boolean dsuContainsType(Location loc, Material material) {
        Inventory inv = invFromLoc(loc);
        return inv != null && dsuContainsType(inv, material);
    }

    public static int takeItems(Material mat, Location loc, int amt) {
        Inventory inv = invFromLoc(loc);
        return inv != null ? takeItems(mat, inv, amt) : 0;
    }

    public static boolean addToDSU(ItemStack toAdd, Location loc, Player player) {
        Inventory inv = invFromLoc(loc);
        return inv != null && addToDSU(toAdd, inv, player);
    }

    private static void syncRackNoteForInventory(Inventory inv) {
        // Only registered rack inventories have a location; other inventories get neither a note
        // update nor a dirty mark.
        Location loc = getLocationForRackInventory(inv);
        if (loc != null) {
            syncRackNote(loc);
            EnigmaStorage main = EnigmaStorage.getInstance();
            if (main != null) main.markRacksDirty();
        }
    }


    public static int getMaxTypes(ItemStack container) {
        if (container == null) return 7;
        DSUData data = DSUData.fromItem(container);
        if (data != null) return data.maxTypes > 0 ? data.maxTypes : 7;
        if (container.hasItemMeta() && container.getItemMeta().hasLore()) {
            java.util.List<String> lore = container.getItemMeta().getLore();
            if (lore.size() > 1) {
                int parsed = parseFractionMax(lore.get(1));
                if (parsed > 0) return parsed;
            }
        }
        return 7;
    }

    public static int getTotalMaxTypes(Inventory inv) {
        if (inv == null) return 0;
        // Summed in a long so that large or infinite cells cannot overflow, and the result is
        // capped at Integer.MAX_VALUE.
        long sum = 0;
        boolean anyCell = false;
        for (int slotIdx : DSUInventoryData.CELL_SLOTS) {
            ItemStack cell = inv.getItem(slotIdx);
            if (isEmptySlot(cell)) continue;
            anyCell = true;
            DSUData data = DSUData.fromItem(cell);
            // Any infinite cell makes the whole rack unlimited at once.
            if (data != null && data.infinite) return Integer.MAX_VALUE;
            int mx = getMaxTypes(cell);
            // A cell with a non-positive maximum is logged but still added to the sum.
            if (mx <= 0) {
                try {
                    EnigmaStorage.getInstance().getLogger().log(java.util.logging.Level.WARNING,
                        "Cell with maxTypes<=0 - corrupted data");
                } catch (Throwable ignored) {}
            }
            sum += mx;
            if (sum >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        // A rack with only empty slots gives 0; cells of 7 and 9 give 16.
        if (!anyCell) return 0;
        return (int) sum;
    }

    private static int parseFractionMax(String loreLine) {
        String clean = ChatColor.stripColor(loreLine);
        // Uses the last ASCII or fullwidth colon, so a label that itself contains a colon still
        // works.
        int colonIdx = Math.max(clean.lastIndexOf(':'), clean.lastIndexOf('\uff1a'));
        if (colonIdx < 0) return 0;
        String fraction = clean.substring(colonIdx + 1).trim();
        // Any infinity sign after the colon means unlimited and gives Integer.MAX_VALUE.
        if (fraction.contains("\u221e")) return Integer.MAX_VALUE;
        String[] parts = fraction.split("/");
        // Needs exactly one slash: "Storage: 120/1024" gives 1024, while "Items: 5" or a
        // non-numeric denominator gives 0.
        if (parts.length != 2) return 0;
        try {
            return Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static ItemStack ensureCellInitialized(ItemStack containerItem) {
        if (containerItem == null) return containerItem;
        if (DSUData.isCell(containerItem)) return containerItem;
        if (!containerItem.hasItemMeta() || !containerItem.getItemMeta().hasLore()) return containerItem;

        java.util.List<String> lore = containerItem.getItemMeta().getLore();
        if (lore.size() < 2) return containerItem;

        int maxStorage = parseFractionMax(lore.get(0));
        int maxTypes = parseFractionMax(lore.get(1));
        if (maxStorage <= 0 || maxTypes <= 0) return containerItem;

        // The infinite flag is taken from the storage line only.
        boolean infinite = lore.get(0).contains("\u221e");
        return DSUData.initEmpty(containerItem, maxStorage, maxTypes, infinite);
    }


    /**
     * Turns an inventory slot into its position in CELL_SLOTS, or -1 if it is not a cell slot.
     */
    public static int slotToContainerIndex(int physicalSlot) {
        for (int i = 0; i < DSUInventoryData.CELL_SLOTS.length; i++) {
            if (DSUInventoryData.CELL_SLOTS[i] == physicalSlot) return i;
        }
        return -1;
    }


    /**
     * Every slot except 4, 13, 22, 31, 40, 53 and 8. verifyInventory lays this glass before it
     * handles CELL_SLOTS, so any cell slot in this list would lose its item.
     */
    public static final int[] DSU_GLASS_SLOTS = {
        0, 1, 2, 3, 5, 6, 7,
        9, 10, 11, 12, 14, 15, 16, 17,
        18, 19, 20, 21, 23, 24, 25, 26,
        27, 28, 29, 30, 32, 33, 34, 35,
        36, 37, 38, 39, 41, 42, 43, 44,
        45, 46, 47, 48, 49, 50, 51, 52
    };
    /**
     * The same slot 8 that verifyInventory and createIOItem use for the IO item, so the lock state
     * is read from that item.
     */
    public static final int DSU_LOCK_SLOT = 8;

    public static final String DSU_WALL_NBT_KEY = "es_dsu_wall";

    /**
     * Built lazily once; callers always get clones, so changing a returned pane never changes the
     * cached one.
     */
    private static org.bukkit.inventory.ItemStack cachedDSUWall = null;


    /**
     * Access is granted if the player has the admin permission, if SettingsManager.getLocked
     * accepts the player, or if the lock item is not locked; a null inventory is always refused.
     */
    public static boolean canAccessDSU(Player player, Inventory rackInv) {
        if (rackInv == null) return false;
        ItemStack lock = rackInv.getItem(DSU_LOCK_SLOT);
        boolean isOp = player.hasPermission("enigmastorage.adminopen");
        boolean isLocked = SettingsManager.isLocked(lock);
        boolean canOpen = SettingsManager.getLocked(lock, player);
        return canOpen || isOp || !isLocked;
    }


    /**
     * Rewrites all glass slots, fills empty cell slots with placeholders, upgrades lore-only cells
     * and replaces slot 8 unless it carries the marker 13003 that createIOItem sets.
     */
    public static void verifyInventory(org.bukkit.inventory.Inventory inv, org.bukkit.entity.Player player) {
        org.bukkit.inventory.ItemStack glass = getDSUWall();
        for (int slot : DSU_GLASS_SLOTS) {
            inv.setItem(slot, glass);
        }
        for (int slot : DSUInventoryData.CELL_SLOTS) {
            org.bukkit.inventory.ItemStack containerItem = inv.getItem(slot);
            if (isEmptySlot(containerItem)) {
                // Null and air slots, as well as existing placeholders, are (re)filled with a
                // fresh placeholder.
                inv.setItem(slot, getEmptyBlock());
            } else {
                org.bukkit.inventory.ItemStack updated = ensureCellInitialized(containerItem);
                if (updated != containerItem) inv.setItem(slot, updated);
            }
        }
        org.bukkit.inventory.ItemStack ioItem = inv.getItem(DSU_LOCK_SLOT);
        if (ioItem == null || !ioItem.hasItemMeta() || !ioItem.getItemMeta().hasCustomModelData()
                || ioItem.getItemMeta().getCustomModelData() != 13003) {
            inv.setItem(DSU_LOCK_SLOT, createIOItem(player));
        }
    }

    public static org.bukkit.inventory.ItemStack createIOItem(org.bukkit.entity.Player player) {
        org.bukkit.inventory.ItemStack settings = new org.bukkit.inventory.ItemStack(org.bukkit.Material.REDSTONE);
        org.bukkit.inventory.meta.ItemMeta settingsmeta = settings.getItemMeta();
        settingsmeta.setDisplayName(ChatColor.WHITE + ChatColor.stripColor(LanguageManager.getValue("dsuioconfig")));
        // New IO items start as input all, output none, sorting by container, owned by this
        // player, and locked.
        settingsmeta.setLore(java.util.Arrays.asList(
            ChatColor.GRAY + LanguageManager.getValue("input") + ": " + ChatColor.BLUE + LanguageManager.getValue("all"),
            ChatColor.GRAY + LanguageManager.getValue("output") + ": " + ChatColor.BLUE + LanguageManager.getValue("none"),
            ChatColor.GRAY + LanguageManager.getValue("sortingby") + ": " + ChatColor.BLUE + LanguageManager.getValue("container"),
            ChatColor.GRAY + LanguageManager.getValue("owner") + ": " + ChatColor.BLUE + player.getName(),
            ChatColor.RED + LanguageManager.getValue("locked")
        ));
        settingsmeta.setCustomModelData(13003);
        settings.setItemMeta(settingsmeta);
        NBTItem nbt = new NBTItem(settings);
        // The owner UUID is kept in NBT as well as the owner's name in the lore.
        nbt.setString(SettingsManager.NBT_OWNER, player.getUniqueId().toString());
        // The stack from nbt.getItem() is the one with the owner tag, so it is returned instead of
        // settings.
        return nbt.getItem();
    }

    public static org.bukkit.inventory.ItemStack getDSUWall() {
        if (cachedDSUWall != null) {
            return cachedDSUWall.clone();
        }
        org.bukkit.inventory.ItemStack border = new org.bukkit.inventory.ItemStack(org.bukkit.Material.BLACK_STAINED_GLASS_PANE);
        org.bukkit.inventory.meta.ItemMeta bordermeta = border.getItemMeta();
        bordermeta.setDisplayName(ChatColor.DARK_GRAY + LanguageManager.getValue("dsuwalls"));
        border.setItemMeta(bordermeta);
        NBTItem nbt = new NBTItem(border);
        nbt.setBoolean(DSU_WALL_NBT_KEY, true);
        cachedDSUWall = nbt.getItem();
        return cachedDSUWall.clone();
    }

    /**
     * The next getDSUWall builds the pane again, using the current "dsuwalls" text.
     */
    public static void invalidateDSUWallCache() {
        cachedDSUWall = null;
    }

    /**
     * Needs the NBT tag, so a pane with the right name but no tag is rejected here.
     */
    public static boolean isDSUWall(org.bukkit.inventory.ItemStack item) {
        if (item == null || item.getType() != org.bukkit.Material.BLACK_STAINED_GLASS_PANE) return false;
        if (!item.hasItemMeta()) return false;
        NBTItem nbt = new NBTItem(item);
        return nbt.hasTag(DSU_WALL_NBT_KEY);
    }

    public static boolean isDSUInventory(org.bukkit.inventory.Inventory inv) {
        if (inv == null || inv.getSize() != 54) return false;
        if (getLocationForRackInventory(inv) != null) return true;
        // Looks at a sample of wall slots only; one recognised pane is enough to treat the
        // inventory as a DSU.
        int[] checkSlots = {0, 1, 2, 3, 5, 6, 7, 16, 25, 34, 43, 52};
        for (int slot : checkSlots) {
            org.bukkit.inventory.ItemStack item = inv.getItem(slot);
            if (isDSUWall(item) || isLegacyDSUWall(item)) return true;
        }
        return false;
    }

    /**
     * Matches panes that have no tag by their display name, with colours stripped and case
     * ignored, against the current "dsuwalls" text.
     */
    private static boolean isLegacyDSUWall(org.bukkit.inventory.ItemStack item) {
        if (item == null || item.getType() != org.bukkit.Material.BLACK_STAINED_GLASS_PANE) return false;
        if (!item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return false;
        String name = org.bukkit.ChatColor.stripColor(item.getItemMeta().getDisplayName());
        return name.equalsIgnoreCase(org.bukkit.ChatColor.stripColor(LanguageManager.getValue("dsuwalls")));
    }

    /**
     * A new stack each time; isEmptySlot recognises it by STRUCTURE_VOID together with custom
     * model data 4.
     */
    public static org.bukkit.inventory.ItemStack getEmptyBlock() {
        org.bukkit.inventory.ItemStack storage = new org.bukkit.inventory.ItemStack(org.bukkit.Material.STRUCTURE_VOID);
        org.bukkit.inventory.meta.ItemMeta storagemeta = storage.getItemMeta();
        storagemeta.setCustomModelData(4);
        storagemeta.setDisplayName(ChatColor.YELLOW + LanguageManager.getValue("emptystorageblock"));
        storage.setItemMeta(storagemeta);
        return storage;
    }

    /**
     * Null, air and the placeholder all count as empty, while a STRUCTURE_VOID without model data
     * 4 counts as a real item.
     */
    public static boolean isEmptySlot(org.bukkit.inventory.ItemStack item) {
        if (item == null || item.getType() == org.bukkit.Material.AIR) return true;
        if (item.getType() != org.bukkit.Material.STRUCTURE_VOID) return false;
        return item.hasItemMeta() && item.getItemMeta().hasCustomModelData()
                && item.getItemMeta().getCustomModelData() == 4;
    }

    // No-op cache hooks.
    public static void loadDSUIntoCache(Location loc) { }
    public static DSUData getCached(Location loc) { return null; }
}
