// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

/** Base of the entity stand-ins; valid while not removed and in a loaded chunk. */
public class Entity implements CommandSender {
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
	private final int id = NEXT_ID.getAndIncrement();
	protected UUID uuid = UUID.randomUUID();
	protected Location location;
	private boolean dead, persistent = true, customNameVisible;
	private String customName;
	private final PersistentDataContainer pdc = new PersistentDataContainer();

	public Entity(Location location) { this.location = location.clone(); }

	public int getEntityId() { return id; }
	public UUID getUniqueId() { return uuid; }
	/** Not Bukkit: a saved entity keeps its UUID. */
	public void setUniqueId(UUID id) { uuid = id; }
	public EntityType getType() { return EntityType.UNKNOWN; }
	public Location getLocation() { return location.clone(); }
	public World getWorld() { return location.getWorld(); }
	/**
	 * Always succeeds, even after remove(); Bukkit refuses a removed entity or one that carries
	 * passengers.
	 */
	public boolean teleport(Location to) { location = to.clone(); return true; }
	public boolean isValid() { return !dead && getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

	public void remove() {
		dead = true;
		getWorld().removeEntity(this);
	}

	public PersistentDataContainer getPersistentDataContainer() { return pdc; }
	public String getCustomName() { return customName; }
	public void setCustomName(String name) { customName = name; }
	public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }
	public void setPersistent(boolean persistent) { this.persistent = persistent; }

	@Override public void sendMessage(String message) { }
	@Override public String getName() { return customName != null ? customName : getClass().getSimpleName(); }
	@Override public Server getServer() { return Bukkit.getServer(); }
	@Override public boolean hasPermission(String name) { return Bukkit.getServer().hasPermission(this, name); }
	@Override public boolean isOp() { return false; }
	@Override public void setOp(boolean value) { }
	@Override public String toString() { return getClass().getSimpleName() + "{id=" + id + ", " + location + "}"; }
}
