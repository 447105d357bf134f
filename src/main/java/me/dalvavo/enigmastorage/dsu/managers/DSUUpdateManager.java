/*
 * Debounces rack inventory refreshes and builds the display items and buttons for the wireless
 * storage GUI. updateItems merges repeated calls for the same inventory key into one task that
 * runs five ticks later. That task skips the sync if the rack location was handled less than 200
 * ms ago, and otherwise calls DSUManager.syncRackNote. A timer started in the constructor prunes
 * the shared recentDSUCalls and recentSortCalls maps, and cancelPendingUpdates stops both the
 * queued tasks and that timer. The static helpers build NBT-tagged output items, page buttons and
 * control buttons for a 54-slot layout.
 */
package me.dalvavo.enigmastorage.dsu.managers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.StorageUtils;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBT;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class DSUUpdateManager {

    private final EnigmaStorage main;

    /**
     * Pairs the scheduled task for one inventory key with the material merged from calls made
     * while that task waits.
     */
    private static class PendingUpdate {
        BukkitTask task;
        Material mat;
        PendingUpdate(BukkitTask task, Material mat) {
            this.task = task;
            this.mat = mat;
        }
    }

    /**
     * Keyed by invKey, so the key is either the inventory object or its block location.
     */
    private final Map<Object, PendingUpdate> pendingUpdates = new ConcurrentHashMap<>();

    /**
     * Debounce entries whose timestamp is more than one minute old are dropped by the cleanup
     * timer.
     */
    private static final long RECENT_CALL_TTL_MS = 60_000L;

    private BukkitTask cleanupTask;

    public DSUUpdateManager(EnigmaStorage plugin) {
        this.main = plugin;
        // Periodically drop stale entries from the debounce maps
        this.cleanupTask = Bukkit.getScheduler().runTaskTimer(main, () -> {
            // The timer first runs after 1200 ticks and then every 1200 ticks, which is 60 seconds
            // at 20 ticks per second, matching the TTL.
            long now = System.currentTimeMillis();

            EnigmaStorage.recentDSUCalls.entrySet().removeIf(e -> now - e.getValue() > RECENT_CALL_TTL_MS);
            EnigmaStorage.recentSortCalls.entrySet().removeIf(e -> now - e.getValue() > RECENT_CALL_TTL_MS);
        }, 1200L, 1200L);
    }

    /**
     * Keeps at most one pending sync per inventory key, so a burst of calls within five ticks
     * produces a single syncRackNote.
     */
    public void updateItems(Inventory inv, Material mat) {
        Object key = invKey(inv);

        // An update is already scheduled for this inventory; only merge the material
        PendingUpdate existing = pendingUpdates.get(key);
        if (existing != null) {
            // A null material sticks, and a non-null material replaces only a non-null one.
            // Example: STONE then DIRT stores DIRT, a later null stores null, and a STONE after
            // that leaves it null.
            if (mat == null) existing.mat = null;
            else if (existing.mat != null) existing.mat = mat;
            return;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(main, () -> {
            // Removing the key first lets the next updateItems call schedule a fresh task.
            pendingUpdates.remove(key);
            Location loc = findLocForInv(inv);

            if (loc != null) {
                long lastCall = EnigmaStorage.recentDSUCalls.getOrDefault(loc, 0L);
                // A run within 200 ms of the last one for this location only refreshes the
                // timestamp, so runs spaced less than 200 ms apart keep being skipped.
                if (System.currentTimeMillis() - lastCall < 200) {
                    EnigmaStorage.recentDSUCalls.put(loc, System.currentTimeMillis());
                    return;
                }
                EnigmaStorage.recentDSUCalls.put(loc, System.currentTimeMillis());
            }

            // loc is null here when the inventory has neither a registered rack location nor its
            // own location.
            DSUManager.syncRackNote(loc);
        }, 5L);

        // Stored after scheduling, and the task runs no sooner than five ticks later.
        pendingUpdates.put(key, new PendingUpdate(task, mat));
    }

    /**
     * After this, updateItems still schedules tasks, but stale debounce entries are no longer
     * pruned.
     */
    public void cancelPendingUpdates() {
        for (PendingUpdate pending : pendingUpdates.values()) {
            if (pending.task != null) pending.task.cancel();
        }
        pendingUpdates.clear();

        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    /**
     * Content slots of a six-row GUI cover columns 0 to 7 of each row, 48 slots in all, leaving
     * column 8 (8, 17, 26, 35, 44, 53) for controls.
     */
    public static final int[] WIRELESS_PAGE_SLOTS = {
         0,  1,  2,  3,  4,  5,  6,  7,
         9, 10, 11, 12, 13, 14, 15, 16,
        18, 19, 20, 21, 22, 23, 24, 25,
        27, 28, 29, 30, 31, 32, 33, 34,
        36, 37, 38, 39, 40, 41, 42, 43,
        45, 46, 47, 48, 49, 50, 51, 52
    };

    public static final int  WIRELESS_ITEMS_PER_PAGE = WIRELESS_PAGE_SLOTS.length;
    public static final int  WIRELESS_SORT_SLOT      = 8;
    public static final int  WIRELESS_WORKBENCH_SLOT = 17;
    public static final int  WIRELESS_NEXT_SLOT      = 44;
    public static final int  WIRELESS_PREV_SLOT      = 53;

    public static final int[] WIRELESS_GLASS_SLOTS = {26, 35};

    public static final String NBT_DSU_OUTPUT = "es_dsu_output";

    public static void setWirelessPageButtons(Inventory inv, int page, int totalPages) {
        setPageButtonsAt(inv, page, totalPages, WIRELESS_PREV_SLOT, WIRELESS_NEXT_SLOT);
    }

    /**
     * Previous is active (model data 2, green hint) only when page > 1, and next is active (model
     * data 1) only when page < totalPages. Otherwise a button gets model data 4, the same as the
     * filler glass, and a red first or last page line. Example: page 1 of 3 gives a disabled
     * previous button and an active next button.
     */
    private static void setPageButtonsAt(Inventory inv, int page, int totalPages, int prevSlot, int nextSlot) {
        String pageLabel    = LanguageManager.getValue("pagelabel");
        String clickToTurn  = LanguageManager.getValue("clicktoturn");
        String firstPage    = LanguageManager.getValue("firstpage");
        String lastPage     = LanguageManager.getValue("lastpage");
        String prevName     = ChatColor.translateAlternateColorCodes('&', LanguageManager.getValue("previouspage"));
        String nextName     = ChatColor.translateAlternateColorCodes('&', LanguageManager.getValue("nextpage"));

        ItemStack prevBtn = new ItemStack(Material.STRUCTURE_VOID);
        ItemMeta pm = prevBtn.getItemMeta();
        pm.setDisplayName(ChatColor.YELLOW + "\u25c0 " + prevName);
        pm.setCustomModelData(page > 1 ? 2 : 4);
        pm.setLore(Arrays.asList(
            ChatColor.GRAY + pageLabel + ": " + ChatColor.WHITE + page + " / " + totalPages,
            page > 1
                ? ChatColor.GREEN + clickToTurn
                : ChatColor.RED   + firstPage));
        prevBtn.setItemMeta(pm);
        inv.setItem(prevSlot, prevBtn);

        ItemStack nextBtn = new ItemStack(Material.STRUCTURE_VOID);
        ItemMeta nm = nextBtn.getItemMeta();
        nm.setDisplayName(ChatColor.YELLOW + nextName + " \u25b6");
        nm.setCustomModelData(page < totalPages ? 1 : 4);
        nm.setLore(Arrays.asList(
            ChatColor.GRAY + pageLabel + ": " + ChatColor.WHITE + page + " / " + totalPages,
            page < totalPages
                ? ChatColor.GREEN + clickToTurn
                : ChatColor.RED   + lastPage));
        nextBtn.setItemMeta(nm);
        inv.setItem(nextSlot, nextBtn);
    }

    private static String storedLabel() {
        return ChatColor.GRAY + LanguageManager.getValue("currentstorage") + ": ";
    }

    /**
     * Counts the material across the given inventory before building the display item.
     */
    private static ItemStack createItem(Material mat, Inventory inv) {
        int total = DSUManager.getTotalMaterialAmount(inv, mat);
        return buildOutputItem(mat, total);
    }

    public static ItemStack createItemPublic(Material mat, Inventory inv) {
        return createItem(mat, inv);
    }

    public static ItemStack createItemFromData(Material mat, DSUInventoryData data) {
        return buildOutputItem(mat, data.totalAmount(mat));
    }

    /**
     * Uses the rack inventory registered at loc when there is one, and otherwise counts by
     * location.
     */
    public static ItemStack createItemPublic(Material mat, Location loc) {
        Inventory inv = DSUManager.getRackInventory(loc);
        int total = inv != null
            ? DSUManager.getTotalMaterialAmount(inv, mat)
            : DSUManager.getTotalMaterialAmount(loc, mat);
        return buildOutputItem(mat, total);
    }

    private static ItemStack buildOutputItem(Material mat, int total) {
        ItemStack item = new ItemStack(mat);
        // Clamps the visible stack size to 1..64, so a total of 0 still shows one item and 500
        // shows 64, while the lore carries the full total.
        item.setAmount(Math.max(1, Math.min(total, 64)));

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.WHITE + StorageUtils.matToString(mat));
            meta.setLore(Arrays.asList(
                    storedLabel() + ChatColor.GREEN + formatAmount(total)));
            item.setItemMeta(meta);
        }

        // This marker tag is what isDSUOutputItem checks, so display copies can be told apart from
        // ordinary items.
        NBT.modify(item, nbt -> {
            nbt.setBoolean(NBT_DSU_OUTPUT, true);
        });
        return item;
    }

    public static boolean isDSUOutputItem(ItemStack item) {
        if (item == null) return false;
        // Boolean.TRUE.equals yields false rather than failing if NBT.get returns null.
        return Boolean.TRUE.equals(NBT.get(item, nbt -> nbt.hasTag(NBT_DSU_OUTPUT)));
    }

    /**
     * Integer.MAX_VALUE is shown as infinity. Otherwise 1500 becomes "1.5K (1,500)", 2345678
     * becomes "2.3M (2,345,678)", and 999 stays "999".
     */
    private static String formatAmount(int amount) {
        if (amount == Integer.MAX_VALUE)
            return "\u221e";
        if (amount >= 1_000_000)
            return String.format("%.1fM (%,d)", (double) amount / 1_000_000, amount);
        if (amount >= 1_000)
            return String.format("%.1fK (%,d)", (double) amount / 1_000, amount);
        return String.format("%,d", amount);
    }

    /**
     * A registered rack inventory keys by the object itself. Any other inventory keys by its
     * location, so inventories reporting the same location share one pending update, or by the
     * object when it has no location.
     */
    private static Object invKey(Inventory inv) {
        if (DSUManager.getLocationForRackInventory(inv) != null) return inv;
        Location loc = inv.getLocation();
        return loc != null ? loc : inv;
    }

    /**
     * Tries the reverse rack lookup first, then the inventory's own location, which may be null.
     */
    public static Location findLocForInv(Inventory inv) {
        Location reverse = DSUManager.getLocationForRackInventory(inv);
        if (reverse != null) return reverse;

        return inv.getLocation();
    }

    public static ItemStack createWirelessSortButton(String sortMethod) {
        ItemStack btn = new ItemStack(Material.STRUCTURE_VOID);
        ItemMeta meta = btn.getItemMeta();
        meta.setCustomModelData(3);

        String sortLabel = WirelessManager.sortLabel(sortMethod);
        meta.setDisplayName(ChatColor.YELLOW + LanguageManager.getValue("sortingby") + ": "
                + ChatColor.AQUA + sortLabel);
        meta.setLore(Arrays.asList(
                ChatColor.GRAY + LanguageManager.getValue("container") + " / "
                        + LanguageManager.getValue("alpha") + " / "
                        + LanguageManager.getValue("amount") + " / ID",
                ChatColor.GRAY + LanguageManager.getValue("changesorting")));
        btn.setItemMeta(meta);
        return btn;
    }

    /**
     * Built lazily once, and the same instance is placed in every GUI.
     */
    private static ItemStack cachedWirelessGlass = null;

    private static ItemStack getWirelessGlass() {
        if (cachedWirelessGlass == null) {
            ItemStack glass = new ItemStack(Material.STRUCTURE_VOID);
            ItemMeta gm = glass.getItemMeta();
            gm.setCustomModelData(4);
            gm.setDisplayName(" ");
            glass.setItemMeta(gm);
            cachedWirelessGlass = glass;
        }
        return cachedWirelessGlass;
    }

    public static ItemStack createWirelessWorkbenchButton() {
        ItemStack btn = new ItemStack(Material.STRUCTURE_VOID);
        ItemMeta meta = btn.getItemMeta();
        meta.setCustomModelData(5);
        meta.setDisplayName(ChatColor.YELLOW + LanguageManager.getValue("openworkbench"));
        btn.setItemMeta(meta);
        return btn;
    }

    /**
     * Fills the sort, workbench and filler slots; the page buttons at 44 and 53 are set separately
     * by setWirelessPageButtons.
     */
    public static void placeWirelessControls(Inventory gui, String sortMethod) {
        gui.setItem(WIRELESS_SORT_SLOT, createWirelessSortButton(sortMethod));
        gui.setItem(WIRELESS_WORKBENCH_SLOT, createWirelessWorkbenchButton());
        ItemStack glass = getWirelessGlass();
        for (int slot : WIRELESS_GLASS_SLOTS) gui.setItem(slot, glass);
    }
}
