/*
 * Three steps drive the settings view. A click on the IO slot of a DSU records that DSU in editing
 * and opens the view on the next tick. Clicks in the view rewrite lore lines of that DSU's IO item
 * and redraw every icon from that lore. Closing the view returns to the rack, unless a right click
 * on input or output is waiting for a chat line, which typed() turns into a value before reopening
 * the view. The view holds nothing of its own, since each icon is rebuilt from the IO item. Hopper
 * moves are handled apart and read the same IO item through SettingsManager.
 */
package me.dalvavo.enigmastorage.dsu.listeners;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.StorageUtils;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.SettingsManager;
import me.dalvavo.enigmastorage.dsu.managers.SorterManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/*
 * The IO settings of a rack. Clicking the IO item (slot 8) of a DSU view opens, for the owner or an
 * admin, a one-row view with input, output, sorting, owner and lock, in the order of the IO item's
 * lore. A click changes a setting and rewrites that lore line in the rack: input and output go
 * between all and none, a right click asks for one item's name in chat; sorting steps through the
 * terminal orders; the lock toggles. Closing the view goes back to the rack view.
 * EnigmaStorage.stashedIO holds a player's settings view, openIOInv whether closing it goes back,
 * gettingInput whether he is typing the input (true) or the output (false).
 * Hoppers: a move into a sorter chest starts a sort; moves into or out of a DSU chest follow its
 * input and output settings.
 */
public class IOListener implements Listener {
	/** View slot of each setting, indexed by its lore line. */
	private static final int[] VIEW_SLOTS = {0, 2, 4, 6, 8};
	/**
	 * Label keys for the lines that settingLine builds, indexed like VIEW_SLOTS, so LABELS[2]
	 * labels the sorting line; the lock line at index 4 has no label, as change writes it bare.
	 */
	private static final String[] LABELS = {"input", "output", "sortingby", "owner"};

	private final EnigmaStorage main;
	/** The DSU inventory whose settings each player is changing. */
	private final Map<UUID, Inventory> editing = new ConcurrentHashMap<>();

	public IOListener(EnigmaStorage plugin) {
		main = plugin;
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onClick(InventoryClickEvent event) {
		if (!(event.getWhoClicked() instanceof Player player)) return;
		UUID id = player.getUniqueId();
		Inventory top = event.getView().getTopInventory();
		// The view is recognised by identity with the stashed inventory. Every click while it is
		// the top inventory is cancelled, including clicks in the player's own rows, so no item
		// can enter or leave it.
		if (top != null && top == EnigmaStorage.stashedIO.get(id)) {
			event.setCancelled(true);
			// VIEW_SLOTS is sorted, so binarySearch maps a raw slot to its setting: slot 4 gives 2
			// (sorting), while slot 3 or any slot of the player's inventory gives a negative
			// number and is ignored.
			int setting = Arrays.binarySearch(VIEW_SLOTS, event.getRawSlot());
			if (setting >= 0) change(player, setting, event.isRightClick());
			return;
		}
		// Outside the view, only a click on slot 8 of a DSU inventory matters here; it is
		// cancelled so the IO item can't be taken.
		if (event.getRawSlot() != DSUManager.DSU_LOCK_SLOT || !DSUManager.isDSUInventory(top)) return;
		event.setCancelled(true);
		ItemStack io = top.getItem(DSUManager.DSU_LOCK_SLOT);
		// An item without a lock line is not taken as an IO item: the click stays cancelled and
		// nothing opens.
		if (SettingsManager.value(io, SettingsManager.LOCK) == null) return;
		if (!mayChange(player, io)) {
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("ionotowner"));
			return;
		}
		// The DSU is remembered per player before the view exists, since openView, change and
		// typed all find it through editing.
		editing.put(id, top);
		// The view opens on the next tick rather than inside the click event.
		Bukkit.getScheduler().runTask(main, () -> openView(player));
	}

	@EventHandler
	public void onDrag(InventoryDragEvent event) {
		if (event.getView().getTopInventory() == EnigmaStorage.stashedIO.get(event.getWhoClicked().getUniqueId())) event.setCancelled(true);
	}

	private static boolean mayChange(Player player, ItemStack io) {
		// Checked again at each change and each typed item, not only on opening, so a player who
		// lost the right in the meantime changes nothing.
		return SettingsManager.getLocked(io, player) || player.hasPermission("enigmastorage.adminopen");
	}

	private void openView(Player player) {
		Inventory dsu = editing.get(player.getUniqueId());
		// With no DSU recorded, for example after the player quit, there is nothing to open.
		if (dsu == null) return;
		Inventory view = Bukkit.createInventory(null, 9,
				ChatColor.DARK_GRAY + ChatColor.stripColor(LanguageManager.getValue("dsuioconfig")));
		fill(view, dsu.getItem(DSUManager.DSU_LOCK_SLOT));
		// The view is stashed before it opens, so onClick and onDrag recognise it at once;
		// openIOInv is set after opening so that a later close of this view returns to the rack.
		EnigmaStorage.stashedIO.put(player.getUniqueId(), view);
		player.openInventory(view);
		EnigmaStorage.openIOInv.put(player.getUniqueId(), true);
	}

