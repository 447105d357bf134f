/*
 * Tests the sorter, a double chest marked with the wrench, and the link modules inside it that
 * point at racks or at other sorters. Racks come from TerminalsTest.rack and are read back with
 * TerminalsTest.stored. A sort is started three ways: by closing the sorter, by a hopper moving
 * into it, or by calling SorterManager.sortItems directly. The checks cover where each item goes:
 * a rack already holding the type first, then one with room, respecting the rack's input setting,
 * preferring the sorter's own racks over linked sorters, and leaving what fits nowhere in the
 * chest.
 */
package me.dalvavo.enigmastorage;

import static me.dalvavo.enigmastorage.TerminalsTest.rack;
import static me.dalvavo.enigmastorage.TerminalsTest.stored;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.SorterManager;

import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sorter and the link module. */
class SorterTest {
	@TempDir Path dir;
	Host h;
	Player steve;

	@BeforeEach void start() {
		h = Host.startInProcess(dir);
		steve = h.player("Steve");
		// Puts Steve near the row of blocks at x 0 to 9 on z 0.
		h.exec("tp Steve 0 64 2");
	}
	@AfterEach void stop() { h.stop(); }

	Inventory chest(int x) { return ((Chest) h.server().getWorld("world").getBlockAt(x, 64, 0).getState()).getInventory(); }

	/** A double chest at x and x+1, made a sorter with the wrench; the wrench's messages. */
	String sorter(int x) {
		// Both halves are placed before the wrench is used, because a single chest is refused.
		h.exec("setblock " + x + " 64 0 chest");
		h.exec("setblock " + (x + 1) + " 64 0 chest");
		h.exec("es give Steve sorter_wrench");
		return h.exec("use Steve " + x + " 64 0 up");
	}

	/** A link module linked at the block x 64 0. */
	ItemStack module(int x) {
		// Using the module on a block links it there. The linked item is returned and the hand is
		// emptied, so the next use of the hand does not hit this module.
		h.exec("es give Steve link_module");
		h.exec("use Steve " + x + " 64 0 up");
		ItemStack linked = steve.getInventory().getItemInMainHand();
		steve.getInventory().setItemInMainHand(null);
		return linked;
	}

	@Test void wrenchLinkAndSortOnClose() {
		Inventory rack = rack(h, 0);
		h.exec("setblock 5 64 0 chest");
		h.exec("es give Steve sorter_wrench");
		// A single chest is refused; the second half must be placed, and the chest must be empty,
		// before the wrench accepts it.
		assertTrue(h.exec("use Steve 5 64 0 up").contains("must be a double chest"));
		h.exec("setblock 6 64 0 chest");
		chest(5).setItem(0, new ItemStack(Material.DIRT));
		assertTrue(h.exec("use Steve 5 64 0 up").contains("must be empty"));
		chest(5).setItem(0, null);
		assertTrue(h.exec("use Steve 5 64 0 up").contains("Sorter created."));
		assertTrue(h.exec("es give Steve link_module").contains("Gave"));
		assertTrue(h.exec("use Steve 0 64 0 up").contains("Link saved."));
		h.exec("give Steve cobblestone 64");
		h.exec("give Steve diamond 5");
		h.exec("give Steve diamond_sword 1 name Excalibur");
		h.exec("slot Steve 8");
		h.exec("use Steve 5 64 0 up");
		// Shift-clicks hotbar slots 0 to 3 into the open sorter.
		for (int raw = 81; raw < 85; raw++) h.exec("click Steve " + raw + " shift");
		h.exec("close Steve");
		// Closing the sorter starts a sort, and a few ticks let it finish.
		h.ticks(6);
		assertEquals(64, stored(rack, Material.COBBLESTONE));
		assertEquals(5, stored(rack, Material.DIAMOND));
		List<Material> left = new ArrayList<>();
		for (ItemStack it : chest(5).getContents()) if (it != null) left.add(it.getType());
		// Only the linked module, shown as quartz, and the named sword stay behind; the plain
		// cobblestone and diamonds go into the rack.
		assertEquals(List.of(Material.QUARTZ, Material.DIAMOND_SWORD), left);
	}

