// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

public enum Rotation {
	NONE, CLOCKWISE_45, CLOCKWISE, CLOCKWISE_135, FLIPPED, FLIPPED_45, COUNTER_CLOCKWISE, COUNTER_CLOCKWISE_45;
}
