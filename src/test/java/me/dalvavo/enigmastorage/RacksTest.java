/*
 * Exercises server racks end to end on an in-process host. It covers placing one as a note block
 * when create permission allows, the 54-slot rack view with its walls, cell slots and slot-8 item,
 * and moving cells and items in by clicking raw slot numbers. It also checks lock and admin
 * access, breaking with its drops, and racks.yml being saved and read back. Every test starts a
 * fresh host in its own temporary directory. rack() is the shared setup, and stored() totals a
 * material from the rack's inventory data rather than from the visible slots, so items spread
 * across several cells count together.
 */
package me.dalvavo.enigmastorage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import me.dalvavo.enigmastorage.dsu.DSUData;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Racks: placing, the rack view, cells, storing, access, breaking and racks.yml. */
class RacksTest {
	@TempDir Path dir;
	Host h;

	@BeforeEach void start() { h = Host.startInProcess(dir); }
	@AfterEach void stop() { h.stop(); }

	/**
	 * The position that rack() places at and that the break and reload checks look at.
	 */
	Block block() { return h.server().getWorld("world").getBlockAt(0, 64, 0); }

	/** Steve places a rack at 0 64 0 and opens it: the view's top inventory. Raw slot 81 is his hotbar slot 0. */
	Inventory rack() {
		// The order matters: the rack item must be given before it is placed, and the block must
		// exist before using it opens the view. Since the top inventory has 54 slots, raw slots 81
		// upward are hotbar slots 0 upward, so 82 is hotbar slot 1.
		Player steve = h.player("Steve");
		h.exec("es give Steve server_rack");
		h.exec("place Steve 0 64 0");
		h.exec("use Steve 0 64 0 up");
		return steve.getOpenInventory().getTopInventory();
	}

	/**
	 * Sums the material across all cells in the rack's inventory, for example 64 cobblestone in
	 * one cell and 10 diamonds in another give 64 and 10.
	 */
	static int stored(Inventory rack, Material m) { return DSUInventoryData.read(rack).totalAmount(m); }

	@Test void placeOpenAndLock() {
		h.player("Steve");
		h.player("Alex");
		// Without create permission, placement is refused and the block one step east stays air.
		h.exec("perm Alex enigmastorage.create false");
		h.exec("es give Alex server_rack");
		assertTrue(h.exec("place Alex 1 64 0").contains("You don't have permission."));
		assertEquals(Material.AIR, block().getRelative(1, 0, 0).getType());
		h.exec("es give Steve server_rack");
		assertTrue(h.exec("place Steve 0 64 0").contains("Server Rack created."));
		assertEquals(Material.NOTE_BLOCK, block().getType());
		// Using the note block opens the rack view and shows no tuning message.
		assertFalse(h.exec("use Steve 0 64 0 up").contains("tuned"));
		Inventory top = h.player("Steve").getOpenInventory().getTopInventory();
		assertEquals(54, top.getSize());
		// Walls sit at slots 0 and 52, each empty cell slot holds a structure void placeholder,
		// and slot 8 holds the redstone item.
		assertTrue(DSUManager.isDSUWall(top.getItem(0)) && DSUManager.isDSUWall(top.getItem(52)));
		for (int s : DSUInventoryData.CELL_SLOTS) assertEquals(Material.STRUCTURE_VOID, top.getItem(s).getType());
		assertEquals(Material.REDSTONE, top.getItem(8).getType());
		// Steve's rack is locked: Alex cannot open it, an admin can
		assertTrue(h.exec("use Alex 0 64 0 up").contains("not allowed to open"));
		h.exec("perm Alex enigmastorage.adminopen");
		h.exec("use Alex 0 64 0 up");
		// The admin gets the very same Inventory object as Steve, so one view is shared per rack.
		assertSame(top, h.player("Alex").getOpenInventory().getTopInventory());
	}

