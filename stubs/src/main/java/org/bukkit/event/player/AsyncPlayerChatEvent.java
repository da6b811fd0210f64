// Stand-in for Bukkit's AsyncPlayerChatEvent: a chat line, which a cancelled event keeps from everyone.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerMessageEvent {
	public AsyncPlayerChatEvent(Player player, String message) {
		super(player, message);
	}
}
