// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