	private static void fill(Inventory view, ItemStack io) {
		Material[] icons = {Material.HOPPER, Material.DROPPER, Material.COMPARATOR, Material.PLAYER_HEAD, Material.TRIPWIRE_HOOK};
		String[] hints = {"iohintfilter", "iohintfilter", "iohintsort", "iohintowner", "iohintlock"};
		for (int i = 0; i < icons.length; i++) {
			ItemStack icon = new ItemStack(icons[i]);
			ItemMeta meta = icon.getItemMeta();
			// The IO item must carry at least five lore lines, one per icon; each icon takes its
			// lore line as its name, so the view mirrors the item.
			String line = io.getItemMeta().getLore().get(i);
			meta.setDisplayName(line);
			meta.setLore(Arrays.asList(ChatColor.GRAY + LanguageManager.getValue(hints[i])));
			icon.setItemMeta(meta);
			view.setItem(VIEW_SLOTS[i], icon);
		}
	}

	private void change(Player player, int setting, boolean rightClick) {
		UUID id = player.getUniqueId();
		Inventory dsu = editing.get(id);
		ItemStack io = dsu == null ? null : dsu.getItem(DSUManager.DSU_LOCK_SLOT);
		if (io == null || !mayChange(player, io)) return;
		String line;
		if (setting == SettingsManager.INPUT || setting == SettingsManager.OUTPUT) {
			if (rightClick) {
				// True sends the typed name to input, false to output. onClose sees this key and
				// does not return to the rack, and editing is kept so typed can find the DSU.
				EnigmaStorage.gettingInput.put(id, setting == SettingsManager.INPUT);
				Bukkit.getScheduler().runTask(main, () -> player.closeInventory());
				player.sendMessage(EnigmaStorage.prefix + ChatColor.YELLOW + LanguageManager.getValue("iotypeitem"));
				return;
			}
			// A left click flips between all and none; any other value, such as a typed item name,
			// becomes all.
			line = settingLine(setting, LanguageManager.getValue(
					SettingsManager.is(SettingsManager.value(io, setting), "all") ? "none" : "all"));
		} else if (setting == SettingsManager.SORTING) {
			line = settingLine(setting, WirelessManager.sortLabel(WirelessManager.cycleSort(SettingsManager.getSorting(io))));
		} else if (setting == SettingsManager.LOCK) {
			// The lock line is written without a label: when locked it becomes the green unlocked
			// text, otherwise the red locked text.
			line = SettingsManager.isLocked(io) ? ChatColor.GREEN + LanguageManager.getValue("unlocked")
					: ChatColor.RED + LanguageManager.getValue("locked");
		} else {
			// Any other setting, such as the owner line, changes nothing.
			return;
		}
		write(dsu, setting, line);
		Inventory view = EnigmaStorage.stashedIO.get(id);
		// The view is redrawn from the rewritten item so its icons show the new value.
		if (view != null) fill(view, dsu.getItem(DSUManager.DSU_LOCK_SLOT));
	}

	private static String settingLine(int setting, String value) {
		// For example, an input set to none becomes the gray localized input label, a colon, and
		// the blue localized none.
		return ChatColor.GRAY + LanguageManager.getValue(LABELS[setting]) + ": " + ChatColor.BLUE + value;
	}

	/** Rewrites one lore line of the DSU's IO item; its name and NBT stay. */
	private void write(Inventory dsu, int line, String text) {
		// The item is cloned and its lore copied into a new list before the change, then set back
		// into slot 8; markRacksDirty lets the rack save pick the change up.
		ItemStack io = dsu.getItem(DSUManager.DSU_LOCK_SLOT).clone();
		ItemMeta meta = io.getItemMeta();
		java.util.List<String> lore = new java.util.ArrayList<>(meta.getLore());
		lore.set(line, text);
		meta.setLore(lore);
		io.setItemMeta(meta);
		dsu.setItem(DSUManager.DSU_LOCK_SLOT, io);
		main.markRacksDirty();
	}

	@EventHandler
	public void onClose(InventoryCloseEvent event) {
		UUID id = event.getPlayer().getUniqueId();
		if (event.getInventory() != EnigmaStorage.stashedIO.get(id)) return;
		EnigmaStorage.stashedIO.remove(id);
		// openIOInv is removed in every case. The player goes back only when it was true and no
		// chat input is awaited; while typing, editing stays for typed.
		boolean back = Boolean.TRUE.equals(EnigmaStorage.openIOInv.remove(id));
		if (!back || EnigmaStorage.gettingInput.containsKey(id)) return;
		Inventory dsu = editing.remove(id);
		Player player = (Player) event.getPlayer();
		// The rack reopens on the next tick, not inside the close event.
		if (dsu != null) Bukkit.getScheduler().runTask(main, () -> backToRack(player, dsu));
	}

