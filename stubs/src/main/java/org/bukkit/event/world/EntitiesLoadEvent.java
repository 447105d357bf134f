// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntitiesLoadEvent extends ChunkEvent {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private final List<Entity> entities;

	public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) { super(chunk); this.entities = entities; }

	public List<Entity> getEntities() { return entities; }
}
