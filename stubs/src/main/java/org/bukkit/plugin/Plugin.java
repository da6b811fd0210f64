// Stand-in for Bukkit's Plugin: what SpamGuard and Metrics read of a plugin.
package org.bukkit.plugin;

public interface Plugin {
	String getName();

	boolean isEnabled();

	PluginDescriptionFile getDescription();
}
