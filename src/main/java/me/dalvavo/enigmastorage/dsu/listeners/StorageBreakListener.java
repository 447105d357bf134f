/*
 * One BlockBreakEvent handler covers sorter chests and racks. A sorter only loses its cache entry
 * and then breaks normally. A rack break is first checked against protection and access. It then
 * replaces the vanilla drops with the Server Rack item plus the installed cells and closes every
 * view of the rack. Finally it removes the rack from DSUManager, the block's NBT and the router
 * network, and marks racks for saving.
 */
package me.dalvavo.enigmastorage.dsu.listeners;

import java.util.ArrayList;
import java.util.List;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSUData;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.SorterManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTBlock;
import me.dalvavo.enigmastorage.protection.ProtectionManager;
import me.dalvavo.enigmastorage.router.RouterNetworkManager;
import me.dalvavo.enigmastorage.utils.ItemList;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Breaking a rack drops the Server Rack item and its installed cells (their contents are in their NBT);
 * the walls, placeholders and IO item go with the rack. Breaking a sorter forgets its cached targets.
 */
public class StorageBreakListener implements Listener {
	private EnigmaStorage main;

	public StorageBreakListener(EnigmaStorage plugin) {
		main = plugin;
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBreak(BlockBreakEvent event) {
		Block block = event.getBlock();
		// The sorter's cache entry is keyed by its chest inventory's location; the break then goes
		// on as in vanilla, drops included.
		if (block.getState() instanceof Chest chest && SorterManager.isSorter(chest.getInventory())) {
			EnigmaStorage.sorterLocationCache.remove(chest.getInventory().getLocation());
			return;
		}
		Location loc = block.getLocation();
		Inventory inv = DSUManager.getRackInventory(loc);
		// A rack block with no registered inventory still breaks and drops the Server Rack item.
		if (inv == null && !DSURackBlock.isRack(block)) return;

		Player player = event.getPlayer();
		// Build rights are checked first; access to the DSU is checked only when an inventory
		// exists.
		String denied = !ProtectionManager.canBuild(player, loc) ? "wgprotected"
				: inv != null && !DSUManager.canAccessDSU(player, inv) ? "notallowedtoopen" : null;
		if (denied != null) {
			event.setCancelled(true);
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue(denied));
			return;
		}

		event.setDropItems(false);
		List<ItemStack> drops = new ArrayList<>();
		drops.add(ItemList.createServerRack());
		if (inv != null) {
			// Viewers go first, so that nothing is moved out of the rack while its cells drop.
			for (Inventory view : new ArrayList<>(WirelessManager.wirelessToDSU.keySet())) {
				// Terminal views mapped to this rack are matched by identity and closed before the
				// rack's own viewers.
				if (WirelessManager.wirelessToDSU.get(view) == inv) closeViews(view);
			}
			closeViews(inv);
			for (int slot : DSUInventoryData.CELL_SLOTS) {
				ItemStack cell = inv.getItem(slot);
				if (DSUData.isCell(cell)) drops.add(cell);
			}
			// The rack inventory is emptied after its cells are collected, so they drop only once.
			inv.clear();
			DSUManager.removeRack(loc);
		}
		for (ItemStack drop : drops) block.getWorld().dropItemNaturally(loc, drop);
		try {
			// Any failure while removing the NBT key is ignored; the drops and the rack removal
			// are already done by then.
			new NBTBlock(block).getData().removeKey(DSURackBlock.NBT_RACK_KEY);
		} catch (Exception ignored) { }
		RouterNetworkManager.onRackRemoved(loc);
		main.markRacksDirty();
	}

	private static void closeViews(Inventory inv) {
		for (HumanEntity viewer : new ArrayList<>(inv.getViewers())) viewer.closeInventory();
	}
}
