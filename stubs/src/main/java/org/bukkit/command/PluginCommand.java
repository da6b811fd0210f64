// Stand-in for Bukkit's PluginCommand: a command from plugin.yml, run by the executor its plugin sets.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
	private final Plugin owner;
	private CommandExecutor executor;

	public PluginCommand(Plugin owner) {
		this.owner = owner;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	/** Returns false when the command is not handled: its plugin is disabled or set no executor. */
	public boolean execute(CommandSender sender, String label, String[] args) {
		// Skips Bukkit's permission check and usage message.
		return owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
	}
}
