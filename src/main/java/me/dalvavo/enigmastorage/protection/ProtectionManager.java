package me.dalvavo.enigmastorage.protection;

import java.util.logging.Level;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Asks WorldGuard, when it is installed, whether a player may build somewhere (canBuild) and whether
 * the plug-in's own region flag lets him use its blocks there (canUse). WorldGuard is optional: its
 * classes are only touched from the nested class WG, which the JVM loads on first use, and that only
 * happens when the plug-in "WorldGuard" is there. WorldGuard absent or a check turned off: allowed.
 * An error from WorldGuard: allowed only with fail-open.
 */
public final class ProtectionManager {

	/** The plug-in's state flag: ALLOW lets non-members of a region use racks and terminals there. */
	public static final String FLAG_NAME = "enigmastorage-access";

	private static EnigmaStorage plugin;
	private static boolean enabled;
	private static boolean protectBuild;
	private static boolean protectAccess;
	private static boolean failOpen;

	private ProtectionManager() { }

	/** Called from onLoad: WorldGuard takes new flags only while plug-ins load. */
	public static void registerFlag(EnigmaStorage main) {
		if (main.getServer().getPluginManager().getPlugin("WorldGuard") == null) return;
		try {
			WG.register();
		} catch (Throwable t) {
			main.getLogger().log(Level.WARNING, "Could not register the WorldGuard flag " + FLAG_NAME, t);
		}
	}

	public static void init(EnigmaStorage main, boolean enabled, boolean protectBuild, boolean protectAccess, boolean failOpen) {
		ProtectionManager.plugin = main;
		ProtectionManager.enabled = enabled;
		ProtectionManager.protectBuild = protectBuild;
		ProtectionManager.protectAccess = protectAccess;
		ProtectionManager.failOpen = failOpen;
	}

	public static boolean canBuild(Player player, Location loc) {
		return check(player, loc, protectBuild, false);
	}

	public static boolean canUse(Player player, Location loc) {
		return check(player, loc, protectAccess, true);
	}

	private static boolean check(Player player, Location loc, boolean on, boolean use) {
		if (!enabled || !on || player == null || loc == null || loc.getWorld() == null) return true;
		Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
		if (wg == null || !wg.isEnabled()) return true;
		try {
			return WG.test(player, loc, use);
		} catch (Throwable t) {
			if (plugin != null) {
				plugin.getLogger().log(Level.WARNING, "WorldGuard check failed (" + t + "), "
						+ (failOpen ? "allowing" : "denying") + " by worldguard.fail-open");
			}
			return failOpen;
		}
	}

	/** Every reference to WorldGuard's classes; loaded only when WorldGuard is installed. */
	private static final class WG {
		private static com.sk89q.worldguard.protection.flags.StateFlag flag;

		static void register() {
			com.sk89q.worldguard.protection.flags.registry.FlagRegistry registry =
					com.sk89q.worldguard.WorldGuard.getInstance().getFlagRegistry();
			try {
				com.sk89q.worldguard.protection.flags.StateFlag created =
						new com.sk89q.worldguard.protection.flags.StateFlag(FLAG_NAME, false);
				registry.register(created);
				flag = created;
			} catch (com.sk89q.worldguard.protection.flags.registry.FlagConflictException e) {
				// Registered before (a reload): reuse it when it is a state flag.
				Object existing = registry.get(FLAG_NAME);
				if (existing instanceof com.sk89q.worldguard.protection.flags.StateFlag) {
					flag = (com.sk89q.worldguard.protection.flags.StateFlag) existing;
				}
			}
		}

		/** Build: membership decides. Use: membership, or the region's flag set to ALLOW. */
		static boolean test(Player player, Location loc, boolean use) {
			com.sk89q.worldguard.protection.regions.RegionQuery query = com.sk89q.worldguard.WorldGuard.getInstance()
					.getPlatform().getRegionContainer().createQuery();
			com.sk89q.worldguard.LocalPlayer who = com.sk89q.worldguard.bukkit.WorldGuardPlugin.inst().wrapPlayer(player);
			com.sk89q.worldedit.util.Location where = com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(loc);
			if (use && flag != null) return query.testBuild(where, who, flag);
			return query.testBuild(where, who);
		}
	}
}
