/*
 * Drives an in-process server through text commands run as the player Steve, to check the wireless
 * terminal, the storage view it opens, wall terminals hung in item frames, and routers that carry
 * a rack's signal further. Each test gets a new host in its own folder and starts Steve at 0 64 2.
 * The rack helper builds a rack holding one cell on the row y 64, z 0, and the tests link items to
 * it by using them on that block. Assertions read the open inventory and the plugin's static maps
 * and managers, so they check the plugin's own bookkeeping as well as what the player sees.
 */
package me.dalvavo.enigmastorage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.router.RouterManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wireless terminal, the terminal view, wall terminals and routers. */
class TerminalsTest {
	/**
	 * JUnit gives each test a new directory as the server folder, so worlds, racks and plugin data
	 * never carry over from one test to the next.
	 */
	@TempDir Path dir;
	Host h;
	Player steve;

	@BeforeEach void start() {
		h = Host.startInProcess(dir);
		steve = h.player("Steve");
		h.exec("tp Steve 0 64 2");
	}
	@AfterEach void stop() { h.stop(); }

	/** Steve places a rack at x 64 0 and puts a 64k cell into it; the rack's inventory. Raw slot 81 is hotbar slot 0. */
	static Inventory rack(Host h, int x) {
		h.exec("es give Steve server_rack");
		h.exec("place Steve " + x + " 64 0");
		h.exec("es give Steve memory_cell_64k");
		h.exec("use Steve " + x + " 64 0 up");
		// The cell was just given, so it sits in hotbar slot 0; this click picks it up and the
		// next one drops it into raw slot 4 of the open rack.
		h.exec("click Steve 81");
		h.exec("click Steve 4");
		h.exec("close Steve");
		// The rack is looked up by its block, and later assertSame checks compare against this
		// same Inventory instance.
		return DSUManager.getRackInventory(h.server().getWorld("world").getBlockAt(x, 64, 0).getLocation());
	}

	/**
	 * Sums one material over everything DSUInventoryData reads from the rack.
	 */
	static int stored(Inventory rack, Material m) { return DSUInventoryData.read(rack).totalAmount(m); }

	Inventory view() { return steve.getOpenInventory().getTopInventory(); }

	/**
	 * Lore lines are joined with "|" so that one contains check can search all of them; this
	 * throws if the slot is empty or has no lore.
	 */
	String lore(int slot) { return String.join("|", view().getItem(slot).getItemMeta().getLore()); }

	@Test void linkOpenTakeAndStore() {
		Inventory rack = rack(h, 0);
		DSUManager.addToDSU(new ItemStack(Material.COBBLESTONE, 100), rack, null);
		h.exec("es give Steve wireless_terminal");
		// The terminal is not linked yet, so the view it opens has no DSU behind it.
		h.exec("use Steve air");
		assertNull(WirelessManager.getDSUForWireless(view()));
		assertTrue(h.exec("use Steve 0 64 0 up").contains("Link saved."));
		// Steve still gets a view from 12 64 12, while further on, at 40 64 0, he gets "No
		// signal".
		h.exec("tp Steve 12 64 12");
		h.exec("use Steve air");
		Inventory view = view();
		assertSame(rack, WirelessManager.getDSUForWireless(view));
		assertEquals(Material.COBBLESTONE, view.getItem(0).getType());
		assertTrue(lore(0).contains("100"));
		assertTrue(EnigmaStorage.loadedChunks.containsKey(steve.getUniqueId()));
		// a stack to the cursor, back in from the cursor, shift-click into the inventory and back
		h.exec("click Steve 0");
		assertEquals(new ItemStack(Material.COBBLESTONE, 64), steve.getItemOnCursor());
		assertEquals(36, stored(rack, Material.COBBLESTONE));
		// Dropping the cursor onto slot 20 of the view stores the stack again: 36 + 64 = 100.
		h.exec("click Steve 20");
		assertEquals(100, stored(rack, Material.COBBLESTONE));
		h.exec("click Steve 0 shift");
		// The taken stack lands in player slot 1, because the terminal fills slot 0.
		assertEquals(new ItemStack(Material.COBBLESTONE, 64), steve.getInventory().getItem(1));
		assertTrue(lore(0).contains("36"));
		// Raw slot 82 is hotbar slot 1, so this shift-click sends the 64 cobblestone back into the
		// rack.
		h.exec("click Steve 82 shift");
		assertNull(steve.getInventory().getItem(1));
		assertEquals(100, stored(rack, Material.COBBLESTONE));
		h.exec("give Steve diamond_sword 1 name Excalibur");
		// A renamed item is refused, and the view reports this to the player.
		assertTrue(h.exec("click Steve 82 shift").contains("Only plain items"));
		h.exec("close Steve");
		// Closing the view removes it from both the GUI tracking and the page map.
		assertFalse(WirelessManager.isWirelessGUI(view) || EnigmaStorage.wirelessPages.containsKey(view));
		h.exec("tp Steve 40 64 0");
		assertTrue(h.exec("use Steve air").contains("No signal"));
	}

