/*
 * Holds one player's spam-tracking state: the chat and command cooldown flags, which the listener
 * clears and timer threads set back, the warning and kick counts, and the last accepted message
 * with its repeat count. It is Serializable with a fixed serialVersionUID.
 */
package com.garnera.spamguard;

import java.io.Serializable;

public class SpamPlayer implements Serializable {

	private static final long serialVersionUID = 5122491982621077862L;

	public String playerName;

	// Set back by the cooldown timers on their own threads, so volatile.
	public volatile Boolean canTalk = true;
	public int warnings = 0;
	public int kickwarnings = 0;
	public int coolDownWarnings = 0;
	public String lastMessage;
	public int repeats = 0;
	public volatile Boolean canUseCmd = true;

	public boolean canPlayerChat(SpamPlayer spamPlayer) {
		if(this.canTalk == true) return true;
		return false;
	}

	public SpamPlayer(String playerName){
		this.playerName = playerName;
		this.canTalk = true;
		this.warnings = 0;
		this.kickwarnings = 0;
		this.repeats = 0;
		this.coolDownWarnings = 0;
		this.canUseCmd = true;
		// Starts non-null, because the repetition check calls toLowerCase on it before any message
		// has been stored.
		this.lastMessage = "";
	}

}
