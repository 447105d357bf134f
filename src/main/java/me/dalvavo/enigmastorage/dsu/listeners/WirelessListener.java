/*
 * Right-clicking with a wireless terminal, wall terminal or router item either writes a rack's
 * coordinates into the held item, or, for a linked terminal used away from a rack, opens that
 * DSU's terminal view. It only opens after protection and signal checks pass. Clicks in an open
 * view are cancelled and turned into DSU operations: storing a stack, taking a stack, paging,
 * cycling the sort or opening the workbench. After each of these except the workbench, every open
 * view of the same DSU is rebuilt. Each view's page is kept in EnigmaStorage.wirelessPages and its
 * DSU in WirelessManager.wirelessToDSU, and closing the view removes both entries.
 */
package me.dalvavo.enigmastorage.dsu.listeners;

import java.util.Map;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.DSUUpdateManager;
import me.dalvavo.enigmastorage.dsu.managers.SorterManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.dsu.wallterminal.WallTerminalManager;
import me.dalvavo.enigmastorage.protection.ProtectionManager;
import me.dalvavo.enigmastorage.recipe.WorkbenchManager;
import me.dalvavo.enigmastorage.router.MeshNode;
import me.dalvavo.enigmastorage.router.RouterManager;
import me.dalvavo.enigmastorage.router.RouterNetworkManager;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Links terminals, wall terminals and routers at a rack, opens a linked terminal's DSU as the
 * terminal view and handles that view's clicks; closing a sorter chest sorts it.
 */
public class WirelessListener implements Listener {
	/**
	 * The plugin, used to schedule the workbench opening and to reach its sorter update manager.
	 */
	private EnigmaStorage main;

	public WirelessListener(EnigmaStorage plugin) {
		main = plugin;
	}

	// Runs before RouterListener's placement (HIGH), which skips cancelled events.
	@EventHandler(priority = EventPriority.LOW)
	private void onRightClick(PlayerInteractEvent event) {
		// The off-hand fires its own interact event; skipping it keeps a click to one link or one
		// opening.
		if (event.getHand() != EquipmentSlot.HAND) {
			return;
		}
		if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
			return;
		}
		ItemStack hand = event.getItem();
		boolean terminal = WirelessManager.isWirelessTerminal(hand);
		boolean wall = WallTerminalManager.isWallTerminalItem(hand);
		// A router item can only take the rack-link branch below; used anywhere else, the event is
		// left alone.
		if (!terminal && !wall && !RouterManager.isRouterItem(hand)) {
			return;
		}
		Player player = event.getPlayer();
		Block block = event.getClickedBlock();
		// Only wireless terminals can count as linked, so wall terminals and routers always relink
		// when a rack is clicked.
		boolean linked = terminal && WirelessManager.isLinkedTerminal(hand);