	@Test void cellsInAndOutAndStoring() {
		Inventory top = rack();
		h.exec("es give Steve memory_cell_1k");
		// Picking the cell up from hotbar slot 0 and clicking cell slot 13 inserts it, and the
		// block records one blade.
		h.exec("click Steve 81");
		h.exec("click Steve 13");
		assertEquals(1, DSURackBlock.getBladeCount(block()));
		h.exec("give Steve cobblestone 64");
		h.exec("give Steve diamond 10");
		h.exec("click Steve 81 shift");
		h.exec("click Steve 82 shift");
		assertNull(h.player("Steve").getInventory().getItem(0));
		assertEquals(64, stored(top, Material.COBBLESTONE));
		String lore = ChatColor.stripColor(String.join("|", top.getItem(13).getItemMeta().getLore()));
		// The lore shows used against capacity, 64 plus 10 makes 74 of 1024, followed by a count
		// for each type.
		assertTrue(lore.contains("74/1024") && lore.contains(": 64") && lore.contains(": 10"), lore);
		// Clicking the filled cell slot lifts the cell onto the cursor with its 74 items. The slot
		// returns to a non-null placeholder and the blade count drops back to 0.
		h.exec("click Steve 13");
		assertEquals(74, DSUData.fromItem(h.player("Steve").getItemOnCursor()).currentStorage());
		assertTrue(DSUManager.isEmptySlot(top.getItem(13)) && top.getItem(13) != null);
		assertEquals(0, DSURackBlock.getBladeCount(block()));
	}

	@Test void cellSlotRulesAndLimitsAcrossCells() {
		Inventory top = rack();
		Player p = h.player("Steve");
		p.getInventory().setItem(0, DSUData.initEmpty(new ItemStack(Material.LEATHER_HORSE_ARMOR), 70, 1, false));
		p.getInventory().setItem(1, DSUData.initEmpty(new ItemStack(Material.IRON_HORSE_ARMOR), 20, 2, false));
		h.exec("click Steve 81 shift");
		h.exec("click Steve 82 shift");
		assertEquals(2, DSURackBlock.getBladeCount(block()));
		// only a cell goes into a cell slot; walls stay; nothing is dragged into the view
		p.getInventory().setItem(0, new ItemStack(Material.STONE, 2));
		// The 2 stone are picked up and then refused by a cell slot, by a wall and by a drag over
		// slots 22 and 53, so the cursor still holds them all and slot 53 stays empty.
		h.exec("click Steve 81");
		h.exec("click Steve 22");
		h.exec("click Steve 0");
		h.exec("drag Steve 22 53");
		assertEquals(2, p.getItemOnCursor().getAmount());
		assertTrue(DSUManager.isEmptySlot(top.getItem(22)) && DSUManager.isDSUWall(top.getItem(0)) && top.getItem(53) == null);
		h.exec("click Steve 81");
		// cell 1: 70 items of one type, cell 2: 20 items of two types
		p.getInventory().setItem(1, new ItemStack(Material.COBBLESTONE, 64));
		p.getInventory().setItem(2, new ItemStack(Material.DIAMOND, 10));
		p.getInventory().setItem(3, new ItemStack(Material.COBBLESTONE, 64));
		p.getInventory().setItem(4, new ItemStack(Material.DIAMOND, 10));
		// Shift-click order: 64 cobblestone fill 64 of cell 1's 70, then 10 diamonds and 2 stone
		// take cell 2's two types. Next, of 64 more cobblestone only 6 fit, leaving 58, and of 10
		// more diamonds cell 2 has 20 - 12 = 8 room, leaving 2.
		for (int raw : new int[] {82, 83, 81}) h.exec("click Steve " + raw + " shift");
		assertTrue(h.exec("click Steve 84 shift").contains("memory cells are full"));
		assertTrue(h.exec("click Steve 85 shift").contains("memory cells are full"));
		assertEquals(58, p.getInventory().getItem(3).getAmount());
		assertEquals(2, p.getInventory().getItem(4).getAmount());
		assertEquals(70, stored(top, Material.COBBLESTONE));
		assertEquals(18, stored(top, Material.DIAMOND));
		assertEquals(2, stored(top, Material.STONE));
		// A renamed item is refused even though its type is plain dirt.
		ItemStack named = new ItemStack(Material.DIRT);
		ItemMeta meta = named.getItemMeta();
		meta.setDisplayName("Shiny");
		named.setItemMeta(meta);
		p.getInventory().setItem(5, named);
		assertTrue(h.exec("click Steve 86 shift").contains("Only plain items"));
	}

