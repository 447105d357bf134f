// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.block;

import org.bukkit.block.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private boolean cancel;
	@Override public boolean isCancelled() { return cancel; }
	@Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
	/**
	 * Fixed at construction, because this stub has no setBuild, unlike Bukkit.
	 */
	protected boolean canBuild;
	/**
	 * This field and the next are never read here; Bukkit exposes them through getBlockAgainst and
	 * getBlockReplacedState.
	 */
	protected Block placedAgainst;
	protected BlockState replacedBlockState;
	protected ItemStack itemInHand;
	protected Player player;
	protected EquipmentSlot hand;

	public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
		super(placedBlock);
		this.replacedBlockState = replacedBlockState; this.placedAgainst = placedAgainst; this.itemInHand = itemInHand;
		this.player = thePlayer; this.canBuild = canBuild; this.hand = hand;
	}

	public Player getPlayer() { return player; }
	public Block getBlockPlaced() { return getBlock(); }
	public ItemStack getItemInHand() { return itemInHand; }
	public EquipmentSlot getHand() { return hand; }
	public boolean canBuild() { return canBuild; }
}
