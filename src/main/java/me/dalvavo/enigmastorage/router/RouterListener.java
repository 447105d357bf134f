/*
 * Handles what players do with router items and router item frames. A right-click on the top face
 * of a block places a router above it, but only when the linked DSU rack still exists and its mesh
 * already covers that spot; the new frame is registered with RouterNetworkManager before a mesh
 * recompute is requested. Right-clicking an existing router frame links the held wireless
 * terminal, wall terminal or router item to that router's rack. Damage and break events keep
 * router frames intact unless a player holding the sorter wrench removes them. That teardown
 * unregisters the frame, gives its drop to the player and recomputes the mesh.
 */
package me.dalvavo.enigmastorage.router;

import java.util.Map;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.dsu.wallterminal.WallTerminalManager;
import me.dalvavo.enigmastorage.protection.ProtectionManager;
import me.dalvavo.enigmastorage.utils.ItemList;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class RouterListener implements Listener {

    private final EnigmaStorage main;

    public RouterListener(EnigmaStorage plugin) {
        this.main = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(PlayerInteractEvent event) {
        // Only main-hand events are handled, so the off-hand copy of the same click is not
        // processed a second time.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack hand = event.getItem();
        if (!RouterManager.isRouterItem(hand)) {
            return;
        }

        // Cancelled before any check, so right-clicking with a router item never falls through to
        // vanilla use, even when placement fails further down.
        event.setCancelled(true);
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }
        if (event.getBlockFace() != BlockFace.UP) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("router_place_on_floor"));
            return;
        }
        Block above = clicked.getRelative(BlockFace.UP);
        // If the space above is neither empty nor replaceable, the method returns silently, with
        // no message.
        if (!above.isEmpty() && !above.isReplaceable()) {
            return;
        }

        if (!ProtectionManager.canBuild(player, above.getLocation())) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("wgprotected"));
            return;
        }

        // A null anchor means the held router item carries no link to a rack yet.
        Location anchor = RouterManager.getAnchor(hand);
        if (anchor == null) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("router_must_link_first"));
            return;
        }
        // The linked anchor must still be a DSU rack with an inventory.
        if (!DSURackBlock.isRack(anchor)
            || DSUManager.getRackInventory(anchor) == null) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("dsunolongerthere"));
            return;
        }

        // A new router may only be placed where the rack's mesh already has signal.
        Location placement = above.getLocation();
        // The world check comes before the coverage query, so a rack in another world, or in an
        // unloaded one, is reported as having no signal.
        if (anchor.getWorld() == null || !anchor.getWorld().equals(placement.getWorld())) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("no_signal"));
            return;
        }
        if (!RouterNetworkManager.isPointCovered(anchor, placement)) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("router_no_signal"));
            return;
        }

        // The clicked block's location is passed here, not the one above it. A null result is
        // reported with the same message as a wrong face.
        ItemFrame frame = RouterManager.placeRouter(clicked.getLocation(), player, anchor);
        if (frame == null) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("router_place_on_floor"));
            return;
        }
        // Registration comes before the recompute request, so the recompute includes the new
        // frame.
        RouterNetworkManager.register(frame, anchor, true);
        RouterNetworkManager.requestRecompute(anchor);

        // In creative mode the stack is left as it is.
        if (player.getGameMode() != GameMode.CREATIVE) {
            consumeOne(player, hand, event);
        }
    }

    /**
     * Decrements the stack in place: a stack of 3 becomes 2. A single item is removed by clearing
     * the event's hand slot, which onPlace has already required to be the main hand.
     */
    private void consumeOne(Player player, ItemStack hand, PlayerInteractEvent event) {
        if (hand.getAmount() > 1) {
            hand.setAmount(hand.getAmount() - 1);
        } else {
            player.getInventory().setItem(event.getHand(), null);
        }
    }

    /**
     * LOWEST priority with ignoreCancelled false means this runs first, even on events that are
     * already cancelled. The cancellation below is then visible to every later handler.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInteractFrame(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!(event.getRightClicked() instanceof ItemFrame)) {
            return;
        }
        ItemFrame frame = (ItemFrame) event.getRightClicked();
        if (!RouterManager.isRouterFrame(frame)) {
            return;
        }

        // Every interaction with a router frame is ours: nothing else should
        // ever modify a frame's contents or rotation.
        event.setCancelled(true);

        Player player = event.getPlayer();
        // Reads the main hand, which matches the HAND check above.
        ItemStack hand = player.getInventory().getItemInMainHand();
        tryLinkToRouterNetwork(player, frame, hand);
    }

    private void tryLinkToRouterNetwork(Player player, ItemFrame router, ItemStack hand) {
        // A wireless terminal qualifies only while it is unlinked, and a linked one returns here.
        // Wall terminals and router items qualify whatever their link state. When several flags
        // are true, the else-if chain below gives the wireless terminal first claim.
        boolean linkingTerminal = WirelessManager.isWirelessTerminal(hand) && !WirelessManager.isLinkedTerminal(hand);
        boolean linkingWall = WallTerminalManager.isWallTerminalItem(hand);
        boolean linkingRouter = RouterManager.isRouterItem(hand);
        if (!linkingTerminal && !linkingWall && !linkingRouter) {
            return;
        }

        // The anchor comes from the clicked frame, not from the held item, so linking copies the
        // rack of whichever router the player clicks.
        Location anchor = RouterManager.extractAnchor(router);
        if (anchor == null || anchor.getWorld() == null
            || !DSURackBlock.isRack(anchor)
            || DSUManager.getRackInventory(anchor) == null) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("dsunolongerthere"));
            return;
        }

        // Permission is checked at the rack, not at the router frame's location.
        if (!ProtectionManager.canUse(player, anchor)) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("wgprotected"));
            return;
        }

        int x = anchor.getBlockX();
        int y = anchor.getBlockY();
        int z = anchor.getBlockZ();
        // Terminals and wall terminals are updated in place on the held stack.
        if (linkingTerminal) {
            WirelessManager.updateTerminal(hand, x, y, z, anchor.getWorld());
            player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN
                + LanguageManager.getValue("linksaved"));
        } else if (linkingWall) {
            WallTerminalManager.updateWallTerminal(hand, x, y, z, anchor.getWorld());
            player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN
                + LanguageManager.getValue("linksaved"));
        } else {
            // linkAnchor returns a stack that must be written back to the main hand, unlike the
            // in-place terminal updates above.
            ItemStack linked = RouterManager.linkAnchor(hand, x, y, z, anchor.getWorld());
            player.getInventory().setItemInMainHand(linked);
            player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN
                + LanguageManager.getValue("linksaved"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) {
            return;
        }
        ItemFrame frame = (ItemFrame) event.getEntity();
        if (!RouterManager.isRouterFrame(frame)) {
            return;
        }
        // Damage from any non-player source gets no message and is cancelled below.
        if (event.getDamager() instanceof Player) {
            Player p = (Player) event.getDamager();
            ItemStack hand = p.getInventory().getItemInMainHand();
            // The held item is compared against a freshly built wrench.
            if (ItemList.compareItem(hand, ItemList.createSorterWrench())) {
                // A wrench hit is left untouched; the actual break is handled
                // in onBreakByEntity.
                return;
            }
            p.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("router_break_use_wrench"));
        }
        // Cancels every non-wrench hit, whether from a player or from any other damager.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBreakByEntity(org.bukkit.event.hanging.HangingBreakByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) {
            return;
        }
        ItemFrame frame = (ItemFrame) event.getEntity();
        if (!RouterManager.isRouterFrame(frame)) {
            return;
        }
        if (!(event.getRemover() instanceof Player)) {
            // Only a player with a wrench can remove a router.
            event.setCancelled(true);
            return;
        }
        Player p = (Player) event.getRemover();
        ItemStack hand = p.getInventory().getItemInMainHand();
        // Without a wrench the break is cancelled silently; onDamage has already sent the hint
        // message on the hit.
        if (!ItemList.compareItem(hand, ItemList.createSorterWrench())) {
            event.setCancelled(true);
            return;
        }
        if (!ProtectionManager.canBuild(p, frame.getLocation())) {
            event.setCancelled(true);
            p.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                + LanguageManager.getValue("wgprotected"));
            return;
        }
        // The vanilla break is cancelled; the router is removed and dropped
        // through RouterManager instead.
        event.setCancelled(true);
        // The frame may already be gone, for example when an earlier event removed it, so nothing
        // is unregistered or dropped twice.
        if (!frame.isValid()) {
            return;
        }
        Location loc = frame.getLocation();
        // The anchor is read before the frame is unregistered and removed, so the mesh it belonged
        // to can still be recomputed afterwards.
        Location anchor = RouterManager.extractAnchor(frame);
        RouterNetworkManager.unregister(frame);
        ItemStack drop = RouterManager.removeRouter(frame);
        // A null drop means no item is given to the player.
        if (drop != null) {
            giveOrDrop(p, drop, loc);
        }
        if (anchor != null) {
            RouterNetworkManager.requestRecompute(anchor);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBreak(HangingBreakEvent event) {
        // Bukkit delivers the HangingBreakByEntityEvent subclass to this handler as well, so those
        // events are skipped here.
        if (event instanceof HangingBreakByEntityEvent) {
            // Handled by #onBreakByEntity.
            return;
        }
        if (!(event.getEntity() instanceof ItemFrame)) {
            return;
        }
        ItemFrame frame = (ItemFrame) event.getEntity();
        if (!RouterManager.isRouterFrame(frame)) {
            return;
        }
        // A router frame only comes off through the wrench teardown.
        event.setCancelled(true);
    }

    /**
     * addItem returns the stacks that did not fit. Those are dropped at the router's former
     * location, and if that location has no world they are not given at all.
     */
    private void giveOrDrop(Player player, ItemStack item, Location loc) {
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        if (!leftover.isEmpty() && loc.getWorld() != null) {
            for (ItemStack rest : leftover.values()) {
                loc.getWorld().dropItemNaturally(loc, rest);
            }
        }
    }
}
