// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.hanging;

import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class HangingPlaceEvent extends HangingEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private boolean cancel;
	@Override public boolean isCancelled() { return cancel; }
	@Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
	private final Player player;
	private final Block block;
	private final BlockFace blockFace;
	private final EquipmentSlot hand;
	private final ItemStack itemStack;

	public HangingPlaceEvent(Hanging hanging, Player player, Block block, BlockFace blockFace, EquipmentSlot hand, ItemStack itemStack) {
		super(hanging);
		this.player = player; this.block = block; this.blockFace = blockFace; this.hand = hand; this.itemStack = itemStack;
	}

	public Player getPlayer() { return player; }
	public Block getBlock() { return block; }
	public BlockFace getBlockFace() { return blockFace; }
	public EquipmentSlot getHand() { return hand; }
	public ItemStack getItemStack() { return itemStack; }
}
