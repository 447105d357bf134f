package me.dalvavo.enigmastorage.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSUData;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * One-shot migration: legacy SQLite DSU rows → NBT of the Memory Cell items.
 *
 * <p>The legacy rows are only read; once the migration has run, the done-flag
 * in the database keeps it from running again.
 *
 * <p>DSUs in worlds that are not loaded, or whose block is no longer a
 * container, are skipped and counted; the done-flag is set anyway at the end.
 */
public class DSUMigrator {

    /**
     * Chunks processed per server tick on the main thread. Bounds the
     * per-tick cost of a migration with many cells, so the server keeps
     * ticking instead of freezing.
     */
    private static final int CHUNKS_PER_TICK = 8;

    private final EnigmaStorage plugin;
    private final DSUDatabase database;

    public DSUMigrator(EnigmaStorage plugin, DSUDatabase database) {
        this.plugin = plugin;
        this.database = database;
    }

    /**
     * Runs the migration. The SQLite read happens async; the inventory writes
     * are then applied on the main thread, split across ticks.
     */
    public void runMigration() {
        runMigration(null);
    }

    /**
     * Same as {@link #runMigration()} but invokes {@code onDone} (main thread)
     * once the migration is complete, skipped or failed.
     */
    public void runMigration(Runnable onDone) {
        if (database.isNbtMigrationDone()) {
            plugin.getLogger().log(Level.INFO, "DSU-to-NBT migration already done, skipping.");
            if (onDone != null) plugin.getServer().getScheduler().runTask(plugin, onDone);
            return;
        }

        plugin.getLogger().log(Level.INFO, "Starting DSU data migration from SQLite into memory-cell NBT (async)...");

        // Read the DB off the main thread
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DSUDatabase.LegacySlot> slots;
            try {
                slots = database.readAllLegacySlots();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Error reading the legacy DB in async", ex);
                if (onDone != null) plugin.getServer().getScheduler().runTask(plugin, onDone);
                return;
            }

            // Apply back on the main thread (loading chunks and writing inventories = sync only)
            plugin.getServer().getScheduler().runTask(plugin, () -> applyOnMain(slots, onDone));
        });
    }

    /**
     * Groups the legacy slots by location and schedules the block-state
     * rewrite, doling it out CHUNKS_PER_TICK chunks per tick. Only the first
     * item in each group drives the container lookup; the stats and the
     * final done-flag are written once the last batch completes.
     */
    private void applyOnMain(List<DSUDatabase.LegacySlot> slots, Runnable onDone) {
        if (slots.isEmpty()) {
            plugin.getLogger().log(Level.INFO, "No DSU data in the legacy DB - migration not needed.");
            database.markNbtMigrationDone(0);
            if (onDone != null) onDone.run();
            return;
        }

        // Group slots by (world, x, y, z)
        Map<String, List<DSUDatabase.LegacySlot>> byLoc = new LinkedHashMap<>();
        for (DSUDatabase.LegacySlot s : slots) {
            String key = s.world + ":" + s.x + ":" + s.y + ":" + s.z;
            byLoc.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }
        List<Map.Entry<String, List<DSUDatabase.LegacySlot>>> snapshot =
                new ArrayList<>(byLoc.entrySet());

        // Shared, mutable state across the per-tick batches.
        final int[] stats = {0, 0, 0}; // [applied, failed, nextIndex]
        final Set<World> touchedWorlds = new HashSet<>();

        processBatch(snapshot, stats, touchedWorlds, onDone);
    }

    /** Processes up to CHUNKS_PER_TICK chunks, then reschedules itself next tick. */
    private void processBatch(List<Map.Entry<String, List<DSUDatabase.LegacySlot>>> snapshot,
                              int[] stats, Set<World> touchedWorlds, Runnable onDone) {
        int processed = 0;
        while (stats[2] < snapshot.size() && processed < CHUNKS_PER_TICK) {
            Map.Entry<String, List<DSUDatabase.LegacySlot>> e = snapshot.get(stats[2]++);
            DSUDatabase.LegacySlot first = e.getValue().get(0);
            World world = plugin.getServer().getWorld(first.world);
            if (world == null) {
                plugin.getLogger().log(Level.WARNING,
                        "World '" + first.world + "' is not loaded - DSU at " + first.x + "," + first.y + "," + first.z + " not migrated");
                stats[1]++;
                processed++;
                continue;
            }
            Location loc = new Location(world, first.x, first.y, first.z);
            Chunk chunk = loc.getChunk();
            boolean wasLoaded = chunk.isLoaded();
            if (!wasLoaded) chunk.load();

            BlockState state = loc.getBlock().getState();
            if (!(state instanceof Container chest)) {
                plugin.getLogger().log(Level.WARNING,
                        "No container at " + first.world + " " + first.x + "," + first.y + "," + first.z + " - skipping");
                if (!wasLoaded) chunk.unload();
                stats[1]++;
                processed++;
                continue;
            }

            Inventory inv = chest.getInventory();
            int applied = applyLegacyToInventory(inv, e.getValue());
            if (applied > 0) {
                stats[0] += applied;
                touchedWorlds.add(world);
            }

            if (!wasLoaded) {
                boolean unloaded = chunk.unload();
                if (!unloaded) {
                    plugin.getLogger().log(Level.FINE, "chunk.unload() returned false - leaving it loaded");
                }
            }
            processed++;
        }

        if (stats[2] < snapshot.size()) {
            // More chunks left: continue in the next tick to keep ticking smoothly.
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    processBatch(snapshot, stats, touchedWorlds, onDone));
            return;
        }

        // All chunks processed. The chunks that were already loaded never went
        // through chunk.unload()'s save, so the block-state edits live only in
        // the in-memory chunk until the next autosave. Force one save per
        // touched world before markNbtMigrationDone makes a re-run impossible,
        // so the migrated data survives a crash.
        for (World w : touchedWorlds) {
            try { w.save(); }
            catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING,
                        "Failed to force-save world " + w.getName() + " before the migration done-flag", t);
            }
        }

        database.markNbtMigrationDone(stats[0]);
        plugin.getLogger().log(Level.INFO,
                "NBT migration finished. Migrated slots: " + stats[0] + ", skipped DSUs: " + stats[1]);
        if (onDone != null) onDone.run();
    }

    /**
     * Applies the legacy slots to the Memory Cell items in the inventory.
     * Returns the number of slots successfully migrated.
     */
    private int applyLegacyToInventory(Inventory inv, List<DSUDatabase.LegacySlot> legacySlots) {
        int applied = 0;
        int[] cellSlots = DSUInventoryData.CELL_SLOTS;

        for (DSUDatabase.LegacySlot legacy : legacySlots) {
            if (legacy.slotIndex < 0 || legacy.slotIndex >= cellSlots.length) continue;
            int physicalSlot = cellSlots[legacy.slotIndex];

            ItemStack cellItem = inv.getItem(physicalSlot);
            if (cellItem == null || DSUData.isCell(cellItem)) continue; // NBT already there, skip
            ItemStack initialized = DSUManager.ensureCellInitialized(cellItem.clone());

            DSUData data = DSUData.fromItem(initialized);
            if (data == null) {
                // Not turned into a cell: build one from the legacy limits, if they are usable.
                if (legacy.infinite || (legacy.maxStorage > 0 && legacy.maxTypes > 0)) {
                    int initMaxStorage = legacy.infinite ? 0 : legacy.maxStorage;
                    int initMaxTypes = legacy.infinite ? 0 : legacy.maxTypes;
                    initialized = DSUData.initEmpty(cellItem.clone(), initMaxStorage, initMaxTypes, legacy.infinite);
                    data = DSUData.fromItem(initialized);
                    if (data == null) continue;
                } else {
                    continue;
                }
            }

            // Override DSU contents with legacy data
            data.amounts.clear();
            data.amounts.putAll(legacy.amounts);

            if (legacy.infinite) {
                data.infinite = true;
            } else {
                // Take the legacy maxStorage/maxTypes only where they are set.
                if (legacy.maxStorage > 0) data.maxStorage = legacy.maxStorage;
                if (legacy.maxTypes > 0) data.maxTypes = legacy.maxTypes;
            }

            ItemStack updated = data.writeToItem(initialized);
            inv.setItem(physicalSlot, updated);
            applied++;
        }
        return applied;
    }
}
