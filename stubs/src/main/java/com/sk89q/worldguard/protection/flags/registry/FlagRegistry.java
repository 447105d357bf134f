// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.registry.FlagRegistry (WorldGuard cannot be had):
// flags by name; new flags are accepted only while plug-ins load (until the WorldGuard stand-in is enabled).
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;

public class FlagRegistry {
	private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();
	private volatile boolean locked;

	public FlagRegistry() { reset(); }

	/** Host side: back to the built-in flags, open for registration (the WorldGuard stand-in loads). */
	public void reset() {
		flags.clear();
		locked = false;
		flags.put(Flags.BUILD.getName(), Flags.BUILD);
	}

	public void register(Flag<?> flag) throws FlagConflictException {
		if (locked) throw new IllegalStateException("New flags cannot be registered at this time");
		if (flags.putIfAbsent(flag.getName().toLowerCase(), flag) != null) {
			throw new FlagConflictException("A flag already exists by the name " + flag.getName());
		}
	}

	public Flag<?> get(String name) { return flags.get(name.toLowerCase()); }

	/** Host side: locks the registry once loading is over (the WorldGuard stand-in is enabled). */
	public void lock() { locked = true; }
}
