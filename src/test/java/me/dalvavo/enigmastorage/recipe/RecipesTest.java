/*
 * Checks the plugin's custom recipes from end to end: the /es commands that list and give them,
 * the workbench GUI reached from a crafting table, the recipe book with its pages, the recipe
 * creator with remove, and CustomRecipe's matching, consuming and YAML round trip. Each test gets
 * a new server folder with the update checker turned off and works through Steve by click, chat
 * and command lines. recipe(name) finds a registered recipe by its permission string, and place()
 * lays out ingredients by hand the way a player would. The later tests build on slot constants
 * from WorkbenchManager, BookManager, RecipeCreator and DSUUpdateManager, not on fixed numbers.
 */
package me.dalvavo.enigmastorage.recipe;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import host.Host;
import me.dalvavo.enigmastorage.dsu.managers.DSUUpdateManager;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Recipes, the workbench, the recipe book and the recipe creator. */
class RecipesTest {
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

	Inventory view() { return steve.getOpenInventory().getTopInventory(); }

	static CustomRecipe recipe(String name) {
		// Returns null when no recipe has that permission, which the removal check relies on.
		return RecipeRegistry.getRecipes().stream().filter(r -> r.getPermission().equals(name)).findFirst().orElse(null);
	}

	/** By hand: takes the stack of inventory slot inv, puts one item on each raw slot, puts the rest back. */
	void place(int inv, int... slots) {
		h.exec("click Steve inv" + inv);
		// A right click lays one item on a slot, so the stack must hold at least as many items as
		// there are slots.
		for (int slot : slots) h.exec("click Steve " + slot + " right");
		h.exec("click Steve inv" + inv);
	}

	@Test void recipesAndCraft() {
		String list = h.exec("es recipes");
		assertTrue(list.contains("server_rack") && list.contains("wireless_terminal") && list.contains("memory_cell_64k"), list);
		h.exec("es craft Steve wireless_terminal 2");
		ItemStack terminal = recipe("wireless_terminal").getResult();
		// This counts inventory slots similar to the result, not items, so the two terminals must
		// end up in separate slots.
		assertEquals(2, Arrays.stream(steve.getInventory().getContents()).filter(terminal::isSimilar).count());
		assertTrue(h.exec("es craft Steve nosuch").contains("Recipe 'nosuch' not found."));
	}

	@Test void workbenchCraftsWithPermission() {
		// the workbench at a crafting table: RIR / ICI / RIR
		h.exec("setblock 2 64 0 crafting_table");
		h.exec("give Steve redstone 4");
		h.exec("give Steve iron_ingot 4");
		h.exec("give Steve crafting_table 1");
		h.exec("use Steve 2 64 0 up");
		// Raw slots 1 to 9 are the table's 3 by 3 grid, row by row: redstone goes to the corners,
		// iron to the edges and the crafting table to the centre.
		place(0, 1, 3, 7, 9);
		place(1, 2, 4, 6, 8);
		place(2, 5);
		h.exec("click Steve 0");
		// Raw slot 0 is the table's result, which is taken and put into player slot 8.
		h.exec("click Steve inv8");
		h.exec("close Steve");
		assertTrue(steve.getInventory().getItem(8).isSimilar(RecipeRegistry.getWorkbench().getResult()));
		// a terminal's ingredients on its grid: GEG / RQR / III
		h.exec("slot Steve 8");
		// Using the workbench from hotbar slot 8 in the air opens the plugin's own workbench view.
		h.exec("use Steve air");
		// Given in this order, the items fill player slots 0 to 4, which is the order the place
		// calls below expect.
		for (String item : new String[] {"glass 2", "ender_pearl 1", "redstone 2", "quartz 1", "iron_ingot 3"}) h.exec("give Steve " + item);
		place(0, 1, 3);
		place(1, 2);
		// The workbench grid uses raw slots 1 to 3, 10 to 12 and 19 to 21, one row of three per
		// line.
		place(2, 10, 12);
		place(3, 11);
		place(4, 19, 20, 21);
		h.exec("perm Steve enigmastorage.craft.wireless_terminal false");
		h.ticks(6);
		// The result is worked out again over the next ticks, and a denied craft permission leaves
		// the result slot empty.
		assertNull(view().getItem(WorkbenchManager.RESULT_SLOT));
		h.exec("perm Steve enigmastorage.craft.wireless_terminal unset");
		h.ticks(6);
		ItemStack terminal = recipe("wireless_terminal").getResult();
		assertEquals(terminal, view().getItem(WorkbenchManager.RESULT_SLOT));
		h.exec("click Steve " + WorkbenchManager.RESULT_SLOT);
		assertEquals(terminal, steve.getItemOnCursor());
		// Taking the result uses up one of each ingredient, clearing all nine cells and the
		// result.
		for (int slot : WorkbenchManager.GRID_SLOTS) assertNull(view().getItem(slot));
		assertNull(view().getItem(WorkbenchManager.RESULT_SLOT));
	}

