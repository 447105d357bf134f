/*
 * Turns placed server rack items into registered racks, turns empty double chests into sorters
 * with a sorter wrench, and records a clicked rack's or sorter's location onto a link module.
 * Placement goes through a permission check and a protection check, then marks the block as a
 * rack, creates and registers its inventory, and asks the router network to recompute.
 * Right-clicks go to the wrench path or the link-module path depending on the main-hand item. Both
 * paths send the player a localized message on every outcome. A sorter is only a chest whose
 * custom name equals the plugin's sorter name, so creating and detecting one both rely on that
 * name.
 */
package me.dalvavo.enigmastorage.dsu.listeners;

import java.util.Arrays;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.protection.ProtectionManager;
import me.dalvavo.enigmastorage.router.RouterNetworkManager;
import me.dalvavo.enigmastorage.utils.ItemList;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class WrenchListener implements Listener {
	private EnigmaStorage main;

	public WrenchListener(EnigmaStorage plugin) {
		main = plugin;
	}
	
	/**
	 * ignoreCancelled skips placements another listener already cancelled, and HIGHEST priority
	 * lets lower-priority listeners decide first.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	private void onServerRackPlace(BlockPlaceEvent event) {
		ItemStack inHand = event.getItemInHand();
		if (!ItemList.isServerRackItem(inHand)) {
			return;
		}
		
		Player player = event.getPlayer();
		
		if (!player.hasPermission("enigmastorage.create")) {
			event.setCancelled(true);
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("nopermission"));
			return;
		}
		
		Block placed = event.getBlockPlaced();
		if (!ProtectionManager.canBuild(player, placed.getLocation())) {
			event.setCancelled(true);
			player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("wgprotected"));
			return;
		}
		
		// The rack block is marked before its inventory is created and registered, so
		// verifyInventory and the network recompute see a registered rack.
		DSURackBlock.place(placed);
		
		Inventory rackInv = DSUManager.createRackInventory(placed.getLocation());
		DSUManager.registerRack(placed.getLocation(), rackInv);
		
		DSUManager.verifyInventory(rackInv, player);
		
		RouterNetworkManager.requestRecompute(placed.getLocation());
		
		player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("dsucreate"));
	}
	
	/**
	 * Without ignoreCancelled this handler also runs for interactions already cancelled by other
	 * listeners.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	private void onWrenchUse(PlayerInteractEvent event) {
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
			return;
		}
		
		Player player = event.getPlayer();

		ItemStack hand = player.getInventory().getItemInMainHand();
		
		// Fresh reference items are built on each click only to compare against the held item.
		ItemStack sorterWrench = ItemList.createSorterWrench();
		ItemStack linkModule = ItemList.createLinkModule();
		
		Block block = event.getClickedBlock();
		
		if (block == null) {
			return;
		}
		
		if (ItemList.compareItem(hand, sorterWrench)) {
			if (block.getType() != Material.CHEST) {
				return;
			}
			
			// A denied permission returns before the event is cancelled, so the chest opens
			// normally.
			if (!player.hasPermission("enigmastorage.create")) {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("nopermission")); 
				return;
			}
			
			// The event is cancelled from here on, so the chest does not open even when a later
			// check fails.
			event.setCancelled(true);
			
			if (!ProtectionManager.canBuild(player, block.getLocation())) {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("wgprotected")); 
				return;
			}
			
			if (!canPlayerModifyBlock(player, block)) {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("nopermission"));
				return;
			}
			
			if (!isInventoryEmpty(block)) {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("chestmustbeempty"));
				return;
			}
			
			// A single chest holds 27 slots and a double chest 54, so any other size is rejected.
			if (sizeOfInventory(block) != 54) {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("chestmustbedouble"));
				return;
			}
			
			createSorter(block);

			// Setting the amount to zero uses up the whole main-hand wrench stack.
			player.getInventory().getItemInMainHand().setAmount(0);
			player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("sortercreate"));
			
		} else if (ItemList.compareItem(hand, linkModule)) {
			// Unlike the wrench path, this cancels before the permission check, so a link module
			// never opens the clicked block.
			event.setCancelled(true);
			
			if (!player.hasPermission("enigmastorage.create")) {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("nopermission")); 
				return;
			}
			
			if (!ProtectionManager.canUse(player, block.getLocation())) {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("wgprotected")); 
				return;
			}
			
			if (DSURackBlock.isRack(block)) {
				writeLinkCoords(hand, block);
				player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("linksaved"));
			} else if (block.getType() == Material.CHEST && isSorter(block)) {
				writeLinkCoords(hand, block);
				player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("linksaved"));
			} else {
				player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("notadsu"));
			}
		}
	}
	
	private static void writeLinkCoords(ItemStack linkModule, Block block) {
		ItemMeta meta = linkModule.getItemMeta();
		// The lore shows the target as world name and block coordinates, e.g. "world 10 64 -5",
		// and replaces any earlier lore.
		meta.setLore(Arrays.asList(ChatColor.BLUE + String.format("%s %s %s %s", block.getWorld().getName(), block.getX(), block.getY(), block.getZ())));
		linkModule.setItemMeta(meta);
		
		// The same coordinates and world are also written through WirelessManager, so the lore
		// serves as a readable copy for the player.
		WirelessManager.writeLinkToNBT(linkModule, block.getX(), block.getY(), block.getZ(), block.getWorld());
	}
	
	private static boolean isInventoryEmpty(Block block) {
		Inventory inv = getInventoryFromBlock(block);
	    // A slot counts as occupied when getItem returns non-null, and the first occupied slot
	    // ends the scan.
	    for (int i = 0; i < inv.getSize(); i++) {
	        if (inv.getItem(i) != null) {
	        	return false;
	        }
	    }
	    
	    return true;
	}
	
	private static int sizeOfInventory(Block block) {
		return getInventoryFromBlock(block).getSize();
	}
	
	private void createSorter(Block block) {
		if (!(block.getState() instanceof Chest)) {
	    	return;
	    }
		
	    Chest chest = (Chest) block.getState();
	    	
	    // getState returns a snapshot, so the name is only applied once update writes it back.
	    chest.setCustomName(EnigmaStorage.sortername);
	    // update(true, false) forces the write without applying physics.
	    chest.update(true, false);
	}
	
	private boolean isSorter(Block block) {
		if (!(block.getState() instanceof Chest)) {
	    	return false;
	    }
		
		Chest chest = (Chest) block.getState();
		
		// For a double chest the name may sit on either half, so a match on the left or the right
		// side counts.
		if (chest.getInventory().getHolder() instanceof DoubleChest) {
			DoubleChest dc = (DoubleChest) chest.getInventory().getHolder();
			
			String leftName = (dc.getLeftSide() instanceof Chest) ? ((Chest) dc.getLeftSide()).getCustomName() : null;
			String rightName = (dc.getRightSide() instanceof Chest) ? ((Chest) dc.getRightSide()).getCustomName() : null;
			
			return (leftName != null && leftName.equals(EnigmaStorage.sortername)) || (rightName != null && rightName.equals(EnigmaStorage.sortername));
		}
		
		return chest.getCustomName() != null && chest.getCustomName().equals(EnigmaStorage.sortername);
	}
	
	private static Inventory getInventoryFromBlock(Block block) {
	    // The cast requires the block state to be a Chest, which callers ensure by checking
	    // Material.CHEST first.
	    Chest chest = (Chest) block.getState();
	    
	    return chest.getInventory();
	}
	
	// Fires a test break event so other plugins can veto the modification
	private static boolean canPlayerModifyBlock(Player player, Block block) {
		BlockBreakEvent probe = new BlockBreakEvent(block, player);
		Bukkit.getPluginManager().callEvent(probe);
		// Only the cancellation flag is read, and the block is never actually broken here.
		if (probe.isCancelled()) {
			return false;
		}
		
		return true;
	}
}
