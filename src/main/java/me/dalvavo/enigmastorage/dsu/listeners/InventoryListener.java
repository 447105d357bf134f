package me.dalvavo.enigmastorage.dsu.listeners;

import java.util.UUID;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSUData;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.dsu.wallterminal.WallTerminalManager;
import me.dalvavo.enigmastorage.protection.ProtectionManager;
import me.dalvavo.enigmastorage.router.RouterManager;
import me.dalvavo.enigmastorage.utils.ItemList;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * The rack view: a registered rack's inventory (titled EnigmaStorage.DSUname) or a legacy DSU chest. The terminal
 * view carries the same title and is left to WirelessListener; slot 8 (the IO item) is left to IOListener.
 */
public class InventoryListener implements Listener {
	private EnigmaStorage main;
	private BukkitTask chunkSweep;

	public InventoryListener(EnigmaStorage plugin) {
		main = plugin;
	}

	/**
	 * Lets the walls take the loaded language's text, and starts the sweep that releases the chunk held for a
	 * player (EnigmaStorage.loadedChunks) once no DSU view is open for him any more.
	 */
	public void addText() {
		DSUManager.invalidateDSUWallCache();
		chunkSweep = Bukkit.getScheduler().runTaskTimer(main, () -> {
			for (UUID id : EnigmaStorage.loadedChunks.keySet()) {
				Player p = Bukkit.getPlayer(id);
				if (p == null || !EnigmaStorage.DSUname.equals(p.getOpenInventory().getTitle())) releaseChunk(id);
			}
		}, 20L, 20L);
	}

	public void stop() {
		if (chunkSweep != null) chunkSweep.cancel();
		chunkSweep = null;
	}

	public static void releaseAllChunks() {
		for (UUID id : EnigmaStorage.loadedChunks.keySet()) releaseChunk(id);
	}

	/** Drops the player's hold; the ticket stays while another player holds the same chunk. */
	static void releaseChunk(UUID id) {
		Chunk chunk = EnigmaStorage.loadedChunks.remove(id);
		if (chunk == null || EnigmaStorage.getInstance() == null) return;
		for (Chunk other : EnigmaStorage.loadedChunks.values()) {
			if (other.getWorld().equals(chunk.getWorld()) && other.getX() == chunk.getX() && other.getZ() == chunk.getZ()) return;
		}
		chunk.removePluginChunkTicket(EnigmaStorage.getInstance());
	}

	/** A rack's inventory or a legacy DSU chest, not a terminal view. */
	private static boolean isRackView(Inventory top) {
		return DSUManager.isDSUInventory(top) && !WirelessManager.isWirelessGUI(top);
	}

	/** Items that link to a rack when right-clicked on it; their own listeners act instead of opening. */
	private static boolean linksToRacks(ItemStack hand) {
		return WirelessManager.isWirelessTerminal(hand) || WallTerminalManager.isWallTerminalItem(hand)
				|| RouterManager.isRouterItem(hand) || ItemList.compareItem(hand, ItemList.createLinkModule());
	}

	private static boolean mayOpen(Player player, Location loc, Inventory inv) {
		String denied = !ProtectionManager.canUse(player, loc) ? "wgprotected"
				: !DSUManager.canAccessDSU(player, inv) ? "notallowedtoopen" : null;
		if (denied != null) player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue(denied));
		return denied == null;
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onRackUse(PlayerInteractEvent event) {
		Block block = event.getClickedBlock();
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK || !DSURackBlock.isRack(block)) return;
		Player player = event.getPlayer();
		ItemStack hand = event.getItem();
		boolean holding = hand != null && hand.getType() != Material.AIR;
		// Sneaking with an item places it, as against any container; the note block is never tuned.
		if (holding && (player.isSneaking() || linksToRacks(hand))) return;
		event.setCancelled(true);
		if (event.getHand() != EquipmentSlot.HAND) return;

