/*
 * Keeps Glow Item Frames that act as wall terminals working and intact. On placement it checks
 * that the held item is linked to a DSU rack, that the player may build and use there, and that
 * router coverage reaches the frame; one tick later WallTerminalManager.activateFrame writes the
 * link into the frame's persistent data. A right-click on an activated frame reads that data back,
 * checks permission, protection, world, rack presence, signal and DSU access in turn, then opens
 * the wireless GUI. Damage and break events on activated frames are cancelled unless a player with
 * a Sorter Wrench who may build there caused them.
 */
package me.dalvavo.enigmastorage.dsu.wallterminal;

import java.util.Map;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.protection.ProtectionManager;
import me.dalvavo.enigmastorage.router.RouterNetworkManager;
import me.dalvavo.enigmastorage.utils.ItemList;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class WallTerminalListener implements Listener {

    /**
     * Used only to reach the scheduler for the delayed frame activation.
     */
    private final EnigmaStorage main;

    public WallTerminalListener(EnigmaStorage plugin) {
        this.main = plugin;
    }

    // ── Place ─────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(HangingPlaceEvent event) {
        ItemStack hand = event.getItemStack();
        // Ordinary frames fail this check and keep their vanilla placement behaviour.
        if (!WallTerminalManager.isWallTerminalItem(hand)) return;

        // The placer can be null, so every message and protection check below guards on it; with
        // no player, only the link and signal checks apply.
        Player player = event.getPlayer();

        // Must be linked to a DSU
        if (!WallTerminalManager.isLinked(hand)) {
            event.setCancelled(true);
            if (player != null) player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("wallterminal_must_link_first"));
            return;
        }

        // The link is read from the item's NBT first, then from its lore; null means unparsable
        // link data or an unloaded world, both reported as a missing DSU.
        Location rackLoc = WallTerminalManager.parseLocFromItem(hand);
        if (rackLoc == null) {
            event.setCancelled(true);
            if (player != null) player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("dsunolongerthere"));
            return;
        }

        // Protection check: build at the frame position, use at the target DSU
        if (player != null) {
            // Uses the block the event reports, or the rack location if there is none, so canBuild
            // always gets a location.
            Location frameLoc = event.getBlock() != null
                    ? event.getBlock().getLocation() : rackLoc;
            if (!ProtectionManager.canBuild(player, frameLoc)
                    || !ProtectionManager.canUse(player, rackLoc)) {
                event.setCancelled(true);
                player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                        + LanguageManager.getValue("wgprotected"));
                return;
            }
        }

        // Only item frames can be activated, so any other hanging entity is left placed but never
        // gets link data.
        if (!(event.getEntity() instanceof ItemFrame)) return;
        final ItemFrame frame = (ItemFrame) event.getEntity();

        // Signal check at placement time
        if (!RouterNetworkManager.isPointCovered(rackLoc, frame.getLocation())) {
            event.setCancelled(true);
            if (player != null) player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("no_signal"));
            return;
        }

        // Run a tick later to set PDC after vanilla place
        main.getServer().getScheduler().runTaskLater(main, () -> {
            // The frame may have been broken or removed during that tick. Until activation runs,
            // isWallTerminalFrame is false, so the interact and break handlers treat it as a plain
            // frame.
            if (!frame.isValid()) return;
            // Activation puts the hidden internal axe in the frame, makes the frame invisible and
            // stores the rack coordinates, plus the placer's UUID only when it is not null.
            WallTerminalManager.activateFrame(frame, rackLoc,
                    player != null ? player.getUniqueId() : null);
        }, 1L);
    }

    // ── Interact ──────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEntityEvent event) {
        // The event fires once per hand, so only the main-hand event is handled; otherwise one
        // click could open the GUI twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof ItemFrame)) return;

        ItemFrame frame = (ItemFrame) event.getRightClicked();
        if (!WallTerminalManager.isWallTerminalFrame(frame)) return;

        // Runs at LOWEST priority even on cancelled events and cancels before any check. Each
        // click on a terminal, denied or not, therefore never reaches the vanilla frame
        // interaction that would rotate or take the internal item.
        event.setCancelled(true);

        Player player = event.getPlayer();

        // Permission check
        if (!player.hasPermission("enigmastorage.wallterminal")) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("no_wallterminal_permission"));
            return;
        }

        // Extract coords
        Location rackLoc = WallTerminalManager.extractCoords(frame);
        // extractCoords returns null when any of x, y, z or world is missing from the frame's
        // data, or when the world is not loaded.
        if (rackLoc == null || rackLoc.getWorld() == null) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("dsunolongerthere"));
            return;
        }

        // Protection: player must be allowed to use the target DSU
        if (!ProtectionManager.canUse(player, rackLoc)) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("wgprotected"));
            return;
        }

        // Cross-world check
        if (!player.getWorld().equals(rackLoc.getWorld())) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("cantopenin")
                    + " " + ChatColor.GRAY + player.getWorld().getName());
            return;
        }

        // DSU must still exist at the expected location
        Block block = rackLoc.getBlock();
        // The stored coordinates can outlive the rack, so the block is checked each time rather
        // than trusted.
        if (!DSURackBlock.isRack(block)) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("dsunolongerthere"));
            return;
        }
        

        // Router signal check
        if (!RouterNetworkManager.isPointCovered(rackLoc, frame.getLocation())) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("no_signal"));
            return;
        }

        // Get inventory and permission check
        Inventory rackInv = DSUManager.getRackInventory(rackLoc);
        if (rackInv == null) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("dsunolongerthere"));
            return;
        }

        // Rack access is checked against the rack's inventory, separately from region protection.
        if (!DSUManager.canAccessDSU(player, rackInv)) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("notallowedtoopen"));
            return;
        }
        // Open the wireless GUI on page 1
        WirelessManager.openWirelessGUI(player, rackInv, 1);
    }

    // ── Break — block vanilla destruction ────────────────────────────────

    /**
     * Cancels damage to the wall terminal item frame unless the damaging
     * player holds a Sorter Wrench and may build there; other players are told to use one.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) return;
        ItemFrame frame = (ItemFrame) event.getEntity();
        if (!WallTerminalManager.isWallTerminalFrame(frame)) return;

        if(event.getDamager() instanceof Player){
            Player p = (Player) event.getDamager();
            ItemStack hand = p.getInventory().getItemInMainHand();
            // A fresh wrench is built on each hit and compared against the held item.
            if (ItemList.compareItem(hand, ItemList.createSorterWrench())) {
                // Empty the frame silently, else this hit drops its internal item; the next hit breaks the frame.
                if (!ProtectionManager.canBuild(p, frame.getLocation())) {
                    event.setCancelled(true);
                    p.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                            + LanguageManager.getValue("wgprotected"));
                    return;
                }
                // Clearing without cancelling lets this hit go through on an empty frame, so the
                // internal axe never drops. Passing false plays no sound.
                frame.setItem(null, false);
                return;
            }
            // Players without a wrench are told what to use; non-player damagers such as
            // projectiles get no message. Both are cancelled below.
            p.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("wallterminal_break_use_wrench"));
        }

        event.setCancelled(true);
    }

    /** Cancel HangingBreakByEntityEvent unless it comes from a player with a Sorter Wrench. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBreakByEntity(HangingBreakByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) return;
        ItemFrame frame = (ItemFrame) event.getEntity();
        if (!WallTerminalManager.isWallTerminalFrame(frame)) return;

        if (event.getRemover() instanceof Player) {
            Player p = (Player) event.getRemover();
            ItemStack hand = p.getInventory().getItemInMainHand();
            if (ItemList.compareItem(hand, ItemList.createSorterWrench())) {
                // Player must be allowed to build at the frame
                if (!ProtectionManager.canBuild(p, frame.getLocation())) {
                    event.setCancelled(true);
                    p.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                            + LanguageManager.getValue("wgprotected"));
                    return;
                }
                // Reconstruct the original Wall Terminal item with link data
                event.setCancelled(true);
                // Read before the frame is cleared and removed. If the coordinates cannot be
                // recovered, the player gets an unlinked terminal.
                ItemStack drop = WallTerminalManager.reconstructItemStack(frame);
                frame.setItem(null, false);  // strip internal item silently
                frame.remove();
                // Give the item; drop naturally if inventory is full
                Map<Integer, ItemStack> leftover =
                        p.getInventory().addItem(drop);
                // addItem returns what did not fit, keyed by argument index. Each leftover stack
                // is dropped at the frame.
                if (!leftover.isEmpty() && frame.getWorld() != null) {
                    for (ItemStack rest : leftover.values()) {
                        frame.getWorld().dropItemNaturally(frame.getLocation(), rest);
                    }
                }
                return;
            }
        }
        // Non-player removers and players without a wrench both end here.
        event.setCancelled(true);
    }

    /** Cancel HangingBreakEvent for non-entity sources (explosions, physics, etc.). */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBreak(HangingBreakEvent event) {
        // Skip events already handled by onBreakByEntity
        if (event instanceof HangingBreakByEntityEvent) return;
        if (!(event.getEntity() instanceof ItemFrame)) return;
        ItemFrame frame = (ItemFrame) event.getEntity();
        if (!WallTerminalManager.isWallTerminalFrame(frame)) return;
        // Explosions, physics and obstruction all land here, so an activated frame stays even when
        // its supporting block is gone.
        event.setCancelled(true);
    }
}
