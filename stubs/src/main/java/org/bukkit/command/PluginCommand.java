// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
	private final Plugin owningPlugin;
	private CommandExecutor executor;
	private TabCompleter completer;

	public PluginCommand(String name, Plugin owner) {
		super(name);
		this.executor = owner;
		this.owningPlugin = owner;
	}

	@Override
	public boolean execute(CommandSender sender, String label, String[] args) {
		if (!owningPlugin.isEnabled())
			throw new CommandException("Cannot execute command '" + label + "' in plugin " + owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
		// No permission test runs before the executor, unlike Bukkit, which checks the sender's
		// permission first.
		boolean success;
		try {
			success = executor.onCommand(sender, this, label, args);
		} catch (Throwable ex) {
			throw new CommandException("Unhandled exception executing command '" + label + "' in plugin " + owningPlugin.getDescription().getFullName(), ex);
		}
		if (!success && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
		return success;
	}

	@Override
	public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
		try {
			if (completer != null) return completer.onTabComplete(sender, this, alias, args);
			// A null result is returned as it is; Bukkit then falls back to player-name
			// completion.
			return executor instanceof TabCompleter t ? t.onTabComplete(sender, this, alias, args) : null;
		} catch (Throwable ex) {
			throw new CommandException("Unhandled exception during tab completion for command '/" + alias + "' in plugin " + owningPlugin.getDescription().getFullName(), ex);
		}
	}

	public Plugin getPlugin() { return owningPlugin; }
	public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owningPlugin : executor; }
	public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
