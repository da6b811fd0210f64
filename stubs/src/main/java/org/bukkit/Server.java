// Stand-in for Bukkit's Server: the members SpamGuard calls, directly or through Bukkit.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	Collection<? extends Player> getOnlinePlayers();

	PluginManager getPluginManager();

	boolean dispatchCommand(CommandSender sender, String commandLine);

	CommandSender getConsoleSender();

	Player getPlayer(String name);

	void broadcastMessage(String message);

	void banIP(String address);

	BukkitScheduler getScheduler();

	String getVersion();
}
