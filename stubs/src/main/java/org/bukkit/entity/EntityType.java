// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.entity;

public enum EntityType { ITEM, ITEM_FRAME, GLOW_ITEM_FRAME, PLAYER, UNKNOWN }
