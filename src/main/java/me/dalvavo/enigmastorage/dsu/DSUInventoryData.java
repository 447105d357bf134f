package me.dalvavo.enigmastorage.dsu;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Snapshot of the 5 memory cells of a DSU inventory, read from their NBT.
 *
 * <p>Aggregate add/take/query across the cells; {@link #writeBack()} writes
 * the changes back into the inventory items.
 */
public class DSUInventoryData {

    /** Indici degli slot "cell" nell'inventario DSU. */
    public static final int[] CELL_SLOTS = {4, 13, 22, 31, 40};

    private final Inventory inv;
    private final DSUData[] slots = new DSUData[CELL_SLOTS.length];

    private DSUInventoryData(Inventory inv) {
        this.inv = inv;
        for (int i = 0; i < CELL_SLOTS.length; i++) {
            ItemStack item = inv.getItem(CELL_SLOTS[i]);
            slots[i] = DSUData.fromItem(item);
        }
    }

    /** Fotografa lo stato corrente di un inventario DSU, leggendo da NBT le 5 cells. */
    public static DSUInventoryData read(Inventory inv) {
        return new DSUInventoryData(inv);
    }

    public DSUData getSlot(int index) { return slots[index]; }

    // ── Query aggregate ──────────────────────────────────────────────────

    public int add(Material mat, int amount) {
        for (DSUData slot : slots) {
            if (slot == null) continue;
            amount = slot.add(mat, amount);
            if (amount <= 0) return 0;
        }
        return amount;
    }

    public int take(Material mat, int amount) {
        int taken = 0;
        for (int i = slots.length - 1; i >= 0; i--) {
            DSUData slot = slots[i];
            if (slot == null) continue;
            int t = slot.take(mat, amount - taken);
            taken += t;
            if (taken >= amount) return taken;
        }
        return taken;
    }

    public int totalAmount(Material mat) {
        long sum = 0;
        for (DSUData slot : slots) {
            if (slot == null) continue;
            int a = slot.getAmount(mat);
            if (a == Integer.MAX_VALUE) return Integer.MAX_VALUE;
            sum += a;
            if (sum >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) sum;
    }

    public Set<Material> allTypes() {
        Set<Material> set = new LinkedHashSet<>();
        for (DSUData slot : slots) if (slot != null) set.addAll(slot.amounts.keySet());
        return set;
    }

    public boolean containsType(Material mat) {
        for (DSUData slot : slots) if (slot != null && slot.amounts.containsKey(mat)) return true;
        return false;
    }

    /**
     * Riscrive lo stato delle 5 cells dentro ai rispettivi ItemStack dell'inventario.
     * Va chiamato dopo add/take per propagare le modifiche.
     *
     * <p>Sicurezza: se la cella all'indice e' stata scambiata dopo la lettura,
     * l'UUID corrente dell'item diverge da quello del snapshot
     * → skip write-back per quel slot, lasciando la cella swapped intatta. Senza
     * questo check lo snapshot vecchio sovrascriverebbe una cella nuova.
     */
    public void writeBack() {
        for (int i = 0; i < CELL_SLOTS.length; i++) {
            if (slots[i] == null) continue;
            ItemStack current = inv.getItem(CELL_SLOTS[i]);
            // Se lo slot non contiene piu' una cella, non scrivere nulla.
            if (current == null || !DSUData.isCell(current)) continue;
            String currentUuid = DSUData.getCellUuid(current);
            String snapshotUuid = slots[i].uuid;
            // If both have a UUID AND they differ, the cell was swapped:
            // skip to avoid overwriting the new cell with the old snapshot.
            if (currentUuid != null && snapshotUuid != null && !currentUuid.equals(snapshotUuid)) {
                continue;
            }
            ItemStack updated = slots[i].writeToItem(current);
            inv.setItem(CELL_SLOTS[i], updated);
        }
    }
}
