// Part of the Bukkit stand-in: what a chat line and a typed command share, a text and whether it was cancelled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerMessageEvent extends PlayerEvent {
	private final String message;
	private boolean cancelled;

	protected PlayerMessageEvent(Player player, String message) {
		super(player);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