		Location loc = block.getLocation();
		Inventory inv = DSUManager.getRackInventory(loc);
		if (inv == null) {
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("dsunolongerthere"));
			return;
		}
		if (!mayOpen(player, loc, inv)) return;
		DSUManager.verifyInventory(inv, player);
		player.openInventory(inv);
		EnigmaStorage.openDSULoc.put(player.getUniqueId(), loc);
	}

	/** A legacy DSU chest: a double chest laid out as a DSU. */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onChestOpen(InventoryOpenEvent event) {
		Inventory inv = event.getInventory();
		if (!(inv.getHolder() instanceof DoubleChest) || !isRackView(inv) || !(event.getPlayer() instanceof Player player)) return;
		if (!mayOpen(player, inv.getLocation(), inv)) {
			event.setCancelled(true);
			return;
		}
		DSUManager.verifyInventory(inv, player);
		EnigmaStorage.openDSULoc.put(player.getUniqueId(), inv.getLocation());
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onClick(InventoryClickEvent event) {
		Inventory top = event.getView().getTopInventory();
		int raw = event.getRawSlot();
		if (raw < 0 || raw == DSUManager.DSU_LOCK_SLOT || !isRackView(top) || !(event.getWhoClicked() instanceof Player player)) return;
		if (raw >= top.getSize()) {
			// The player's own inventory: shift-click stores, and nothing may be collected out of the view.
			if (event.isShiftClick()) {
				event.setCancelled(true);
				shiftIn(event, player, top);
			} else if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
				event.setCancelled(true);
			}
			return;
		}
		event.setCancelled(true);
		if (DSUManager.slotToContainerIndex(raw) < 0) return;
		ClickType click = event.getClick();
		if (click != ClickType.LEFT && click != ClickType.RIGHT && !event.isShiftClick()) return;

		ItemStack current = top.getItem(raw);
		ItemStack cursor = event.getCursor();
		boolean cursorEmpty = cursor == null || cursor.getType() == Material.AIR;
		if (!DSUManager.isEmptySlot(current) && DSUData.isCell(current)) {
			if (event.isShiftClick()) {
				if (!player.getInventory().addItem(current.clone()).isEmpty()) return;
			} else if (cursorEmpty) {
				player.setItemOnCursor(current);
			} else {
				return;
			}
			top.setItem(raw, DSUManager.getEmptyBlock());
			changed(top);
		} else if (DSUManager.isEmptySlot(current) && !cursorEmpty && !event.isShiftClick()) {
			ItemStack cell = asCell(cursor);
			if (cell == null) return;
			top.setItem(raw, cell);
			cursor.setAmount(cursor.getAmount() - 1);
			player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
			changed(top);
		}
	}

	/** One of the stack as a cell (a legacy lore cell upgraded), or null if it is no cell. */
	private static ItemStack asCell(ItemStack stack) {
		ItemStack one = stack.clone();
		one.setAmount(1);
		one = DSUManager.ensureCellInitialized(one);
		return DSUData.isCell(one) ? one : null;
	}

	/** Shift-click from the player's inventory: a cell goes into the first empty cell slot, a plain item is stored. */
	private void shiftIn(InventoryClickEvent event, Player player, Inventory top) {
		ItemStack item = event.getCurrentItem();
		if (item == null || item.getType() == Material.AIR) return;
		ItemStack cell = asCell(item);
		if (cell == null) {
			ItemStack rest = item.clone();
			main.dsumanager.addItemToDSU(rest, player);
			event.setCurrentItem(rest.getAmount() > 0 ? rest : null);
			return;
		}
		for (int slot : DSUInventoryData.CELL_SLOTS) {
			if (!DSUManager.isEmptySlot(top.getItem(slot))) continue;
			top.setItem(slot, cell);
			ItemStack rest = item.clone();
			rest.setAmount(item.getAmount() - 1);
			event.setCurrentItem(rest.getAmount() > 0 ? rest : null);
			changed(top);
			return;
		}
	}

	private void changed(Inventory inv) {
		Location loc = DSUManager.getLocationForRackInventory(inv);
		if (loc != null) DSUManager.syncRackNote(loc);
		main.markRacksDirty();
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onDrag(InventoryDragEvent event) {
		Inventory top = event.getView().getTopInventory();
		if (!isRackView(top)) return;
		for (int raw : event.getRawSlots()) {
			if (raw < top.getSize()) {
				event.setCancelled(true);
				return;
			}
		}
	}

	@EventHandler
	public void onClose(InventoryCloseEvent event) {
		if (isRackView(event.getInventory())) EnigmaStorage.openDSULoc.remove(event.getPlayer().getUniqueId());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		UUID id = event.getPlayer().getUniqueId();
		EnigmaStorage.openDSULoc.remove(id);
		releaseChunk(id);
	}
}