	@Test void closeTriggerOnlyForSortersAndHoppers() {
		Inventory rack = rack(h, 0);
		ItemStack module = module(0);
		h.exec("setblock 5 64 0 chest");
		h.exec("setblock 6 64 0 chest");
		chest(5).addItem(module, new ItemStack(Material.COBBLESTONE, 10));
		h.exec("use Steve 5 64 0 up");
		// Closing a plain chest with a module in it starts no sort.
		h.exec("close Steve");
		h.ticks(6);
		assertEquals(0, stored(rack, Material.COBBLESTONE));
		chest(5).clear();
		sorter(5);
		chest(5).addItem(module);
		h.exec("setblock 8 64 0 chest");
		chest(8).addItem(new ItemStack(Material.COBBLESTONE, 10));
		h.exec("hopper 8 64 0 5 64 0");
		h.ticks(6);
		// A hopper moving into a sorter starts a sort; it carries one item at a time, so only 1
		// cobblestone arrives.
		assertEquals(1, stored(rack, Material.COBBLESTONE));
	}

	@Test void typeFirstThenRoomInputAndWhatStays() {
		Inventory a = rack(h, 0);
		Inventory b = rack(h, 2);
		DSUManager.addToDSU(new ItemStack(Material.DIAMOND, 1), a, null);
		sorter(5);
		Inventory sorter = chest(5);
		// The module for b sits before the one for a, yet the diamonds join the 1 already in a, 1
		// + 10 = 11. The dirt, held by neither rack, goes to b.
		sorter.addItem(module(2), module(0), new ItemStack(Material.DIAMOND, 10), new ItemStack(Material.DIRT, 10));
		assertTrue(SorterManager.sortItems(sorter));
		assertEquals(11, stored(a, Material.DIAMOND));
		assertEquals(10, stored(b, Material.DIRT));
		assertEquals(0, stored(a, Material.DIRT));
		// a rack whose input is none takes nothing
		ItemStack io = a.getItem(8);
		ItemMeta meta = io.getItemMeta();
		List<String> lore = new ArrayList<>(meta.getLore());
		// The first lore line of a's slot-8 item holds its input setting.
		lore.set(0, "Input: None");
		meta.setLore(lore);
		io.setItemMeta(meta);
		a.setItem(8, io);
		sorter.addItem(new ItemStack(Material.DIAMOND, 3));
		assertTrue(SorterManager.sortItems(sorter));
		// Rack a no longer takes input, so the 3 diamonds go to b.
		assertEquals(11, stored(a, Material.DIAMOND));
		assertEquals(3, stored(b, Material.DIAMOND));
		// what fits nowhere stays, and the sort reports it
		DSUManager.addToDSU(new ItemStack(Material.STONE, 65536 - 13), b, null);
		sorter.addItem(new ItemStack(Material.STONE, 5));
		assertFalse(SorterManager.sortItems(sorter));
		assertEquals(new ItemStack(Material.STONE, 5), sorter.getItem(2));
		assertEquals(Material.QUARTZ, sorter.getItem(1).getType());
	}

	@Test void ownRacksBeforeALinkedSortersWhateverTheSlot() {
		Inventory a = rack(h, 0);
		Inventory b = rack(h, 2);
		sorter(8);
		chest(8).addItem(module(0));
		sorter(5);
		Inventory sorter = chest(5);
		// The module for sorter 8, which links to a, comes first, yet the cobblestone goes to b,
		// the rack this sorter links to directly.
		sorter.addItem(module(8), module(2), new ItemStack(Material.COBBLESTONE, 10));
		assertTrue(SorterManager.sortItems(sorter));
		assertEquals(10, stored(b, Material.COBBLESTONE));
		assertEquals(0, stored(a, Material.COBBLESTONE));
	}
}
