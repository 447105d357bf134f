// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.command;

import java.util.List;

public abstract class Command {
	private final String name;
	private String usageMessage;

	protected Command(String name) {
		this.name = name;
		this.usageMessage = "/" + name;
	}

	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

	/**
	 * Always null here; Bukkit's default offers matching online player names instead.
	 */
	public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return null; }

	public String getName() { return name; }
	public String getUsage() { return usageMessage; }
	public Command setUsage(String u) { usageMessage = u == null ? "" : u; return this; }
}
