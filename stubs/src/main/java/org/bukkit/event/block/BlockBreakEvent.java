// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.*;

public class BlockBreakEvent extends BlockEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private boolean cancel;
	@Override public boolean isCancelled() { return cancel; }
	@Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
	private final Player player;
	private boolean dropItems = true;
	/**
	 * Always stays 0 here, because this stub has no getExpToDrop or setExpToDrop, unlike Bukkit.
	 */
	private int exp;

	public BlockBreakEvent(Block theBlock, Player player) {
		super(theBlock);
		this.player = player;
	}

	public Player getPlayer() { return player; }
	public boolean isDropItems() { return dropItems; }
	public void setDropItems(boolean dropItems) { this.dropItems = dropItems; }
}
