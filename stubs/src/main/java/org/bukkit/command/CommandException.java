// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.command;

public class CommandException extends RuntimeException {
	public CommandException(String msg) { super(msg); }
	public CommandException(String msg, Throwable cause) { super(msg, cause); }
}
