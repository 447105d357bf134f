/*
 * Builds a legacy SQLite database over JDBC before the server starts, sets up double chests the
 * way older versions left them, and checks how those rows become cell data. On start the plugin
 * moves each row's items into the cell in the matching chest slot and sets a done flag in the
 * database, so a reload does not move them again. Rows whose world is missing are kept, and /es
 * migrate moves them once the world exists. The second test calls DSUDatabase directly to check
 * how rows are read and how the done flag is stored. Each test calls start() itself, after writing
 * any files the plugin should find at load.
 */
package me.dalvavo.enigmastorage.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import host.Host;
import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSUData;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The legacy SQLite database, its migration into the cells of legacy DSU chests, and /es migrate. */
class LegacyMigrationTest {
	@TempDir Path dir;
	Host h;

	/**
	 * h is still null when a test fails before start(), so it is only stopped when set.
	 */
	@AfterEach void stop() { if (h != null) h.stop(); }

	private File db() { return dir.resolve("plugins/EnigmaStorage/database.db").toFile(); }

	private void start() throws Exception {
		Files.createDirectories(dir.resolve("plugins/EnigmaStorage"));
		// The config is written before the host starts, so the plugin reads it when it loads and
		// the update checker stays off.
		Files.writeString(dir.resolve("plugins/EnigmaStorage/config.yml"), "update-checker:\n  enabled: false\n");
		h = Host.startInProcess(dir);
	}

