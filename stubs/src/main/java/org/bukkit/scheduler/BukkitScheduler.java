// Stand-in for Bukkit's scheduler: the one member SpamGuard calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	/** Runs the task on the server thread, on the next tick; returns the task's id. */
	int scheduleSyncDelayedTask(Plugin plugin, Runnable task);
}
