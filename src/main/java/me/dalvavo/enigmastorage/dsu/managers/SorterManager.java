package me.dalvavo.enigmastorage.dsu.managers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.StorageUtils;
import me.dalvavo.enigmastorage.utils.ItemList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Moves the plain items lying in a sorter chest into DSUs. The DSUs are named by the linked link
 * modules lying in the sorter: a module linked to a rack sends there, a module linked to another
 * sorter passes the items on to that sorter's DSUs (after this sorter's own). An item goes first
 * to a DSU that already holds its material, then to any with room; a DSU whose IO input is none
 * (or another material) does not take it. What fits nowhere, and every item with meta (link
 * modules too), stays.
 */
public class SorterManager {

    private final EnigmaStorage main;

    public SorterManager(EnigmaStorage plugin) {
        this.main = plugin;
    }

    /**
     * Returns false when the sorter names no DSU or a plain item fit nowhere, so that
     * SorterUpdateManager backs off.
     */
    public static boolean sortItems(Inventory inv) {
        Location sorterLoc = inv.getLocation();
        if (sorterLoc == null) return false;
        Set<Location> dsus = new LinkedHashSet<>();
        collectDSUs(inv, dsus, new LinkedHashSet<>());
        if (dsus.isEmpty()) return false;

        // material -> DSUs that took it; an entry is dropped once that DSU stops holding it
        Map<Material, Set<Location>> cache = EnigmaStorage.sorterLocationCache
                .computeIfAbsent(sorterLoc, k -> new ConcurrentHashMap<>());
        boolean allPlaced = true;
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType() == Material.AIR || !StorageUtils.hasNoMeta(item)) continue;
            Material mat = item.getType();
            ItemStack rest = item.clone();
            Set<Location> cached = cache.computeIfAbsent(mat, k -> ConcurrentHashMap.newKeySet());
            cached.removeIf(loc -> !dsus.contains(loc) || !DSUManager.dsuContainsType(dsuAt(loc), mat));

            // The cached choice first, then DSUs holding the type, then any with room.
            List<Location> order = new ArrayList<>(cached);
            for (Location loc : dsus) if (DSUManager.dsuContainsType(dsuAt(loc), mat) && !order.contains(loc)) order.add(loc);
            for (Location loc : dsus) if (!order.contains(loc)) order.add(loc);
            for (Location loc : order) {
                Inventory dsu = dsuAt(loc);
                if (dsu == null || !SettingsManager.canInput(dsu.getItem(DSUManager.DSU_LOCK_SLOT), mat)) continue;
                if (DSUManager.addToDSUSilent(rest, dsu)) cached.add(loc);
                if (rest.getAmount() <= 0) break;
            }
            if (cached.isEmpty()) cache.remove(mat);
            if (rest.getAmount() != item.getAmount()) inv.setItem(slot, rest.getAmount() > 0 ? rest : null);
            if (rest.getAmount() > 0) allPlaced = false;
        }
        if (cache.isEmpty()) EnigmaStorage.sorterLocationCache.remove(sorterLoc);
        return allPlaced;
    }

    /**
     * The DSU locations the link modules in this sorter name, then those of the sorters it links,
     * following linked sorters once each.
     */
    private static void collectDSUs(Inventory sorter, Set<Location> dsus, Set<Location> visited) {
        if (!visited.add(sorter.getLocation())) return;
        ItemStack module = ItemList.createLinkModule();
        List<Inventory> linkedSorters = new ArrayList<>();
        for (ItemStack item : sorter.getContents()) {
            if (item == null || !ItemList.compareItem(item, module)) continue;
            Location link = WirelessManager.readLinkFromNBT(item);
            if (link == null) continue;
            if (dsuAt(link) != null) {
                dsus.add(link);
            } else if (link.getBlock().getState() instanceof Chest chest && isSorter(chest.getInventory())) {
                linkedSorters.add(chest.getInventory());
            }
        }
        for (Inventory linked : linkedSorters) collectDSUs(linked, dsus, visited);
    }

    /** The rack's inventory at this block, or a legacy DSU chest's. */
    private static Inventory dsuAt(Location loc) {
        Inventory rack = DSUManager.getRackInventory(loc);
        if (rack != null) return rack;
        BlockState state = loc.getBlock().getState();
        if (state instanceof Container container && DSUManager.isDSUInventory(container.getInventory())) {
            return container.getInventory();
        }
        return null;
    }

    /** A chest, or either half of a double chest, named by the sorter wrench. */
    public static boolean isSorter(Inventory inv) {
        if (inv == null) return false;
        InventoryHolder holder = inv.getHolder();
        if (holder instanceof DoubleChest dc) {
            return isSorterChest(dc.getLeftSide()) || isSorterChest(dc.getRightSide());
        }
        return isSorterChest(holder);
    }

    private static boolean isSorterChest(InventoryHolder holder) {
        return holder instanceof Chest chest && EnigmaStorage.sortername.equals(chest.getCustomName());
    }
}