	/** Writes a legacy database.db: cells {id, world, x, y, z, slot, maxStorage, maxTypes, infinite}, items {id, material, amount}. */
	private void legacyDb(Object[][] cells, Object[][] items) throws Exception {
		Files.createDirectories(db().toPath().getParent());
		// The SQLite driver makes the file on first connect; the tables then follow the legacy
		// layout.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db())) {
			c.createStatement().executeUpdate("CREATE TABLE dsu_slots (id INTEGER PRIMARY KEY, world TEXT, x INTEGER, y INTEGER,"
					+ " z INTEGER, slot_index INTEGER, max_storage INTEGER, max_types INTEGER, infinite INTEGER)");
			// slot_id points to dsu_slots.id; an item row whose id has no slot row belongs to no
			// cell.
			c.createStatement().executeUpdate("CREATE TABLE dsu_items (slot_id INTEGER, material TEXT, amount INTEGER)");
			insert(c, "INSERT INTO dsu_slots VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", cells);
			insert(c, "INSERT INTO dsu_items VALUES (?, ?, ?)", items);
		}
	}

	private static void insert(Connection c, String sql, Object[][] rows) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (Object[] row : rows) {
				// JDBC parameters count from 1, and each row's values follow the column order of
				// its table.
				for (int i = 0; i < row.length; i++) ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}

	/** A double chest at x/x+1 y z of the world with a "DSU Wall" pane, as older versions left it. */
	private Inventory legacyChest(String world, int x, int y, int z) {
		h.exec("setblock " + x + " " + y + " " + z + " chest " + world);
		// Two chests side by side at x and x + 1 join into a double chest, so the inventory read
		// from x covers both halves.
		h.exec("setblock " + (x + 1) + " " + y + " " + z + " chest " + world);
		Inventory inv = ((Chest) h.server().getWorld(world).getBlockAt(x, y, z).getState()).getInventory();
		inv.setItem(0, item(Material.BLACK_STAINED_GLASS_PANE, "DSU Wall"));
		return inv;
	}

	private static ItemStack item(Material m, String name, String... lore) {
		ItemStack it = new ItemStack(m);
		ItemMeta meta = it.getItemMeta();
		meta.setDisplayName(name);
		if (lore.length > 0) meta.setLore(List.of(lore));
		it.setItemMeta(meta);
		return it;
	}

	/** Ticks until the text is printed (the database is read on another thread); returns what was printed. */
	private String until(String text) {
		StringBuilder out = new StringBuilder();
		// Each round waits up to 100 ms for async work and runs one tick. After 200 rounds it
		// gives up and returns what it has, so the caller's assertion fails and shows that output.
		for (int i = 0; i < 200 && !out.toString().contains(text); i++) {
			h.server().awaitAsync(100);
			out.append(h.ticks(1));
		}
		return out.toString();
	}

	@Test void migratesAtStartOnceAndAgainByCommand() throws Exception {
		// Rows 1 and 2 share the chest at 10 64 10 with slot indexes 0 and 2; row 3 points into
		// world_nether, which does not exist yet, so it is skipped.
		legacyDb(new Object[][] {{1, "world", 10, 64, 10, 0, 1024, 7, 0}, {2, "world", 10, 64, 10, 2, 0, 0, 1},
				{3, "world_nether", 5, 70, 5, 0, 4096, 14, 0}},
				new Object[][] {{1, "STONE", 64}, {1, "DIAMOND", 10}, {2, "COBBLESTONE", 500}, {3, "IRON_INGOT", 9}});
		start();
		Inventory inv = legacyChest("world", 10, 64, 10);
		inv.setItem(4, item(Material.LEATHER_HORSE_ARMOR, "Cell", "Storage: 0/1024", "Types: 0/7"));
		inv.setItem(13, item(Material.LEATHER_HORSE_ARMOR, "Cell", "Storage: 0/1024", "Types: 0/7"));
		// Slot indexes 0, 1 and 2 match chest slots 4, 13 and 22, nine apart, so row 2 lands here.
		inv.setItem(22, item(Material.DIAMOND_HORSE_ARMOR, "Cell")); // no lore: made a cell from the row's limits

		String log = until("NBT migration finished");
		assertTrue(log.contains("Migrated slots: 2, skipped DSUs: 1"), log);
		DSUData first = DSUData.fromItem(inv.getItem(4));
		assertEquals(Map.of(Material.STONE, 64, Material.DIAMOND, 10), first.amounts);
		assertEquals(1024, first.maxStorage);
		// The stored total is 64 stone + 10 diamond = 74 of the row's 1024.
		assertEquals("Storage: 74/1024", ChatColor.stripColor(inv.getItem(4).getItemMeta().getLore().get(0)));
		DSUData third = DSUData.fromItem(inv.getItem(22));
		// Row 2 has infinite = 1 and limits of 0, and the migrated cell keeps the infinite flag.
		assertTrue(third.infinite);
		assertEquals(Map.of(Material.COBBLESTONE, 500), third.amounts);
		// Chest slot 13 is slot index 1, which has no row, so its item is left unchanged.
		assertFalse(DSUData.isCell(inv.getItem(13)), "a cell without a row is left alone");

		h.reload();
		// The done flag in the database stops the migration from running again at startup.
		assertTrue(until("already done").contains("DSU-to-NBT migration already done, skipping."));

		// The skipped rows were kept: once their world is there, /es migrate moves them.
		h.exec("world world_nether");
		Inventory nether = legacyChest("world_nether", 5, 70, 5);
		nether.setItem(4, item(Material.IRON_HORSE_ARMOR, "Cell", "Storage: 0/4096", "Types: 0/14"));
		assertTrue(h.exec("es migrate").contains("Migrating the legacy database"));
		log = until("Migration finished.");
		assertTrue(log.contains("Migrated slots: 1, skipped DSUs: 0"), log);
		assertEquals(Map.of(Material.IRON_INGOT, 9), DSUData.fromItem(nether.getItem(4)).amounts);
		// Running the command again does not add the first chest's items a second time.
		assertEquals(Map.of(Material.STONE, 64, Material.DIAMOND, 10), DSUData.fromItem(inv.getItem(4)).amounts);
	}

	@Test void readsLegacyRowsAndKeepsTheDoneFlag() throws Exception {
		start();
		assertTrue(h.exec("es migrate").contains("No legacy database found"));
		EnigmaStorage plugin = (EnigmaStorage) h.plugin("EnigmaStorage");
		DSUDatabase none = new DSUDatabase(plugin);
		// openIfExists takes a folder and returns false when that folder has no database file.
		assertFalse(none.openIfExists(dir.toFile()));
		// The failed open does not create the file.
		assertFalse(db().exists());

		// "stone" and "STONE" both resolve to STONE, giving 10 + 5 = 15. NO_SUCH_ITEM is unknown,
		// and slot 99 has no row, so both are dropped.
		legacyDb(new Object[][] {{7, "world", 1, 2, 3, 4, 4096, 14, 0}, {8, "w2", -5, 0, 9, 1, 0, 0, 1}},
				new Object[][] {{7, "stone", 10}, {7, "STONE", 5}, {7, "NO_SUCH_ITEM", 1}, {99, "DIAMOND", 1}, {8, "DIAMOND", 2}});
		DSUDatabase d = new DSUDatabase(plugin);
		assertTrue(d.openIfExists(db().getParentFile()));
		List<DSUDatabase.LegacySlot> slots = d.readAllLegacySlots();
		assertEquals(2, slots.size());
		DSUDatabase.LegacySlot s = slots.stream().filter(x -> x.world.equals("world")).findFirst().orElseThrow();
		// The fields come from the row's columns in order, with infinite = 0 read as false.
		assertEquals(List.of(1, 2, 3, 4, 4096, 14), List.of(s.x, s.y, s.z, s.slotIndex, s.maxStorage, s.maxTypes));
		assertFalse(s.infinite);
		assertEquals(Map.of(Material.STONE, 15), s.amounts); // unknown names and rows of no cell are left out

		assertFalse(d.isNbtMigrationDone());
		d.markNbtMigrationDone(5);
		d.close();
		d = new DSUDatabase(plugin);
		assertTrue(d.openIfExists(db().getParentFile()));
		// The flag survives closing and reopening, so it is stored in the file and not in the
		// object.
		assertTrue(d.isNbtMigrationDone(), "the flag is kept in the database file");
		d.resetNbtMigration();
		assertFalse(d.isNbtMigrationDone());
		d.markNbtMigrationDone(5);
		d.close();
		// Reading the table directly shows that the second mark stores done as 1 together with the
		// count passed in.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db());
				ResultSet rs = c.createStatement().executeQuery("SELECT done, migrated_slots FROM nbt_migration")) {
			assertTrue(rs.next());
			assertEquals(List.of(1, 5), List.of(rs.getInt(1), rs.getInt(2)));
		}
	}
}
