/*
 * Drives the plugin's /es command through an in-process host and checks what each sender gets
 * back: help lines filtered by permission, give with quantity clamping and overflow drops, the
 * item list pages, reload picking up a changed prefix, and tab completion. Each test starts a new
 * host in its own temporary directory and stops it afterwards. config.yml is written with update
 * checking off before the host starts, so the plugin reads that setting when it is enabled. The
 * console holds every permission, while Steve joins with only the defaults, so one command run by
 * each shows the permission split.
 */
package me.dalvavo.enigmastorage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import host.Host;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /es help, give, items, reload and tab completion. */
class CommandsTest {
	/**
	 * The twelve item ids in plain string order, which is why memory_cell_16k sorts before
	 * memory_cell_1k. The items listing and the tab completion both yield exactly this order, and
	 * giving 2 of each accounts for the 24 counted afterwards.
	 */
	static final List<String> NAMES = Arrays.asList("link_module", "memory_cell_16k", "memory_cell_1k", "memory_cell_4k",
			"memory_cell_64k", "memory_cell_infinite", "receiver", "router", "server_rack", "sorter_wrench", "wall_terminal",
			"wireless_terminal");
	@TempDir Path dir;
	Host h;
	Player steve;

	@BeforeEach void start() throws Exception {
		Files.createDirectories(dir.resolve("plugins/EnigmaStorage"));
		Files.writeString(dir.resolve("plugins/EnigmaStorage/config.yml"), "update-checker:\n  enabled: false\n");
		h = Host.startInProcess(dir);
		steve = h.player("Steve");
	}
	@AfterEach void stop() { h.stop(); }

	/**
	 * Counts single items rather than stacks by summing the amounts of every non-empty slot; null
	 * entries are empty slots and are skipped.
	 */
	int held() { return Arrays.stream(steve.getInventory().getContents()).filter(i -> i != null).mapToInt(ItemStack::getAmount).sum(); }

	@Test void helpShowsLinesByPermission() {
		String all = h.exec("es help");
		// Splitting on "/es " yields one more piece than there are command lines, so the console,
		// holding every permission, sees nine lines.
		assertEquals(9, all.split("/es ").length - 1, all);
		// A bare /es, "?" and an unknown subcommand all fall back to the same help text as /es
		// help.
		assertEquals(all, h.exec("es"));
		assertEquals(all, h.exec("es ?"));
		assertEquals(all, h.exec("es nosuch"));
		// Steve has only the defaults: the title and /es book
		assertEquals("[to Steve] [ES] Commands:\n[to Steve]   /es book - Open the recipe book\n", h.exec("as Steve /es help"));
	}

	@Test void giveEachItemAndTheErrors() {
		for (String name : NAMES) {
			assertTrue(h.exec("es give Steve " + name + " 2").contains("Gave " + name + " to Steve."));
		}
		// 12 items times 2 each.
		assertEquals(24, held());
		assertTrue(h.exec("es give Steve nosuchitem").contains("Item 'nosuchitem' not found."));
		assertTrue(h.exec("es give").contains("Usage: /es give"));
		assertTrue(h.exec("es give server_rack").contains("Usage: /es give")); // the console is no player
		assertTrue(h.exec("as Steve /es give server_rack").contains("permission"));
		h.exec("op Steve");
		steve.getInventory().clear();
		// Once he is an op, the id matches regardless of case, and the message repeats the name
		// exactly as it was typed.
		assertTrue(h.exec("as Steve /es give Server_Rack").contains("Gave Server_Rack to Steve."));
		// quantities: too big is clamped to 1000, not a number is 1; what does not fit drops at his feet
		steve.getInventory().clear();
		h.exec("es give Steve sorter_wrench 5000");
		assertEquals(1000, held());
		steve.getInventory().clear();
		h.exec("es give Steve receiver abc");
		assertEquals(1, held());
		// The 1k cell is a leather horse armor item: 40 are given, 35 land in the free slots and 5
		// drop, so the entities dump names that material five times.
		h.exec("es give Steve memory_cell_1k 40"); // cells do not stack: 35 more fit
		assertEquals(5, h.exec("entities").split("LEATHER_HORSE_ARMOR").length - 1);
	}

	@Test void itemsPages() {
		assertEquals("[ES] Items (1/1)\n  " + String.join(", ", NAMES) + "\n", h.exec("es items"));
		// A page number past the last page still shows page 1 of 1.
		assertTrue(h.exec("es items 7").contains("(1/1)"));
		assertTrue(h.exec("as Steve /es items").contains("permission"));
	}

	@Test void reloadReadsTheNewPrefix() throws Exception {
		Path cfg = dir.resolve("plugins/EnigmaStorage/config.yml");
		// The "&" codes are colour codes, so the visible prefix is "[Store]". It is prepended to
		// the existing file so that update checking stays disabled across the reload.
		Files.writeString(cfg, "prefix: '&8[&aStore&8]'\n" + Files.readString(cfg));
		assertTrue(h.exec("es reload").startsWith("[Store] "));
		assertTrue(h.exec("as Steve /es reload").contains("permission"));
	}

	@Test void tabCompletion() {
		// A default player is offered only book and help, and gets no completions after give.
		assertEquals("book, help", h.exec("tab Steve /es ").trim());
		assertEquals("", h.exec("tab Steve /es give ").trim());
		assertEquals("book, craft, give, help, items, migrate, recipes, reload", h.exec("tab /es ").trim());
		// The first argument of give may be a player or an item id, so online names and ids
		// beginning with "s" are both offered.
		assertEquals("Steve, server_rack, sorter_wrench", h.exec("tab /es give s").trim());
		assertEquals(String.join(", ", NAMES), h.exec("tab /es give Steve ").trim());
		// After an item id, the offered quantities are 1, 16, 32 and 64.
		assertEquals("1, 16, 32, 64", h.exec("tab /es give router ").trim());
		assertEquals("1", h.exec("tab /es items ").trim());
	}
}