	@Test void relinkOnlyWhenSneaking() {
		rack(h, 0);
		Inventory second = rack(h, 3);
		h.exec("es give Steve wireless_terminal");
		h.exec("use Steve 0 64 0 up");
		// Without sneaking, using the terminal on a second rack does not relink it; the view still
		// shows the first rack.
		h.exec("use Steve 3 64 0 up");
		assertNotSame(second, WirelessManager.getDSUForWireless(view()));
		h.exec("close Steve");
		h.exec("sneak Steve");
		assertTrue(h.exec("use Steve 3 64 0 up").contains("Link saved."));
		h.exec("use Steve air");
		assertSame(second, WirelessManager.getDSUForWireless(view()));
		// a reload closes the view, so its listed items cannot be taken out unhandled
		h.reload();
		assertNotEquals(EnigmaStorage.DSUname, steve.getOpenInventory().getTitle());
	}

	@Test void pagesSortOrderAndWorkbench() {
		Inventory rack = rack(h, 0);
		List<Material> mats = new ArrayList<>();
		// Takes the first 60 materials, in enum order, that are real items stacking to 64; 60
		// listed items need two pages.
		for (Material m : Material.values()) if (m.isItem() && !m.isAir() && m.getMaxStackSize() == 64 && mats.size() < 60) mats.add(m);
		// Each material gets a distinct amount from 1 to 60, so sorting by amount gives one fixed
		// order, with mats.get(59) holding the most.
		for (int i = 0; i < 60; i++) DSUManager.addToDSU(new ItemStack(mats.get(i), i + 1), rack, null);
		// a player with no choice starts from the rack's IO sorting
		ItemStack io = rack.getItem(8);
		ItemMeta meta = io.getItemMeta();
		List<String> ioLore = new ArrayList<>(meta.getLore());
		ioLore.set(2, "Sorting by: Amount");
		meta.setLore(ioLore);
		io.setItemMeta(meta);
		rack.setItem(8, io);
		h.exec("es give Steve wireless_terminal");
		h.exec("use Steve 0 64 0 up");
		h.exec("use Steve air");
		assertEquals(mats.get(59), view().getItem(0).getType());
		assertTrue(lore(44).contains("1 / 2"));
		h.exec("click Steve 44");
		h.exec("click Steve 44");
		// After these two clicks on slot 44, the page map holds 2 for this view; page 2 fills
		// slots 0 to 12 and leaves slot 13 empty.
		assertEquals(2, EnigmaStorage.wirelessPages.get(view()));
		assertNotNull(view().getItem(12));
		assertNull(view().getItem(13));
		h.exec("click Steve 53");
		assertNotNull(view().getItem(52));
		h.exec("click Steve 8");
		// Clicking slot 8 stores a sort choice for Steve by UUID, and from then on that choice
		// wins over the rack's IO sorting.
		assertEquals(WirelessManager.SORT_ID, EnigmaStorage.playerSortPrefs.get(steve.getUniqueId()));
		assertTrue(view().getItem(0).getType().ordinal() < view().getItem(1).getType().ordinal());
		h.exec("click Steve 8");
		h.exec("click Steve 8");
		// Two more clicks cycle the sort mode on to names, so the first two entries come in
		// alphabetical order.
		assertTrue(view().getItem(0).getType().name().compareTo(view().getItem(1).getType().name()) < 0);
		// the workbench button, and back to the view when the workbench closes
		h.exec("click Steve 17");
		// The workbench opens one tick later, not within the click itself.
		h.ticks(1);
		assertFalse(WirelessManager.isWirelessGUI(view()));
		h.exec("close Steve");
		// Two ticks after the workbench closes, the view of the same rack is open again.
		h.ticks(2);
		assertSame(rack, WirelessManager.getDSUForWireless(view()));
	}

