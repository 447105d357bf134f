package me.dalvavo.enigmastorage.dsu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBT;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTCompound;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTItem;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Snapshot in-memory of a Memory Cell: Store
 * tutti i dati DSU (contenuti, maxStorage, maxTypes, infinita, UUID) nel
 * proprio NBT.
 *
 * <h3>Schema NBT (prefisso {@code es_})</h3>
 * <pre>
 *   es_cell           : true              (flag — if it's not there we don't recognize it as a cell)
 *   es_max_storage    : int                (0 + !es_infinite = the cell accepts nothing)
 *   es_max_types      : int
 *   es_infinite       : boolean
 *   es_cell_uuid      : String             (UUID nel confronto duplicati)
 *   es_items          : compound
 *     MATERIAL_NAME   : amount            (int), for example "DIAMOND" : 64
 * </pre>
 */
public class DSUData {

    // ── NBT tag keys ─────────────────────────────────────────────────────
    public static final String NBT_CELL_FLAG = "es_cell";
    public static final String NBT_MAX_STORAGE = "es_max_storage";
    public static final String NBT_MAX_TYPES = "es_max_types";
    public static final String NBT_INFINITE = "es_infinite";
    public static final String NBT_ITEMS = "es_items";
    public static final String NBT_CELL_UUID = "es_cell_uuid";

    // ── Snapshot fields ──────────────────────────────────────────────────
    public final Map<Material, Integer> amounts = new LinkedHashMap<>();
    public int maxStorage;
    public int maxTypes;
    public boolean infinite;
    public String uuid; // UUID della cell (portato in "es_cell_uuid")

    public DSUData() {
        this.maxStorage = 0;
        this.maxTypes = 0;
    }

    public DSUData(int maxStorage, int maxTypes, boolean infinite) {
        this.maxStorage = maxStorage;
        this.maxTypes = maxTypes;
        this.infinite = infinite;
    }

