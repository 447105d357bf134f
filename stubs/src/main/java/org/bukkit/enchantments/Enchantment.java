// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.enchantments;

import java.util.*;
import org.bukkit.NamespacedKey;

public class Enchantment {
	private static final List<Enchantment> ALL = new ArrayList<>();
	public static final Enchantment PROTECTION = of("protection", 4), SHARPNESS = of("sharpness", 5), EFFICIENCY = of("efficiency", 5),
			SILK_TOUCH = of("silk_touch", 1), UNBREAKING = of("unbreaking", 3), FORTUNE = of("fortune", 3), LOOTING = of("looting", 3),
			POWER = of("power", 5), INFINITY = of("infinity", 1), MENDING = of("mending", 1), LURE = of("lure", 3);

	private final NamespacedKey key;
	private final int maxLevel;

	protected Enchantment(NamespacedKey key, int maxLevel) { this.key = key; this.maxLevel = maxLevel; }

	private static Enchantment of(String name, int max) {
		Enchantment e = new Enchantment(NamespacedKey.minecraft(name), max);
		ALL.add(e);
		return e;
	}

	public NamespacedKey getKey() { return key; }
	/**
	 * Upper-cases the key, for example SHARPNESS; Bukkit's getName gives legacy names, such as
	 * DAMAGE_ALL for sharpness.
	 */
	public String getName() { return key.getKey().toUpperCase(); }
	public int getMaxLevel() { return maxLevel; }
	public int getStartLevel() { return 1; }

	public static Enchantment getByKey(NamespacedKey key) {
		for (Enchantment e : ALL) if (e.key.equals(key)) return e;
		return null;
	}

	public static Enchantment[] values() { return ALL.toArray(new Enchantment[0]); }

	@Override public String toString() { return "Enchantment[" + key + "]"; }
}