	@Test void breakingDropsRackAndCells() {
		rack();
		h.exec("es give Steve memory_cell_1k");
		h.exec("click Steve 81 shift");
		h.exec("give Steve diamond 10");
		h.exec("click Steve 81 shift");
		h.player("Alex");
		// Breaking a locked rack is refused for another player with the same message as opening
		// it.
		assertTrue(h.exec("break Alex 0 64 0").contains("not allowed to open"));
		h.exec("break Steve 0 64 0");
		// Breaking unregisters the rack and clears the block. Two entities drop: the rack item and
		// the cell.
		assertNull(DSUManager.getRackInventory(block().getLocation()));
		assertEquals(Material.AIR, block().getType());
		List<ItemStack> drops = h.server().entities().stream().filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack()).toList();
		assertEquals(2, drops.size());
		// The dropped cell keeps its 10 diamonds, and inserting it into a new rack at the same
		// spot restores them.
		ItemStack cell = drops.stream().filter(DSUData::isCell).findFirst().orElseThrow();
		Inventory top = rack();
		h.player("Steve").getInventory().setItem(1, cell);
		h.exec("click Steve 82 shift");
		assertEquals(10, stored(top, Material.DIAMOND));
	}

	@Test void racksYmlRoundTripAndPendingBinding() throws Exception {
		rack();
		h.exec("es give Steve memory_cell_1k");
		h.exec("es give Steve memory_cell_4k");
		h.exec("click Steve 81 shift");
		h.exec("click Steve 82 shift");
		h.exec("give Steve cobblestone 64");
		h.exec("click Steve 81 shift");
		// Ticks and async tasks are allowed to finish before racks.yml is read. Its entries are
		// keyed as world_x_y_z.
		h.exec("save");
		h.ticks(5);
		h.server().awaitAsync(5000);
		assertTrue(Files.readString(dir.resolve("plugins/EnigmaStorage/racks.yml")).contains("world_0_64_0"));
		h.reload();
		h.exec("use Steve 0 64 0 up");
		assertEquals(64, stored(h.player("Steve").getOpenInventory().getTopInventory(), Material.COBBLESTONE));
		// a restart where the rack's world is only created later ("other", a copy) and its block in "world" is gone
		h.stop();
		Files.createDirectories(dir.resolve("other"));
		Files.move(dir.resolve("world/world.yml"), dir.resolve("other/world.yml"));
		Path yml = dir.resolve("plugins/EnigmaStorage/racks.yml");
		String racks = Files.readString(yml);
		// Appends a copy of every line after the first, with the key and world renamed to "other",
		// so the file holds entries for both worlds.
		Files.writeString(yml, racks + racks.substring(racks.indexOf('\n') + 1)
				.replace("world_0_64_0", "other_0_64_0").replace("world: world", "world: other"));
		h = Host.startInProcess(dir);
		// With no rack block at 0 64 0 in "world" on this start, no inventory is bound there yet.
		assertNull(DSUManager.getRackInventory(block().getLocation()));
		// Creating the world "other" later binds its waiting entry, and the 64 cobblestone come
		// back.
		h.exec("world other");
		Inventory other = DSUManager.getRackInventory(new Location(h.server().getWorld("other"), 0, 64, 0));
		assertEquals(64, stored(other, Material.COBBLESTONE));
		h.player("Steve");
		// Putting a note block back and unloading and reloading its chunk binds the waiting
		// "world" entry, with both cells, 1k and 4k, counted as two blades.
		h.exec("setblock 0 64 0 note_block");
		h.exec("unload 0 0");
		h.exec("load 0 0");
		h.exec("use Steve 0 64 0 up");
		Inventory top = h.player("Steve").getOpenInventory().getTopInventory();
		assertEquals(64, stored(top, Material.COBBLESTONE));
		assertEquals(2, DSURackBlock.getBladeCount(block()));
	}
}
