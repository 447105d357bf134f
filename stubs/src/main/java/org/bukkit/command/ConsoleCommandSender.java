// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.command;

import org.bukkit.*;

/** The console: every permission. */
public class ConsoleCommandSender implements CommandSender {
	@Override public void sendMessage(String message) { Bukkit.getServer().deliver(this, message); }
	@Override public String getName() { return "CONSOLE"; }
	@Override public Server getServer() { return Bukkit.getServer(); }
	/**
	 * Always true; Bukkit's console is refused permissions that default to false.
	 */
	@Override public boolean hasPermission(String name) { return true; }
	@Override public boolean isOp() { return true; }
	@Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
