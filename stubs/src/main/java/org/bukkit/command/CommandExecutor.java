// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.command;

public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