	@Test void bookPagesAndRecipe() {
		// The 40 extra recipes make the book run past its first page.
		for (int i = 0; i < 40; i++) RecipeRegistry.addRecipe(new CustomRecipe("extra" + i, new ItemStack(Material.DIRT), new ItemStack[] {new ItemStack(Material.STONE)}));
		h.exec("as Steve /es book");
		assertTrue(steve.getOpenInventory().getTitle().contains("Recipe Book"));
		assertEquals(recipe("server_rack").getResult(), view().getItem(0));
		h.exec("click Steve " + DSUUpdateManager.WIRELESS_NEXT_SLOT);
		h.ticks(1);
		assertEquals(new ItemStack(Material.DIRT), view().getItem(0));
		assertNull(view().getItem(3));
		h.exec("click Steve " + DSUUpdateManager.WIRELESS_PREV_SLOT);
		h.ticks(1);
		// Clicking an entry opens that recipe's view; entry 1 is the wireless terminal.
		h.exec("click Steve 1");
		h.ticks(1);
		CustomRecipe terminal = recipe("wireless_terminal");
		for (int i = 0; i < 9; i++) assertEquals(terminal.getIngredients()[i], view().getItem(WorkbenchManager.GRID_SLOTS[i]));
		// nothing can be taken
		h.exec("click Steve 1");
		h.exec("click Steve 15 shift");
		// Neither a plain click nor a shift-click lets anything leave the recipe view.
		assertTrue(CustomRecipe.isEmpty(steve.getItemOnCursor()));
		assertTrue(Arrays.stream(steve.getInventory().getContents()).allMatch(CustomRecipe::isEmpty));
		h.exec("click Steve " + BookManager.BACK_SLOT);
		h.ticks(1);
		assertEquals(recipe("server_rack").getResult(), view().getItem(0));
	}

	@Test void creatorMakesSavesAndRemoves() {
		h.exec("op Steve");
		h.exec("give Steve dirt 3");
		h.exec("give Steve diamond 1");
		h.exec("as Steve /es book");
		h.exec("click Steve " + BookManager.CREATE_SLOT);
		h.ticks(1);
		// Slot 1 is listed twice, so it gets two dirt, and the last dirt goes back into player
		// slot 0.
		place(0, 1, 1);
		place(1, WorkbenchManager.RESULT_SLOT);
		h.exec("click Steve " + RecipeCreator.SAVE_SLOT);
		h.ticks(1);
		// Saving gives the grid's items back, so the remaining dirt plus the two from the grid
		// make 3.
		assertEquals(new ItemStack(Material.DIRT, 3), steve.getInventory().getItem(0));
		// The name of the new recipe is read from Steve's next chat line.
		h.exec("chat Steve dirtgem");
		assertTrue(h.ticks(1).contains("Recipe dirtgem saved."));
		assertTrue(h.exec("es recipes").contains("dirtgem"));
		h.stop();
		// A full restart in the same folder shows that the recipe was written to disk, keeping the
		// amount of 2.
		h = Host.startInProcess(dir);
		steve = h.player("Steve");
		CustomRecipe dirtgem = recipe("dirtgem");
		assertEquals(new ItemStack(Material.DIRT, 2), dirtgem.getIngredients()[0]);
		assertEquals(new ItemStack(Material.DIAMOND), dirtgem.getResult());
		h.exec("op Steve");
		h.exec("as Steve /es book");
		// The book slot comes from the recipe's place in the registry, which assumes the recipe is
		// on the first page.
		h.exec("click Steve " + DSUUpdateManager.WIRELESS_PAGE_SLOTS[RecipeRegistry.getRecipes().indexOf(dirtgem)]);
		h.ticks(1);
		h.exec("click Steve " + BookManager.REMOVE_SLOT);
		assertNull(recipe("dirtgem"));
		assertFalse(h.exec("es recipes").contains("dirtgem"));
	}

	/** Matching rules: the shape anywhere on the grid, nothing else on it, at least each cell's amount. */
	@Test void matchingRules() {
		CustomRecipe r = new CustomRecipe("x", new ItemStack(Material.DIAMOND),
				new ItemStack[] {new ItemStack(Material.DIRT, 2), new ItemStack(Material.STONE)});
		ItemStack[] grid = new ItemStack[9];
		grid[4] = new ItemStack(Material.DIRT, 3);
		grid[5] = new ItemStack(Material.STONE);
		assertTrue(r.matches(grid));
		// Consuming takes each cell's amount: 3 - 2 leaves 1 dirt, and 1 - 1 leaves 0 stone.
		r.consume(grid);
		assertEquals(1, grid[4].getAmount());
		assertEquals(0, grid[5].getAmount());
		grid[5] = new ItemStack(Material.STONE);
		assertFalse(r.matches(grid)); // one dirt is too few
		grid[4].setAmount(2);
		grid[8] = new ItemStack(Material.STONE);
		assertFalse(r.matches(grid)); // something else on the grid
		grid = new ItemStack[9];
		grid[2] = new ItemStack(Material.DIRT, 2);
		// Cell 2 ends the top row, so the stone cell would have to sit past the grid's edge.
		assertFalse(r.matches(grid)); // the shape does not fit from there
	}

	@Test void serializationRoundTrip() throws Exception {
		CustomRecipe rack = recipe("server_rack");
		YamlConfiguration out = new YamlConfiguration();
		// The recipe is written to YAML text and read back, and then permission, result and every
		// ingredient must be equal.
		out.set("r", rack);
		YamlConfiguration in = new YamlConfiguration();
		in.loadFromString(out.saveToString());
		CustomRecipe back = (CustomRecipe) in.get("r");
		assertEquals(rack.getPermission(), back.getPermission());
		assertEquals(rack.getResult(), back.getResult());
		assertArrayEquals(rack.getIngredients(), back.getIngredients());
	}
}
