// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.player;

import org.bukkit.block.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.*;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	protected ItemStack item;
	protected Action action;
	protected Block blockClicked;
	protected BlockFace blockFace;
	/**
	 * This stub has no setUseInteractedBlock or setUseItemInHand, unlike Bukkit, so only
	 * setCancelled changes these.
	 */
	private Result useClickedBlock, useItemInHand;
	private final EquipmentSlot hand;

	public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
		this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
	}

	public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
		super(who);
		this.action = action; this.item = item; this.blockClicked = clickedBlock; this.blockFace = clickedFace; this.hand = hand;
		useItemInHand = Result.DEFAULT;
		useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
	}

	public Action getAction() { return action; }
	@Override public boolean isCancelled() { return useInteractedBlock() == Result.DENY; }

	@Override
	public void setCancelled(boolean cancel) {
		useClickedBlock = cancel ? Result.DENY : useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock;
		useItemInHand = cancel ? Result.DENY : useItemInHand == Result.DENY ? Result.DEFAULT : useItemInHand;
	}

	public ItemStack getItem() { return item; }
	public Block getClickedBlock() { return blockClicked; }
	public BlockFace getBlockFace() { return blockFace; }
	public EquipmentSlot getHand() { return hand; }
	public Result useInteractedBlock() { return useClickedBlock; }
	public Result useItemInHand() { return useItemInHand; }
}
