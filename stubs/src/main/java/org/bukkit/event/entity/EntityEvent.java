// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
	protected Entity entity;
	public EntityEvent(Entity what) { entity = what; }
	public Entity getEntity() { return entity; }
}
