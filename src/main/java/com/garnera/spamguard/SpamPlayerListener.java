package com.garnera.spamguard;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class SpamPlayerListener extends SpamCheck implements Listener
{
	//Get instance of logger
	public Logger logger = Logger.getLogger("Minecraft");
	//Listen for chat events. They come on several chat threads at once, so one message is handled
	//at a time: the recent messages, the repeat count and the blocked message are shared.
	@EventHandler (priority = EventPriority.LOWEST)
	public synchronized void onPlayerChat(AsyncPlayerChatEvent event)
	{
		//Check that it has been five minutes since the last blocked message
		if(System.currentTimeMillis() - SpamGuard.timeBlacklisted > 1000 * 60 * 5)
		{
			// A block lapses 300,000 ms (5 minutes) after timeBlacklisted. The first check after
			// enable clears an already empty value, since timeBlacklisted starts at 0.
			SpamGuard.blockedMessage = "";
		}
		//Set up the spamPlayer for the chatting player by using getSpamPlayer method
		SpamPlayer spamPlayer = Manager.getSpamPlayer(event.getPlayer().getName());
		// This is an exact, case-sensitive match against the single blocked message. Exempt
		// players, and servers without enhanced protection, go straight to messageAllowed.
		if (SpamGuard.blockedMessage.equals(event.getMessage()) && Config.enableEnhancedProtection && !event.getPlayer().hasPermission("spamguard.exempt"))
		{
			//Check for what strategy to use
			if(Config.circleSpamStrategy == Config.Strategy.BAN)
			{
				SpamGuard.ban(spamPlayer);
			}
			else if(Config.circleSpamStrategy == Config.Strategy.KICK)
			{
				SpamGuard.kick(spamPlayer, Localization.YOU_WERE_KICKED_FOR_SENDING_A_BLOCKED_MESSAGE);
			}
			else if(Config.circleSpamStrategy == Config.Strategy.WARN)
			{
				SpamGuard.warnPlayer(spamPlayer, Localization.DO_NOT_SEND_THAT_MESSAGE, true);
			}
			// The message is cancelled under every strategy, including any not matched above.
			event.setCancelled(true);
			return;
		}
		// Only messages that pass are stored as lastMessage and counted toward circle spam.
		if(messageAllowed(event.getMessage(), event.getPlayer(), spamPlayer))
		{
				/*Save their last message and the time it was sent
				 * This is used to check for spam
				 */
			spamPlayer.lastMessage = event.getMessage();
			spamPlayer.lastMessageTime = System.currentTimeMillis();
			
				//If enhanced protection is enabled, check for circle spam
			if(Config.enableEnhancedProtection == true)
			{
					//Check whether the message is among the last messages that were sent
				if(SpamGuard.lastMessages.contains(event.getMessage()))
				{
					// lastMessages is made where it is declared, so turning enhanced protection on
					// with a reload finds it too.
					SpamGuard.globalRepeats++; //Increase the global repeats by 1, this is used for circle message protection
					// The first copy is already in the list and is not counted. With
					// blockMessageRepeats 3, the second send makes 1 and the third makes 2 and
					// sets the block, though that third copy still goes through.
					if(SpamGuard.globalRepeats >= Config.blockMessageRepeats - 1) //If it has been repeated enough times
					{
						SpamGuard.blockedMessage = event.getMessage(); //Block the message
						SpamGuard.timeBlacklisted = System.currentTimeMillis(); //Save the time the message was blocked
							//Tell players the message is now blocked
						Bukkit.broadcastMessage(ChatColor.RED + Localization.DO_NOT_REPEAT_THIS_MESSAGE_IT_IS_NOW_BLOCKED);
					}
				}
				else if(!SpamGuard.lastMessages.contains(event.getMessage()))
				{
					// Any message not among the stored ones breaks the chain, whoever sends it.
					SpamGuard.globalRepeats = 0; //It wasn't in the last messages, reset repeats to 0
				}
					//adds chat message to the most recent messages
				SpamGuard.lastMessages.add(0, event.getMessage());
					//If the last messages list is bigger than the set number of stored messages
				if(SpamGuard.lastMessages.size() > Config.storeMessages)
				{
					// Newest messages sit at index 0, so once the list is one over the limit this
					// index is the oldest. One add and one remove keep the size at storeMessages.
					SpamGuard.lastMessages.remove(Config.storeMessages);
				}
			}
		}
		else
		{
			event.setCancelled(true); //Cancel the chat event
		}
	}
	
	//Listen for commands
	@EventHandler (priority = EventPriority.NORMAL)
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event)
	{
		SpamPlayer spamPlayer = Manager.getSpamPlayer(event.getPlayer().getName());
		if (!Bukkit.getPlayer(spamPlayer.playerName).hasPermission("spamguard.exempt"))
		{
			if(Config.commandCoolDownEnabled == true)
			{
					//If it has been more than <interval> milliseconds since the last command
				if(System.currentTimeMillis() - spamPlayer.lastCommandTime > Config.commandCoolDownTime)
				{
					spamPlayer.lastCommandTime = System.currentTimeMillis(); //Save the time of this command
				}	
				else
				{
					// Only an accepted command moves lastCommandTime, so blocked attempts during
					// the cooldown do not extend it.
					event.setCancelled(true); //Cancel the command event
					if(Config.giveWarningCmdCooldown == true)
					{
						SpamGuard.warnPlayer(spamPlayer, Localization.DO_NOT_SEND_MORE_THAN_1_COMMAND_PER_MS.replace("_", String.valueOf(Config.commandCoolDownTime)), true);
					}
					else if(!Config.stealth)
					{
						event.getPlayer().sendMessage(ChatColor.RED + Localization.PLEASE_WAIT_MS_BETWEEN_EACH_COMMAND.replace("_", String.valueOf(Config.commandCoolDownTime)));
					}
				}
			}
		}
	}
	
	@EventHandler (priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent event)
	{
		SpamPlayer spamPlayer = Manager.getSpamPlayer(event.getPlayer().getName());
		// kickwarnings lasts as long as the SpamPlayer record and drops as kicks expire. Stealth
		// mode hides this notice.
		if (spamPlayer.kickwarnings > 0 && !Config.stealth)
		{
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "----------------SpamGuard-----------------");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.GRAY + Localization.YOU_HAVE_BEEN_KICKED_TIME_S.replace("_", String.valueOf(spamPlayer.kickwarnings)));
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.GRAY + Localization.IF_YOU_ARE_KICKED_TIMES_YOU_WILL_BE_BANNED.replace("_", String.valueOf(Config.kicksToBan)));
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "------------------------------------------");
		}
		if (event.getPlayer().hasPermission("spamguard.updatenews"))
		{
			if (SpamGuard.newUpdate == true)
			{
				event.getPlayer().sendMessage(ChatColor.AQUA + "[SpamGuard] An update is available!");
				event.getPlayer().sendMessage(ChatColor.AQUA + "[SpamGuard] Download: " + SpamGuard.updateURL);
			}
		}
	}
}
