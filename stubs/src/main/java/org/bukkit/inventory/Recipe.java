// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory;

public interface Recipe {
	ItemStack getResult();
}
