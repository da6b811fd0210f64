/*
 * Filters player chat and commands on a Bukkit server. Chat passes a cooldown check, then caps and
 * symbol, repetition and blacklist checks, while commands pass only a cooldown check, and holders
 * of spamguard.exempt skip every check. Most rejections cancel the event and call warnPlayer,
 * which counts warnings and then, on the server thread, runs a configured console command and
 * kicks at the threshold. A cooldown clears canTalk or canUseCmd on the player's shared SpamPlayer
 * record, and a GenericTimer sets the flag back after the configured milliseconds. On join,
 * players are told their kick count and, with permission, about an update.
 */
package com.garnera.spamguard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class SpamPlayerListener implements Listener
{ 
	private enum TIMER_MODE
	{
		CHAT, COMMAND
	}
	
	public Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Holds only the most recent chat timer; each allowed message makes a new one, and earlier
	 * timers still run to completion.
	 */
	private GenericTimer chatTimer;
	private GenericTimer cmdTimer;
	
	/**
	 * LOWEST priority runs this handler before other listeners, so handlers that run later already
	 * see the cancellation.
	 */
	@EventHandler (priority = EventPriority.LOWEST)
	public void onPlayerChat(AsyncPlayerChatEvent event)
	{
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event.getPlayer().getName());
		if(messageAllowed(event, spamPlayer))
		{
			// Only allowed messages are stored, so the repetition check compares against the last
			// message that got through.
			spamPlayer.lastMessage = event.getMessage();
			spamPlayer.canTalk = false;
			chatTimer = new GenericTimer(TIMER_MODE.CHAT);
			chatTimer.run(SpamGuard.messageCoolDownTime, spamPlayer);
		}
		else
		{
			event.setCancelled(true);
		}
	}
	
	private boolean messageAllowed(AsyncPlayerChatEvent event, SpamPlayer spamPlayer)
	{
		// Exempt players fall straight through to return true without any check.
		if(!Bukkit.getPlayer(spamPlayer.playerName).hasPermission("spamguard.exempt"))
		{
			// With the cooldown disabled, canTalk does not matter and every message is checked.
			if(spamPlayer.canTalk || !SpamGuard.messageCoolDownEnabled)
			{
				// Messages no longer than startCounting skip the caps and symbol checks entirely.
				if(SpamGuard.enableCapsBlocking && event.getMessage().length() > SpamGuard.startCounting)
				{
					int caps = 0;
					int symbols = 0;
					// Every character that is not a letter or digit counts as a symbol, spaces
					// included: "HI THERE!" has 2 symbols in 9 characters, 22.2%.
					for(int i = (event.getMessage().length() - 1); i >= 0; i--)
					{
						if(Character.isUpperCase(event.getMessage().charAt(i)))
							caps++;
						if(!Character.isLetterOrDigit(event.getMessage().charAt(i)))
							symbols++;
					}
					DecimalFormat oneDForm = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
					// Rounds to one decimal before comparing, e.g. 7 caps in 9 characters is
					// 77.77...%, formatted "#.#" as "77.8". Locale.ROOT writes a dot as the decimal
					// mark, so the parse back works in any server locale.
					double capsPercent = Double.valueOf(oneDForm.format((double)caps / event.getMessage().length() * 100));
					double symbolsPercent = Double.valueOf(oneDForm.format((double)symbols / event.getMessage().length() * 100));
					
					if(capsPercent > SpamGuard.disallowPercent)
					{
						warnPlayer(spamPlayer, "Do not use capslock!", true);
						return false;
					}
					
					else if(symbolsPercent > SpamGuard.disallowPercent && SpamGuard.countSpecialAsCaps)
					{
						// Reached only when caps are within the limit, so a message over both
						// limits gets the capslock warning.
						warnPlayer(spamPlayer, "Do not use so many symbols!", true);
						return false;
					}
				}
				
				if(SpamGuard.enableRepetitionChecking)
				{
					// Case is ignored. With allowedRepeats 2, the second and third identical sends
					// raise repeats to 1 and 2 and pass, and the fourth reaches 3 and is rejected.
					if(event.getMessage().toLowerCase().equals(spamPlayer.lastMessage.toLowerCase()))
					{
						spamPlayer.repeats++;
						// A rejected repeat leaves lastMessage unchanged, so each further
						// identical send raises the count again.
						if(spamPlayer.repeats > SpamGuard.allowedRepeats)
						{
							warnPlayer(spamPlayer, "You have repeated that message too many times!", true);
							return false;
						}
					}
					
					else
					{
						// Any different message resets the count, even if it is later rejected by
						// the blacklist.
						spamPlayer.repeats = 0;
					}
				}
				
				if(SpamGuard.enableBlacklist)
				{
					for(String blacklistedWord : SpamGuard.blacklistedWords)
					{
						// This is a substring match, so a term inside a longer word also blocks
						// the message.
						if(event.getMessage().toLowerCase().contains(blacklistedWord.toLowerCase()))
						{
							warnPlayer(spamPlayer, "Your message contained a filtered term.", true);
							return false;
						}
					}
				}
			}
			
			else
			{
				// Only reached with the cooldown enabled, while canTalk is false.
				if(SpamGuard.messageCoolDownEnabled)
				{
					if(SpamGuard.giveWarningMsgCooldown)
					{
						warnPlayer(spamPlayer, "Do not send more than 1 message per " + SpamGuard.messageCoolDownTime + "ms", true);
					}
					else
					{
						// This branch tells the player to wait but adds no warning.
						event.getPlayer().sendMessage(ChatColor.RED + "Please wait " + SpamGuard.messageCoolDownTime + " ms between each message!");
					}
					return false;
				}
			}
		}
		return true;
	}
	
	@EventHandler (priority = EventPriority.NORMAL)
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event)
	{
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event.getPlayer().getName());
		if(!Bukkit.getPlayer(spamPlayer.playerName).hasPermission("spamguard.exempt"))
		{
			if(SpamGuard.commandCoolDownEnabled)
			{
				if(spamPlayer.canUseCmd)
				{
					// Only the first command in each window passes; rejected commands do not
					// restart the timer.
					spamPlayer.canUseCmd = false;
					cmdTimer = new GenericTimer(TIMER_MODE.COMMAND);
					cmdTimer.run(SpamGuard.commandCoolDownTime, spamPlayer);
				}
				else
				{
					event.setCancelled(true);
					if(SpamGuard.giveWarningCmdCooldown)
					{
						warnPlayer(spamPlayer, "Do not send more than 1 command per " + SpamGuard.commandCoolDownTime + "ms", true);
					}
					else
					{
						event.getPlayer().sendMessage(ChatColor.RED + "Please wait " + SpamGuard.commandCoolDownTime + " ms between each command!");
					}
				}
			}
		}
	}
	
	@EventHandler (priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent event)
	{
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event.getPlayer().getName());
		// Stealth mode hides the kick notice, though the count is still kept.
		if(spamPlayer.kickwarnings > 0 && !SpamGuard.stealth)
		{
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "----------------SpamGuard-----------------");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.GRAY + "You have been kicked " + spamPlayer.kickwarnings + " time(s).");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.GRAY + "If you are kicked " + SpamGuard.kicksToBan + " times, you will be banned!");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "------------------------------------------");
		}
		
		if(event.getPlayer().hasPermission("spamguard.updatenews") && SpamGuard.newUpdate)
		{
			event.getPlayer().sendMessage(ChatColor.AQUA + "[SpamGuard] An update is available!");
			event.getPlayer().sendMessage(ChatColor.AQUA + "[SpamGuard] Download: " + SpamGuard.updateURL);
		}
	}
	
	// Re-enables chat or commands for a player once the cooldown has elapsed
	private class GenericTimer
	{
		/**
		 * Each GenericTimer owns its own Timer and therefore its own background thread.
		 */
		private Timer timer = new Timer();
		private SpamPlayer spamPlayerToSet;
		private TIMER_MODE mode;
		
		public GenericTimer(TIMER_MODE mode)
		{
			this.mode = mode;
		}
		
		public void run(long coolDownTime, SpamPlayer spamPlayer)
		{
			// The field is set before scheduling, so even a zero delay finds it.
			spamPlayerToSet = spamPlayer;
			timer.schedule(new GenericTask(), coolDownTime);
		}
		
		class GenericTask extends TimerTask
		{
			@Override
			public void run()
			{
				// Runs on the Timer thread, not the server thread, and only sets the flag for the
				// mode given at construction.
				if(mode == TIMER_MODE.CHAT)
					spamPlayerToSet.canTalk = true;
				else if(mode == TIMER_MODE.COMMAND)
					spamPlayerToSet.canUseCmd = true;
				// Its one task has run, so the timer's thread ends.
				timer.cancel();
			}
		}
	}
	
	/**
	 * With addWarning false, only the reason is shown; no count changes and no count message is
	 * sent.
	 */
	public void warnPlayer(SpamPlayer spamPlayer, String reason, Boolean addWarning)
	{
		if(addWarning)
			spamPlayer.warnings++;
		if(!SpamGuard.stealth)
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + reason);
		if(addWarning && !SpamGuard.stealth)
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + "You have received " + spamPlayer.warnings + "/" + SpamGuard.warningsToKick + " warnings.");
		
		// This may run on a chat thread, and the server dispatches commands and kicks only on
		// its own thread, so the rest runs there, on the next tick.
		Bukkit.getScheduler().scheduleSyncDelayedTask(SpamGuard.getInstance(), new Runnable()
		{
			public void run()
			{
				if(!SpamGuard.runCommandOnWarn.isEmpty())
				{
					// Every occurrence of <player> in the configured command is replaced with the
					// player's name before the console runs it.
					Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), SpamGuard.runCommandOnWarn.replaceAll("<player>", spamPlayer.playerName));	
				}
				// In stealth mode the kick still happens, but with an empty reason.
				if(spamPlayer.warnings >= SpamGuard.warningsToKick && !SpamGuard.stealth)
				{
					SpamGuard.kick(spamPlayer, "You were kicked for recieving " + SpamGuard.warningsToKick + " warnings!");
				}
				else if(spamPlayer.warnings >= SpamGuard.warningsToKick && SpamGuard.stealth)
				{
					SpamGuard.kick(spamPlayer, "");
				}
			}
		});
	}
}
