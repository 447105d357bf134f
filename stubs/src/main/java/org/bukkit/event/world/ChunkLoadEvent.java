// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends ChunkEvent {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	/**
	 * Never read here; Bukkit exposes it through isNewChunk.
	 */
	private final boolean newChunk;

	public ChunkLoadEvent(Chunk chunk, boolean newChunk) { super(chunk); this.newChunk = newChunk; }
}
