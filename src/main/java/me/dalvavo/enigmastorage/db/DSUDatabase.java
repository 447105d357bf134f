package me.dalvavo.enigmastorage.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.Material;

/**
 * The legacy SQLite database (data folder/database.db), read by {@link DSUMigrator}.
 *
 * <p>Legacy tables (only read):
 * <pre>
 * dsu_slots(id INTEGER PRIMARY KEY, world TEXT, x INTEGER, y INTEGER, z INTEGER, slot_index INTEGER,
 *           max_storage INTEGER, max_types INTEGER, infinite INTEGER)
 * dsu_items(slot_id INTEGER REFERENCES dsu_slots(id), material TEXT, amount INTEGER)
 * </pre>
 * The done flag and the count of migrated slots live in the single row of nbt_migration.
 */
public class DSUDatabase {

    public static final String FILE_NAME = "database.db";

    /** One memory cell of a legacy DSU: slotIndex is the index into DSUInventoryData.CELL_SLOTS. */
    public static class LegacySlot {
        public String world;
        public int x, y, z;
        public int slotIndex;
        public int maxStorage;
        public int maxTypes;
        public boolean infinite;
        public Map<Material, Integer> amounts = new EnumMap<>(Material.class);
    }

    private final EnigmaStorage plugin;
    private Connection conn;

    public DSUDatabase(EnigmaStorage plugin) {
        this.plugin = plugin;
    }

    /** Opens the database when its file exists in the folder; false (and nothing opened) otherwise. */
    public synchronized boolean openIfExists(File dataFolder) {
        File file = new File(dataFolder, FILE_NAME);
        if (!file.isFile()) return false;
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS nbt_migration (id INTEGER PRIMARY KEY CHECK (id = 1),"
                        + " done INTEGER NOT NULL, migrated_slots INTEGER NOT NULL)");
            }
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not open the legacy database " + file.getPath(), e);
            close();
            return false;
        }
    }

    public synchronized void close() {
        if (conn == null) return;
        try { conn.close(); } catch (SQLException ignored) { }
        conn = null;
    }

    public synchronized boolean isNbtMigrationDone() {
        if (conn == null) return false;
        try (PreparedStatement ps = conn.prepareStatement("SELECT done FROM nbt_migration WHERE id = 1");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getInt(1) != 0;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read the migration done flag", e);
            return false;
        }
    }

    public synchronized void markNbtMigrationDone(int migratedSlots) {
        writeFlag(true, migratedSlots);
    }

    public synchronized void resetNbtMigration() {
        writeFlag(false, 0);
    }

    private void writeFlag(boolean done, int migratedSlots) {
        if (conn == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO nbt_migration (id, done, migrated_slots) VALUES (1, ?, ?)")) {
            ps.setInt(1, done ? 1 : 0);
            ps.setInt(2, migratedSlots);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not write the migration done flag", e);
        }
    }

    /** All legacy cells with their amounts; unknown material names are logged and left out. */
    public synchronized List<LegacySlot> readAllLegacySlots() throws SQLException {
        if (conn == null) return new ArrayList<>();
        Map<Integer, LegacySlot> byId = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, world, x, y, z, slot_index, max_storage,"
                + " max_types, infinite FROM dsu_slots ORDER BY world, x, y, z, slot_index");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                LegacySlot s = new LegacySlot();
                s.world = rs.getString(2);
                s.x = rs.getInt(3);
                s.y = rs.getInt(4);
                s.z = rs.getInt(5);
                s.slotIndex = rs.getInt(6);
                s.maxStorage = rs.getInt(7);
                s.maxTypes = rs.getInt(8);
                s.infinite = rs.getInt(9) != 0;
                byId.put(rs.getInt(1), s);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT slot_id, material, amount FROM dsu_items");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                LegacySlot s = byId.get(rs.getInt(1));
                Material mat = rs.getString(2) == null ? null : Material.matchMaterial(rs.getString(2));
                if (s == null || mat == null) {
                    plugin.getLogger().warning("Legacy item row skipped: slot " + rs.getInt(1) + " " + rs.getString(2));
                    continue;
                }
                s.amounts.merge(mat, rs.getInt(3), Integer::sum);
            }
        }
        return new ArrayList<>(byId.values());
    }
}