	private static void backToRack(Player player, Inventory dsu) {
		// The player may have left during that tick. openDSULoc is set again because
		// InventoryListener.onClose dropped it when the settings view replaced the rack view.
		if (!player.isOnline()) return;
		player.openInventory(dsu);
		org.bukkit.Location rack = DSUManager.getLocationForRackInventory(dsu);
		if (rack != null) EnigmaStorage.openDSULoc.put(player.getUniqueId(), rack);
	}

	/**
	 * Runs at LOWEST and cancels the message so the typed name is not broadcast. The chat event is
	 * asynchronous, so the rest runs on the main thread.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onChat(AsyncPlayerChatEvent event) {
		Player player = event.getPlayer();
		Boolean input = EnigmaStorage.gettingInput.get(player.getUniqueId());
		if (input == null) return;
		event.setCancelled(true);
		String text = event.getMessage().trim();
		Bukkit.getScheduler().runTask(main, () -> typed(player, input, text));
	}

	/** The item name typed for the input or output; "all" and "none" are taken too. */
	private void typed(Player player, boolean input, String text) {
		UUID id = player.getUniqueId();
		// The wait ends before anything is checked, so later chat goes back to normal even after
		// an unknown name.
		EnigmaStorage.gettingInput.remove(id);
		Inventory dsu = editing.get(id);
		ItemStack io = dsu == null ? null : dsu.getItem(DSUManager.DSU_LOCK_SLOT);
		if (io == null || !mayChange(player, io)) return;
		// "all" and "none" are matched through SettingsManager.is and stored as the localized
		// words.
		String value = SettingsManager.is(text, "all") ? LanguageManager.getValue("all")
				: SettingsManager.is(text, "none") ? LanguageManager.getValue("none") : null;
		if (value == null) {
			Material mat = SettingsManager.parseMaterial(text);
			// An unknown name or AIR writes nothing but sends itemnotfound; the view reopens
			// either way.
			if (mat == null || mat == Material.AIR) {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
						+ LanguageManager.getValue("itemnotfound").replace("{name}", ChatColor.stripColor(text)));
			} else {
				// A material is stored by its readable name, so OAK_LOG is stored as Oak Log.
				value = StorageUtils.matToString(mat);
			}
		}
		int setting = input ? SettingsManager.INPUT : SettingsManager.OUTPUT;
		if (value != null) write(dsu, setting, settingLine(setting, value));
		// openView does nothing if editing no longer holds the DSU.
		openView(player);
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		UUID id = event.getPlayer().getUniqueId();
		// All four maps keyed by the player are cleared, so no view, DSU or pending chat input
		// outlives him.
		editing.remove(id);
		EnigmaStorage.gettingInput.remove(id);
		EnigmaStorage.stashedIO.remove(id);
		EnigmaStorage.openIOInv.remove(id);
	}

	// ── Hoppers ──────────────────────────────────────────────────────────

	@EventHandler(ignoreCancelled = true)
	public void onHopper(InventoryMoveItemEvent event) {
		Inventory from = event.getSource();
		Inventory to = event.getDestination();
		// A move into a sorter is not cancelled; it only triggers a sort, limited by
		// minTimeSinceLastSortHopper.
		if (SorterManager.isSorter(to)) {
			main.sorterUpdateManager.sortItems(to, EnigmaStorage.minTimeSinceLastSortHopper);
		} else if (DSUManager.isDSUInventory(to)) {
			// The vanilla move is always cancelled; items reach the DSU only through
			// addToDSUSilent, working on a copy of the moved stack.
			event.setCancelled(true);
			ItemStack moved = event.getItem().clone();
			int offered = moved.getAmount();
			if (!SettingsManager.canInput(to.getItem(DSUManager.DSU_LOCK_SLOT), moved.getType())) return;
			if (!DSUManager.addToDSUSilent(moved, to)) return;
			// Whatever is left in the copy was not stored, and only the difference is taken from
			// the source: 1 offered and 0 left removes 1. Nothing is removed if input is refused
			// or addToDSUSilent returns false.
			from.removeItem(new ItemStack(moved.getType(), offered - moved.getAmount()));
			main.dsuupdatemanager.updateItems(to, moved.getType());
		} else if (DSUManager.isDSUInventory(from)) {
			event.setCancelled(true);
			ItemStack io = from.getItem(DSUManager.DSU_LOCK_SLOT);
			// Out of a DSU, only the first type that output allows and that yields items is moved,
			// up to the event's amount. What the destination rejects goes back into the DSU, and
			// the handler returns after that one type.
			for (Material mat : DSUManager.getTotalTypes(from)) {
				if (!SettingsManager.canOutput(io, mat)) continue;
				int taken = DSUManager.takeItems(mat, from, event.getItem().getAmount());
				if (taken <= 0) continue;
				for (ItemStack rest : to.addItem(new ItemStack(mat, taken)).values()) {
					DSUManager.addToDSUSilent(rest, from);
				}
				main.dsuupdatemanager.updateItems(from, mat);
				return;
			}
		}
	}
}