    // ── Utility ──────────────────────────────────────────────────────────
    public int currentStorage() {
        long sum = 0;
        for (int v : amounts.values()) {
            sum += v;
            if (sum >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return sum < 0 ? 0 : (int) sum;
    }

    public int currentTypes() { return amounts.size(); }

    /** Distanza fra usato e maxStorage. {@link Integer#MAX_VALUE} se infinita. */
    public int freeStorage() {
        if (infinite) return Integer.MAX_VALUE;
        long free = (long) maxStorage - currentStorage();
        if (free < 0) return 0;
        if (free > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) free;
    }

    public int freeTypes() { return maxTypes - currentTypes(); }

    // ── Mutation ────────────────────────────────────────────────────────

    public int add(Material mat, int amount) {
        if (amount <= 0) return 0;
        if (maxStorage == 0 && !infinite) {
            return amount; // no space: reject all
        }
        boolean hasType = amounts.containsKey(mat);
        if (!hasType && freeTypes() <= 0) return amount;
        int canAdd = infinite ? amount : Math.min(amount, freeStorage());
        if (canAdd <= 0) return amount;
        amounts.merge(mat, canAdd, (a, b) -> (int) Math.min((long) a + b, Integer.MAX_VALUE));
        return amount - canAdd;
    }

    public int take(Material mat, int amount) {
        if (amount <= 0) return 0;
        Integer stored = amounts.get(mat);
        if (stored == null || stored <= 0) return 0;
        if (infinite) {
            // In the infinite cell any stored type yields the full requested amount;
            // the stored value stays as is.
            return amount;
        }
        int taken = Math.min(stored, amount);
        int remaining = stored - taken;
        if (remaining <= 0) amounts.remove(mat);
        else amounts.put(mat, remaining);
        return taken;
    }

    public int getAmount(Material mat) {
        if (infinite && amounts.containsKey(mat)) return Integer.MAX_VALUE;
        return amounts.getOrDefault(mat, 0);
    }

    // ── NBT (de)serializzazione ──────────────────────────────────────────
    public static boolean isCell(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        return Boolean.TRUE.equals(NBT.get(item, nbt -> nbt.hasTag(NBT_CELL_FLAG)));
    }

    /** Legge, da NBT, solo l'UUID di una cell — piu' leggero di fromItem(). */
    public static String getCellUuid(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return null;
        return NBT.get(item, nbt -> {
            if (!nbt.hasTag(NBT_CELL_FLAG)) return null;
            return nbt.hasTag(NBT_CELL_UUID) ? nbt.getString(NBT_CELL_UUID) : null;
        });
    }

    /**
     * Deserializza dati DSU dall'<b>ItemStack</b>. Ritorna null se non e'
     * una cella valida (assenza del flag).
     */
    public static DSUData fromItem(ItemStack item) {
        if (item == null) return null;
        NBTItem nbt = new NBTItem(item);
        if (!nbt.hasTag(NBT_CELL_FLAG)) return null;

        DSUData data = new DSUData();
        data.maxStorage = nbt.hasTag(NBT_MAX_STORAGE) ? nbt.getInteger(NBT_MAX_STORAGE) : 0;
        data.maxTypes = nbt.hasTag(NBT_MAX_TYPES) ? nbt.getInteger(NBT_MAX_TYPES) : 0;
        data.infinite = nbt.hasTag(NBT_INFINITE) && nbt.getBoolean(NBT_INFINITE);
        data.uuid = nbt.hasTag(NBT_CELL_UUID) ? nbt.getString(NBT_CELL_UUID) : null;

        if (nbt.hasTag(NBT_ITEMS)) {
            NBTCompound items = nbt.getCompound(NBT_ITEMS);
            for (String key : items.getKeys()) {
                Material mat = Material.matchMaterial(key);
                if (mat == null) {
                    try {
                        EnigmaStorage.getInstance().getLogger().log(Level.WARNING,
                                "Unknown material in DSU cell: '" + key + "' - skipping");
                    } catch (Throwable ignored) {}
                    continue;
                }
                int amt = items.getInteger(key);
                if (amt > 0) data.amounts.put(mat, amt);
            }
        }

        // If the cap is 0 AND it's not marked infinite the cell accepts nothing:
        // if it still contains items we have corrupt data.
        if (!data.infinite && data.maxStorage <= 0 && !data.amounts.isEmpty()) {
            try {
                EnigmaStorage.getInstance().getLogger().log(Level.WARNING,
                        "DSU cell with maxStorage<=0 contains items - data may be corrupted");
            } catch (Throwable ignored) {}
        }
        return data;
    }

    /**
     * Scrive i dati DSU dentro a un ItemStack e ne aggiorna la lore.
     * Ritorna l'item aggiornato.
     */
    public ItemStack writeToItem(ItemStack item) {
        if (item == null) return null;
        NBTItem nbt = new NBTItem(item);
        nbt.setBoolean(NBT_CELL_FLAG, true);
        nbt.setInteger(NBT_MAX_STORAGE, maxStorage);
        nbt.setInteger(NBT_MAX_TYPES, maxTypes);
        nbt.setBoolean(NBT_INFINITE, infinite);
        
        if (uuid == null) {
            // If the in-memory UUID is null, try to read it from NBT first
            if (nbt.hasTag(NBT_CELL_UUID)) {
                uuid = nbt.getString(NBT_CELL_UUID);
            } else {
                uuid = UUID.randomUUID().toString();
            }
        }
        nbt.setString(NBT_CELL_UUID, uuid);

        // Recreate the items compound: clear and re-populate.
        if (nbt.hasTag(NBT_ITEMS)) nbt.removeKey(NBT_ITEMS);
        NBTCompound items = nbt.addCompound(NBT_ITEMS);
        for (Map.Entry<Material, Integer> e : amounts.entrySet()) {
            items.setInteger(e.getKey().name(), e.getValue());
        }

        ItemStack updated = nbt.getItem();
        refreshLore(updated);
        return updated;
    }

    /**
     * Update the lore from the data on the item (for the preview in the DSU and
     * for the items che escono dalla cella).
     */
    public void refreshLore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        List<String> lore = new ArrayList<>();
        String maxStorageText = infinite ? "∞" : String.valueOf(maxStorage);
        String maxTypesText = infinite ? "∞" : String.valueOf(maxTypes);
        lore.add(ChatColor.GREEN + LanguageManager.getValue("currentstorage") + ": " + currentStorage() + "/" + maxStorageText);
        lore.add(ChatColor.GREEN + LanguageManager.getValue("currenttypes") + ": " + currentTypes() + "/" + maxTypesText);
        if (amounts.isEmpty()) {
            lore.add(ChatColor.GRAY + " - " + LanguageManager.getValue("empty"));
        } else {
            for (Map.Entry<Material, Integer> e : amounts.entrySet()) {
                lore.add(ChatColor.GRAY + " - " + StorageUtils.matToString(e.getKey()) + ": " + ChatColor.WHITE + e.getValue());
            }
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /** Builds an empty cell initialized with the given settings. */
    public static ItemStack initEmpty(ItemStack cellItem, int maxStorage, int maxTypes, boolean infinite) {
        DSUData data = new DSUData(maxStorage, maxTypes, infinite);
        return data.writeToItem(cellItem);
    }
}
