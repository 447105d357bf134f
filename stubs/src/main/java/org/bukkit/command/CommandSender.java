// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
	void sendMessage(String message);
	String getName();
	Server getServer();
	boolean hasPermission(String name);
	boolean isOp();
	void setOp(boolean value);
}
