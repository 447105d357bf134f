// Stand-in for WorldGuard's com.sk89q.worldguard.LocalPlayer (WorldGuard cannot be had): the player a region query is about.
package com.sk89q.worldguard;

import java.util.UUID;

import com.sk89q.worldguard.protection.association.RegionAssociable;

public class LocalPlayer implements RegionAssociable {
	private final String name;
	private final UUID uuid;

	public LocalPlayer(String name, UUID uuid) { this.name = name; this.uuid = uuid; }

	public String getName() { return name; }
	public UUID getUniqueId() { return uuid; }
}
