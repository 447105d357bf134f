// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
