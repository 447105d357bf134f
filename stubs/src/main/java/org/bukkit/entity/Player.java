// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.entity;

import java.util.*;
import org.bukkit.*;

public class Player extends HumanEntity {
	private boolean op, sneaking, online;
	private final Map<String, Boolean> permissions = new HashMap<>();

	public Player(String name, UUID uuid, Location location) {
		super(name, location);
		this.uuid = uuid;
	}

	@Override public EntityType getType() { return EntityType.PLAYER; }
	public String getDisplayName() { return name; }
	@Override public void sendMessage(String message) { Bukkit.getServer().deliver(this, message); }
	@Override public boolean isOp() { return op; }
	@Override public void setOp(boolean value) { op = value; }
	@Override public boolean isValid() { return online && super.isValid(); }
	public boolean isOnline() { return online; }
	public boolean isSneaking() { return sneaking; }
	public void setSneaking(boolean sneak) { sneaking = sneak; }
	/**
	 * Does nothing in this stub; Bukkit resends the player's inventory to the client.
	 */
	public void updateInventory() { }
	public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }
	/**
	 * Only delivers a text line in this stub; Bukkit asks the client to download the pack.
	 */
	public void setResourcePack(String url) { Bukkit.getServer().deliver(this, "[resource pack] " + url); }

	/** Not Bukkit: an explicit grant (true/false) or, with null, back to the default. */
	public void setPermission(String perm, Boolean value) {
		if (value == null) permissions.remove(perm.toLowerCase());
		else permissions.put(perm.toLowerCase(), value);
	}

	public Boolean getPermission(String perm) { return permissions.get(perm.toLowerCase()); }

	public void setOnline(boolean online) { this.online = online; }
}
