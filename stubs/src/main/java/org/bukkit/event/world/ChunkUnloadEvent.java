// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	/**
	 * Never read here; Bukkit exposes it through isSaveChunk and setSaveChunk.
	 */
	private boolean saveChunk;

	public ChunkUnloadEvent(Chunk chunk) { this(chunk, true); }
	public ChunkUnloadEvent(Chunk chunk, boolean save) { super(chunk); saveChunk = save; }
}
