package me.dalvavo.enigmastorage.dsu;

import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTBlock;

import org.bukkit.Instrument;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.NoteBlock;

/**
 * Helper per il blocco "DSU Rack".
 *
 * <h3>Implementazione: NOTE_BLOCK</h3>
 * La nota (strumento PIANO) segue il numero di blade (0-5).
 *
 * <h3>Identificazione come "rack"</h3>
 * The "is a rack block" (to distinguish it from a vanilla note
 * block) we use an NBT flag via NBTAPI
 * ({@code NBT_RACK_KEY="es_dsu_rack"}).
 */
public class DSURackBlock {

    /** Tag NBT che marca il blocco come Memory Cell Rack (per evitare conflitti con i Note Block vanilla). */
    public static final String NBT_RACK_KEY = "es_dsu_rack";

    /** Numero massimo di blade installabili. */
    public static final int MAX_BLADES = 5;

    // ── Creation ──────────────────────────────────────────────────────────
    /** Placing a new empty rack: set the NOTE_BLOCK and a 0-note. */
    public static void place(Block block) {
        block.setType(Material.NOTE_BLOCK, false);
        applyNote(block, 0);
        markRack(block);
    }

    // ── Update from uno stato blade count ────────────────────────────────
    /**
     * Update the note from the number of blades, clamped to 0-{@link #MAX_BLADES}.
     */
    public static void updateNote(Block block, int bladeCount) {
        if (block.getType() != Material.NOTE_BLOCK) return;
        applyNote(block, Math.max(0, Math.min(bladeCount, MAX_BLADES)));
    }

    /** Estrae il numero di blade dalla nota corrente. */
    public static int getBladeCount(Block block) {
        if (block.getType() != Material.NOTE_BLOCK) return 0;
        if (!(block.getBlockData() instanceof NoteBlock nb)) return 0;
        return nb.getNote().getId();
    }

    // ── Rack identification ────────────────────────────────────────────
    public static boolean isRack(Block block) {
        if (block == null || block.getType() != Material.NOTE_BLOCK) return false;
        try {
            NBTBlock nbt = new NBTBlock(block);
            return nbt.getData().hasTag(NBT_RACK_KEY) && nbt.getData().getBoolean(NBT_RACK_KEY);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRack(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Se il chunk e' scaricato non possiamo leggere il blocco: tratta come
        // non-rack (l'handler deve caricare il chunk prima se vuole forzare lettura).
        if (!loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) return false;
        return isRack(loc.getBlock());
    }

    // ── Internali ────────────────────────────────────────────────────────

    private static void applyNote(Block block, int note) {
        if (!(block.getBlockData() instanceof NoteBlock nb)) return;
        nb.setInstrument(Instrument.PIANO);
        nb.setNote(new Note(note));
        block.setBlockData(nb, false);
    }

    private static void markRack(Block block) {
        try {
            NBTBlock nbt = new NBTBlock(block);
            nbt.getData().setBoolean(NBT_RACK_KEY, true);
        } catch (Exception ignored) { }
    }
}
