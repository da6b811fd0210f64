package com.garnera.spamguard;

/**
 * Per-player counters and timestamps. lastCommandTime starts at zero, so the first command is
 * never inside the cooldown.
 */
public class SpamPlayer
{
	public String playerName;
	public Boolean canTalk = true;	//whether they are allowed to talk
	public int warnings = 0;		// number of normal infractions
	public int kickwarnings = 0;	// number of kicks
	public int coolDownWarnings = 0;
	
	public String lastMessage;		// keeps track of the last message the player sent for repeat purposes
	public int repeats = 0;			// amount of last message repeats
	
	public Boolean canUseCmd = true;
	
	public long lastMessageTime;
	public long lastCommandTime;
	
	/**
	 * The argument is ignored; the result is this object's canTalk.
	 */
	public boolean canPlayerChat(SpamPlayer player)
	{
		if(this.canTalk)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public SpamPlayer(String player)
	{
		playerName = player;
		this.canTalk = true;
		warnings = 0;
		kickwarnings = 0;
		repeats = 0;
		coolDownWarnings = 0;
		canUseCmd = true;
		lastMessage = "";
	}
}
