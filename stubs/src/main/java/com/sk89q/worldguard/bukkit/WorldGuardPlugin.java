// Stand-in for WorldGuard's com.sk89q.worldguard.bukkit.WorldGuardPlugin (WorldGuard cannot be had): the plug-in
// "WorldGuard", loaded by the host only when the server folder holds worldguard.yml. Flags may be registered while
// plug-ins load; enabling WorldGuard closes the registry.
package com.sk89q.worldguard.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;

public class WorldGuardPlugin extends JavaPlugin {
	private static WorldGuardPlugin inst;

	public WorldGuardPlugin() { inst = this; }

	public static WorldGuardPlugin inst() { return inst; }

	@Override
	public void onLoad() { WorldGuard.getInstance().getFlagRegistry().reset(); }

	@Override
	public void onEnable() { WorldGuard.getInstance().getFlagRegistry().lock(); }

	public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(player.getName()); }
}