		// A linked terminal swaps its link to another rack only when sneaking ("shiftswap").
		if (event.getAction() == Action.RIGHT_CLICK_BLOCK && DSURackBlock.isRack(block) && (!linked || player.isSneaking())) {
			// Cancelling stops the click from also acting on the rack block itself.
			event.setCancelled(true);
			linkAtRack(player, hand, block, terminal, wall);
		} else if (terminal) {
			// A terminal used away from a rack is cancelled even when unlinked, so it does
			// nothing.
			event.setCancelled(true);
			if (linked) {
				openTerminal(player, hand);
			}
		}
	}

	/**
	 * The checks run in order (the rack still exists, the region allows use, the player may access
	 * this DSU), and the first failure sends its message and leaves the item unchanged.
	 */
	private void linkAtRack(Player player, ItemStack hand, Block block, boolean terminal, boolean wall) {
		Location loc = block.getLocation();
		Inventory rackInv = DSUManager.getRackInventory(loc);
		if (rackInv == null) {
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("dsunolongerthere"));
			return;
		}
		if (!ProtectionManager.canUse(player, loc)) {
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("wgprotected"));
			return;
		}
		if (!DSUManager.canAccessDSU(player, rackInv)) {
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("notallowedtoopen"));
			return;
		}
		if (terminal) {
			WirelessManager.updateTerminal(hand, block.getX(), block.getY(), block.getZ(), block.getWorld());
		} else if (wall) {
			WallTerminalManager.updateWallTerminal(hand, block.getX(), block.getY(), block.getZ(), block.getWorld());
		} else {
			// linkAnchor returns a stack, which is written to the main hand below in place of the
			// held one; the two terminal updates work on the held stack.
			hand = RouterManager.linkAnchor(hand, block.getX(), block.getY(), block.getZ(), block.getWorld());
		}
		player.getInventory().setItemInMainHand(hand);
		player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("linksaved"));
	}

	private void openTerminal(Player player, ItemStack terminal) {
		Inventory dsuInv = WirelessManager.findDSUFromTerminal(terminal, player);
		if (dsuInv == null) {
			return;
		}
		Location rackLoc = DSUManager.getLocationForRackInventory(dsuInv);
		// A rack's location is used when there is one, and a legacy DSU chest falls back to its
		// own inventory location. If both are null, the protection check is skipped, covered is
		// false and no_signal is sent.
		Location dsuLoc = rackLoc != null ? rackLoc : dsuInv.getLocation();
		if (dsuLoc != null && !ProtectionManager.canUse(player, dsuLoc)) {
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("wgprotected"));
			return;
		}
		// A rack reaches through its router mesh; a legacy DSU chest only within the rack range.
		boolean covered = rackLoc != null
				? RouterNetworkManager.isPointCovered(rackLoc, player.getLocation())
				: dsuLoc != null && RouterNetworkManager.withinZone(player.getLocation(),
						new MeshNode(MeshNode.Kind.RACK, dsuLoc, EnigmaStorage.rackRange, null));
		if (!covered) {
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("no_signal"));
			return;
		}
		reopenTerminal(player, dsuInv);
	}

	/**
	 * Opens the terminal view of a DSU on page 1, holding the DSU's chunk; InventoryListener's sweep
	 * releases it once no such view is open.
	 */
	public static void reopenTerminal(Player player, Inventory dsuInv) {
		// The view is opened on page 1 first. When the DSU's location has a world, the chunk held
		// for this player is released before a ticket on the DSU's chunk is added and stored under
		// the player's UUID; without a world, no chunk is held.
		WirelessManager.openWirelessGUI(player, dsuInv, 1);
		Location loc = DSUUpdateManager.findLocForInv(dsuInv);
		if (loc != null && loc.getWorld() != null) {
			InventoryListener.releaseChunk(player.getUniqueId());
			Chunk chunk = loc.getChunk();
			chunk.addPluginChunkTicket(EnigmaStorage.getInstance());
			EnigmaStorage.loadedChunks.put(player.getUniqueId(), chunk);
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	private void onTerminalClick(InventoryClickEvent event) {
		Inventory gui = event.getView().getTopInventory();
		Inventory dsuInv = WirelessManager.getDSUForWireless(gui);
		// A null DSU means the top inventory is not a terminal view.
		if (dsuInv == null || !(event.getWhoClicked() instanceof Player)) {
			return;
		}
		Player player = (Player) event.getWhoClicked();
		// Raw slots below the top size belong to the view; in a 54-slot view, raw slot 60 is in
		// the player's inventory.
		boolean top = event.getRawSlot() < gui.getSize();

		// Plain clicks in the player's own inventory stay vanilla.
		if (!top && !event.isShiftClick() && event.getAction() != InventoryAction.COLLECT_TO_CURSOR) {
			return;
		}
		// Past here the click is always cancelled; its effect comes only from the branches below.
		event.setCancelled(true);
		// Double-clicks and keys (number, drop) never move anything in or out of the view.
		if (event.getRawSlot() < 0 || event.getAction() == InventoryAction.COLLECT_TO_CURSOR || event.getClick().isKeyboardClick()) {
			return;
		}

		// A copy is stored and the clicked slot gets back what did not fit; for example, 64
		// cobblestone with room for 40 leaves 24 in the slot, and 0 left empties it.
		if (!top) {
			ItemStack item = event.getCurrentItem();
			if (item == null || item.getType() == Material.AIR) {
				return;
			}
			item = item.clone();
			store(player, item, dsuInv);
			event.getClickedInventory().setItem(event.getSlot(), item.getAmount() > 0 ? item : null);
		} else if (player.getItemOnCursor() != null && player.getItemOnCursor().getType() != Material.AIR) {
			ItemStack cursor = player.getItemOnCursor().clone();
			store(player, cursor, dsuInv);
			player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
		} else if (event.getRawSlot() == DSUUpdateManager.WIRELESS_PREV_SLOT || event.getRawSlot() == DSUUpdateManager.WIRELESS_NEXT_SLOT) {
			// Previous on page 1 gives 0, which is clamped to 1; next has no upper bound here, and
			// refreshViews caps it at the page count.
			int page = EnigmaStorage.wirelessPages.getOrDefault(gui, 1) + (event.getRawSlot() == DSUUpdateManager.WIRELESS_NEXT_SLOT ? 1 : -1);
			EnigmaStorage.wirelessPages.put(gui, Math.max(1, page));
		} else if (event.getRawSlot() == DSUUpdateManager.WIRELESS_SORT_SLOT) {
			String current = WirelessManager.getPlayerSort(player, dsuInv);
			EnigmaStorage.playerSortPrefs.put(player.getUniqueId(), WirelessManager.cycleSort(current));
		} else if (event.getRawSlot() == DSUUpdateManager.WIRELESS_WORKBENCH_SLOT) {
			// The DSU is stashed for the workbench, which opens a tick later outside this click;
			// if opening fails, the stash is cleared. The return skips the refresh.
			EnigmaStorage.stashedDSU.put(player.getUniqueId(), dsuInv);
			Bukkit.getScheduler().runTask(main, () -> {
				if (!WorkbenchManager.openWorkbench(player)) {
					EnigmaStorage.stashedDSU.remove(player.getUniqueId());
				}
			});
			return;
		} else if (DSUUpdateManager.isDSUOutputItem(event.getCurrentItem())) {
			take(player, event.getCurrentItem().getType(), dsuInv, event.isShiftClick());
		} else {
			return;
		}
		refreshViews(dsuInv);
	}

	/** Stores a plain stack; the stack is shrunk to what did not fit. */
	private void store(Player player, ItemStack item, Inventory dsuInv) {
		// The full message is sent only when addToDSU returns true and some of the stack is still
		// left.
		if (DSUManager.addToDSU(item, dsuInv, player) && item.getAmount() > 0) {
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("containersfull"));
		}
	}

	/** Takes up to a stack of real items: to the cursor, or with shift into the inventory. */
	private void take(Player player, Material mat, Inventory dsuInv, boolean shift) {
		// Takes at most one max-size stack of the material. The cursor is always empty here,
		// because a full cursor is handled by the branch before.
		int taken = DSUManager.takeItems(mat, dsuInv, mat.getMaxStackSize());
		if (taken <= 0) {
			return;
		}
		ItemStack stack = new ItemStack(mat, taken);
		if (!shift) {
			player.setItemOnCursor(stack);
			return;
		}
		// What does not fit into the inventory goes back into the DSU.
		for (ItemStack rest : player.getInventory().addItem(stack).values()) {
			DSUManager.addToDSUSilent(rest, dsuInv);
		}
	}

	/** Rebuilds every open terminal view of this DSU, keeping each on a page that exists. */
	private static void refreshViews(Inventory dsuInv) {
		// The page count is worked out once and used for every view of this DSU.
		int totalPages = WirelessManager.pageCount(dsuInv);
		for (Map.Entry<Inventory, Inventory> e : WirelessManager.wirelessToDSU.entrySet()) {
			if (e.getValue() != dsuInv) {
				continue;
			}
			Inventory gui = e.getKey();
			// The first viewer is passed when it is a player, otherwise null.
			Player viewer = gui.getViewers().isEmpty() || !(gui.getViewers().get(0) instanceof Player)
					? null : (Player) gui.getViewers().get(0);
			// A view whose page no longer exists moves to the last page; for example, page 5 with
			// 3 pages becomes page 3.
			int page = Math.min(EnigmaStorage.wirelessPages.getOrDefault(gui, 1), totalPages);
			EnigmaStorage.wirelessPages.put(gui, page);
			WirelessManager.buildWirelessGUIInPlace(gui, dsuInv, page, viewer);
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	private void onTerminalDrag(InventoryDragEvent event) {
		Inventory gui = event.getView().getTopInventory();
		if (!WirelessManager.isWirelessGUI(gui)) {
			return;
		}
		// A drag is cancelled if it touches any slot of the view; drags only within the player's
		// own inventory go through.
		for (int slot : event.getRawSlots()) {
			if (slot < gui.getSize()) {
				event.setCancelled(true);
				return;
			}
		}
	}

	@EventHandler
	private void onClose(InventoryCloseEvent event) {
		Inventory inv = event.getInventory();
		if (WirelessManager.isWirelessGUI(inv)) {
			// Dropping both entries stops refreshViews from rebuilding a closed view and stops the
			// maps from keeping closed inventories.
			WirelessManager.wirelessToDSU.remove(inv);
			EnigmaStorage.wirelessPages.remove(inv);
		} else if (SorterManager.isSorter(inv)) {
			main.sorterUpdateManager.sortItems(inv, EnigmaStorage.minTimeSinceLastSortPlayer);
		}
	}
}