	@Test void wallTerminal() {
		rack(h, 0);
		h.exec("es give Steve wall_terminal");
		h.exec("use Steve 0 64 0 up");
		h.exec("setblock 5 64 5 stone");
		// Hangs the linked wall terminal on the north face of the stone block, and the ticks let
		// its frame appear.
		h.exec("hang Steve 5 64 5 north");
		h.ticks(2);
		ItemFrame frame = h.server().getWorld("world").getEntitiesByClass(ItemFrame.class).iterator().next();
		h.exec("interact Steve " + frame.getEntityId());
		assertTrue(WirelessManager.isWirelessGUI(view()));
		h.exec("close Steve");
		h.exec("hit Steve " + frame.getEntityId());
		// A plain hit does not break the wall terminal.
		assertTrue(frame.isValid());
		h.exec("es give Steve sorter_wrench");
		h.exec("hit Steve " + frame.getEntityId()); // the internal item goes, dropping nothing
		h.exec("hit Steve " + frame.getEntityId());
		assertFalse(frame.isValid());
		assertTrue(h.server().getWorld("world").getEntitiesByClass(Item.class).isEmpty());
		// The wall terminal comes back into player slot 1 with the rack's coordinates in its lore;
		// colour codes are stripped first.
		assertTrue(ChatColor.stripColor(String.join("|", steve.getInventory().getItem(1).getItemMeta().getLore())).contains("X: 0|Y: 64|Z: 0"));
	}

	@Test void routersCarryTheSignal() {
		rack(h, 0);
		// The routers take hotbar slot 0 and the terminal takes slot 1, which is why the test
		// switches slots.
		h.exec("es give Steve router 2");
		h.exec("es give Steve wireless_terminal");
		h.exec("slot Steve 1");
		h.exec("use Steve 0 64 0 up");
		h.exec("tp Steve 50 64 0");
		assertTrue(h.exec("use Steve air").contains("No signal"));
		h.exec("slot Steve 0");
		h.exec("use Steve 0 64 0 up");
		// A router linked to the rack cannot be placed at 72 63 0 while nothing carries the signal
		// that far.
		assertTrue(h.exec("use Steve 72 63 0 up").contains("No signal here"));
		h.exec("use Steve 12 63 0 up");
		ItemFrame first = h.server().getWorld("world").getEntitiesByClass(ItemFrame.class).iterator().next();
		h.exec("interact Steve " + first.getEntityId());
		// Once the first router stands at 12 63 0, placing the second one at 72 63 0 works, giving
		// two frames.
		h.exec("use Steve 72 63 0 up");
		h.ticks(2);
		assertEquals(2, h.server().getWorld("world").getEntitiesByClass(ItemFrame.class).size());
		h.exec("slot Steve 1");
		// At 50 64 0 the terminal now opens the view where it had no signal before.
		h.exec("use Steve air");
		assertTrue(WirelessManager.isWirelessGUI(view()));
		h.exec("close Steve");
		// after a reload the routers are registered again: taking the first down darkens the far one
		h.reload();
		h.ticks(2);
		h.exec("es give Steve sorter_wrench");
		h.exec("slot Steve 0");
		h.exec("hit Steve " + first.getEntityId());
		// With the wrench, the first hit removes the frame's item and the second removes the
		// frame.
		h.exec("hit Steve " + first.getEntityId());
		h.ticks(2);
		// Only the far router's frame is left, so the first frame found is that one.
		ItemFrame far = h.server().getWorld("world").getEntitiesByClass(ItemFrame.class).iterator().next();
		assertEquals(72, far.getLocation().getBlockX());
		assertFalse(RouterManager.readPowered(far));
		h.exec("slot Steve 1");
		assertTrue(h.exec("use Steve air").contains("No signal"));
	}
}
