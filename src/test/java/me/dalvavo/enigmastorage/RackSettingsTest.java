package me.dalvavo.enigmastorage;

import static me.dalvavo.enigmastorage.TerminalsTest.rack;
import static me.dalvavo.enigmastorage.TerminalsTest.stored;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rack's IO settings view and what each setting does. */
class RackSettingsTest {
	@TempDir Path dir;
	Host h;
	Player steve, alex;

	@BeforeEach void start() throws Exception {
		Files.createDirectories(dir.resolve("plugins/EnigmaStorage"));
		Files.writeString(dir.resolve("plugins/EnigmaStorage/config.yml"), "update-checker:\n  enabled: false\n");
		h = Host.startInProcess(dir);
		steve = h.player("Steve");
		alex = h.player("Alex");
		h.exec("tp Steve 0 64 2");
		h.exec("tp Alex 0 64 2");
	}
	@AfterEach void stop() { h.stop(); }

	Inventory top(Player p) { return p.getOpenInventory().getTopInventory(); }

	/** The IO item's lore: "Input: All|Output: None|Sorting by: Container|Owner: Steve|Locked". */
	static String io(Inventory rack) { return ChatColor.stripColor(String.join("|", rack.getItem(8).getItemMeta().getLore())); }

	/** Who opens the rack at x 64 0, clicks its IO item, then the given slots of the settings view; the messages. */
	String open(String who, int x, String... clicks) {
		String out = h.exec("use " + who + " " + x + " 64 0 up") + h.exec("click " + who + " 8") + h.ticks(1);
		for (String c : clicks) out += h.exec("click " + who + " " + c) + h.ticks(1);
		return out;
	}

	/** The same, then closes the settings view and the rack view it goes back to. */
	String settings(String who, int x, String... clicks) {
		String out = open(who, x, clicks) + h.exec("close " + who) + h.ticks(1);
		return out + h.exec("close " + who);
	}

	static int count(Inventory inv) {
		int n = 0;
		for (ItemStack it : inv.getContents()) if (it != null) n += it.getAmount();
		return n;
	}

	Inventory chest(int x) { return ((Chest) h.server().getWorld("world").getBlockAt(x, 64, 0).getState()).getInventory(); }

	@Test void lockAndOwner() {
		Inventory rack = rack(h, 0);
		assertTrue(h.exec("use Alex 0 64 0 up").contains("not allowed")); // new racks are locked
		open("Steve", 0, "8");
		assertEquals(9, top(steve).getSize());
		assertEquals("Input: All|Output: None|Sorting by: Container|Owner: Steve|Unlocked", io(rack));
		h.exec("close Steve");
		h.ticks(1);
		assertSame(rack, top(steve)); // closing goes back to the rack view
		h.exec("close Steve");
		h.exec("use Alex 0 64 0 up");
		assertSame(rack, top(alex));
		assertTrue(open("Alex", 0, "8").contains("Only the owner"));
		assertSame(rack, top(alex));
		h.exec("close Alex");
		settings("Steve", 0, "8");
		assertTrue(h.exec("use Alex 0 64 0 up").contains("not allowed"));
		h.exec("perm Alex enigmastorage.adminopen true");
		settings("Alex", 0, "8");
		assertTrue(io(rack).endsWith("|Unlocked"));
	}

	@Test void inputDecidesWhatTheSorterPuts() {
		Inventory none = rack(h, 0), dirtOnly = rack(h, 2);
		settings("Steve", 0, "0");
		open("Steve", 2, "0 right");
		assertTrue(h.exec("chat Steve dirt").contains("chat cancelled"));
		h.ticks(1);
		assertTrue(io(dirtOnly).startsWith("Input: Dirt|"));
		assertTrue(io(none).startsWith("Input: None|"));
		h.exec("close Steve");
		h.ticks(1);
		h.exec("close Steve");
		// a sorter linked to both racks; a hopper move into it starts the sort
		h.exec("setblock 6 64 0 chest");
		h.exec("setblock 7 64 0 chest");
		h.exec("setblock 9 64 0 chest");
		h.exec("es give Steve sorter_wrench");
		h.exec("use Steve 6 64 0 up");
		Inventory sorter = chest(6);
		for (int x : new int[] {0, 2}) {
			h.exec("es give Steve link_module");
			h.exec("use Steve " + x + " 64 0 up");
			sorter.addItem(steve.getInventory().getItemInMainHand());
			steve.getInventory().setItemInMainHand(null);
		}
		sorter.addItem(new ItemStack(Material.COBBLESTONE, 10), new ItemStack(Material.DIRT, 5));
		chest(9).addItem(new ItemStack(Material.STONE));
		h.exec("hopper 9 64 0 6 64 0");
		h.ticks(6);
		assertEquals(5, stored(dirtOnly, Material.DIRT));
		assertEquals(0, stored(none, Material.COBBLESTONE) + stored(none, Material.DIRT) + stored(dirtOnly, Material.COBBLESTONE));
		assertTrue(sorter.contains(Material.COBBLESTONE) && sorter.contains(Material.STONE));
	}

	@Test void sortingAndHopperOutput() {
		Inventory rack = rack(h, 0);
		DSUManager.addToDSU(new ItemStack(Material.DIRT, 3), rack, null);
		DSUManager.addToDSU(new ItemStack(Material.COBBLESTONE, 10), rack, null);
		settings("Steve", 0, "4", "4", "8", "2"); // sorting: alpha, amount; unlocked; output: all
		h.exec("es give Alex wireless_terminal");
		h.exec("use Alex 0 64 0 up");
		h.exec("use Alex air");
		assertEquals(Material.COBBLESTONE, top(alex).getItem(0).getType()); // by amount, not in storing order
		// a legacy DSU chest with the rack's IO item: hoppers take out what output allows
		h.exec("setblock 10 64 0 chest");
		h.exec("setblock 11 64 0 chest");
		h.exec("setblock 13 64 0 chest");
		Inventory dsu = chest(10);
		dsu.setItem(0, DSUManager.getDSUWall());
		dsu.setItem(4, rack.getItem(4));
		dsu.setItem(8, rack.getItem(8));
		h.exec("hopper 10 64 0 13 64 0");
		assertEquals(1, count(chest(13)));
		assertEquals(12, stored(dsu, Material.DIRT) + stored(dsu, Material.COBBLESTONE));
		settings("Steve", 0, "2"); // output: none
		dsu.setItem(8, rack.getItem(8));
		assertTrue(h.exec("hopper 10 64 0 13 64 0").contains("cancelled"));
		assertEquals(1, count(chest(13)));
	}
}
