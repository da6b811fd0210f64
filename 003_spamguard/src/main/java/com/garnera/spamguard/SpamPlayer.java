package com.garnera.spamguard;

import org.bukkit.entity.Player;

public class SpamPlayer {
	// Player object goes here
	public Player player;
	// Can talk? Yes!! :D Set back by the chat timer on its own thread, so volatile.
	public volatile Boolean canTalk = true;
	// Track warnings
	public int warnings = 0;
	// Track kick warnings
	public int kickwarnings = 0;
	public String lastMessage;
	public int repeats = 0;
	public int MessageCount = 0;
	
	/**
	 * The argument is ignored; only this object's canTalk is read.
	 */
	public boolean canPlayerChat(SpamPlayer player) {
		if(canTalk)
		{
			return true;
		} else {
			return false;
		}
	}

	public static SpamPlayer getSpamPlayer(Player player) {
		// Players are matched by name, not by the Player object, because a rejoin produces a new
		// Player object. The record takes that new object, so warnings, kicks and bans reach the
		// player who is online.
		for (SpamPlayer spamPlayer : Main.Players) {
			if(spamPlayer.player.getName().equals(player.getName())) {
				spamPlayer.player = player;
				return spamPlayer;
			}
		}
		// Returns null when the player is not listed. Callers check isPlayerAdded first.
		return null;
	}

	public static void removePlayer(SpamPlayer deadPlayer) {
		Main.Players.remove(deadPlayer);
	}

	// Constructor
	public SpamPlayer(Player player) {
		this.player = player;
	}
	
	// Return player name
	public String getName() {
		if (this.player != null)
	       return this.player.getName();
	    else return null;
	}

	/**
	 * This does the same name lookup as getSpamPlayer, so a listed player is scanned twice per
	 * chat.
	 */
	public static boolean isPlayerAdded(Player player) {
		for (SpamPlayer spamPlayer : Main.Players) {
			if(spamPlayer.player.getName().equals(player.getName())) {
				return true;
			}
		}
		return false;
	}
}
