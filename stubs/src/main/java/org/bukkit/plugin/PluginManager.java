// Stand-in for Bukkit's PluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Declares only three of the methods of Bukkit's PluginManager.
 */
public interface PluginManager {
	void registerEvents(Listener listener, Plugin plugin);

	void disablePlugin(Plugin plugin);

	Plugin[] getPlugins();
}
