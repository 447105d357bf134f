// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class GlowItemFrame extends ItemFrame {
	public GlowItemFrame(Location location) { super(location); }
	@Override public EntityType getType() { return EntityType.GLOW_ITEM_FRAME; }
}
