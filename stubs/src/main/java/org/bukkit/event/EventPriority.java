// Stand-in for Bukkit's EventPriority: handlers run from the lowest priority up.
package org.bukkit.event;

public enum EventPriority {
	/**
	 * Only two of Bukkit's six priorities; handlers run in this declared order.
	 */
	LOWEST, NORMAL
}
