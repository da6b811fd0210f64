/*
 * Applies SpamGuard's checks to chat, commands and joins. Chat first meets the globally blocked
 * message, then messageAllowed from SpamCheck; allowed messages are recorded, and under enhanced
 * protection they feed a shared history that can block a message repeated across players. Commands
 * are rate-limited per player, and joins show the player their kick count and update news.
 */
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

/**
 * Inherits messageAllowed from SpamCheck, which decides whether a chat message passes.
 */
public class SpamPlayerListener extends SpamCheck implements Listener
{
  public Logger logger = Logger.getLogger("Minecraft");
  
  /**
   * LOWEST priority runs first, so later handlers already see the cancellation. Chat comes on
   * several threads at once, so one message is handled at a time: the history and counters are
   * shared.
   */
  @EventHandler (priority = EventPriority.LOWEST)
  public synchronized void onPlayerChat(AsyncPlayerChatEvent event)
  {
	  // Looks the player up by name in Manager.
	  SpamPlayer spamPlayer = Manager.getSpamPlayer(event.getPlayer().getName());
	  
	  // The blocked-message check comes before messageAllowed, so a blocked message is punished
	  // through Config.circleSpamStrategy and cancelled, whatever the other checks would say.
	  if(SpamGuard.blockedMessage.equals(event.getMessage()) && Config.enableEnhancedProtection)
	  {
		  if(Config.circleSpamStrategy == Config.Strategy.BAN)
		  {
			  SpamGuard.ban(spamPlayer);
		  } 
		  else if(Config.circleSpamStrategy == Config.Strategy.KICK)
		  {
			  SpamGuard.kick(spamPlayer, "You were kicked for sending a blocked message!");
		  }
		  else if(Config.circleSpamStrategy == Config.Strategy.WARN)
		  {
			  SpamGuard.warnPlayer(spamPlayer, "Do not send that message!", true);
		  }
		  event.setCancelled(true);
		  return;
	  }
	  
    if(messageAllowed(event.getMessage(), event.getPlayer(), spamPlayer))
    {
      // The last message and its time are recorded only for messages that pass.
      spamPlayer.lastMessage = event.getMessage();
      spamPlayer.lastMessageTime = System.currentTimeMillis();
      
      if (Config.enableEnhancedProtection)
      {
    	  // globalRepeats counts consecutive allowed messages already in the history and drops to
    	  // 0 on a new one. With blockMessageRepeats 3, the first occurrence sets 0, the second 1
    	  // and the third 2, which reaches 3 − 1, so that third message is blocked from then on.
    	  if(SpamGuard.lastMessages.contains(event.getMessage()))
    	  {
    		  SpamGuard.globalRepeats++;
    		  if(SpamGuard.globalRepeats >= Config.blockMessageRepeats - 1)
    		  {
    	    	  SpamGuard.blockedMessage = event.getMessage();
    	    	  Bukkit.broadcastMessage(ChatColor.RED + "Do not repeat this message, it is now blocked:");
    		  }
    	  }
    	  else
    	  {
    		  SpamGuard.globalRepeats = 0;
    	  }
    	  
    	  // The newest message goes in at index 0, so the oldest is at the end.
    	  SpamGuard.lastMessages.add(0, event.getMessage());
    	  
    	  // Removing the entry at index storeMessages keeps the list at storeMessages entries:
    	  // with storeMessages 5, a sixth entry at index 5 is dropped.
    	  if(SpamGuard.lastMessages.size() > Config.storeMessages)
    	  {
    		  SpamGuard.lastMessages.remove(Config.storeMessages);
    	  }
      }
    }
    else
    {
      event.setCancelled(true);
    }
  }

  @EventHandler (priority = EventPriority.NORMAL)
  public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event)
  {
    SpamPlayer spamPlayer = Manager.getSpamPlayer(event.getPlayer().getName());
    // Players with spamguard.exempt are never limited.
    if (!(Bukkit.getPlayer(spamPlayer.playerName).hasPermission("spamguard.exempt")) && Config.commandCoolDownEnabled)
    {
      // The time is updated only for accepted commands, so the cooldown counts from the last
      // accepted one. With 1000 ms, a command at 5000 passes, 5600 is cancelled and 6100 passes.
      if (System.currentTimeMillis() - spamPlayer.lastCommandTime > Config.commandCoolDownTime)
      {
        spamPlayer.lastCommandTime = System.currentTimeMillis(); // get current time
      }
      else // last command was sent within the cooldown
      {
        event.setCancelled(true); // cancel command
        if (Config.giveWarningCmdCooldown)
        {
          SpamGuard.warnPlayer(spamPlayer, "Do not send more than 1 command per " + Config.commandCoolDownTime + "ms", true);
        }
        else
        {
          if (!Config.stealth) {event.getPlayer().sendMessage(ChatColor.RED + "Please wait " + Config.commandCoolDownTime + " ms between each command!");}
        }
      }
    }
  }
  
  @EventHandler(priority = EventPriority.NORMAL)
  public void onPlayerJoin(PlayerJoinEvent event)
  {
	SpamPlayer spamPlayer = Manager.getSpamPlayer(event.getPlayer().getName());
	
	// Shown only to players kicked before whose kicks have not all expired.
	if (spamPlayer.kickwarnings > 0)
	{
		if(!Config.stealth)
		{
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "----------------SpamGuard-----------------");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.GRAY + "You have been kicked " + spamPlayer.kickwarnings + " time(s).");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.GRAY + "If you are kicked " + Config.kicksToBan + " times, you will be banned!");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "------------------------------------------");
		}
	}
	
	if (event.getPlayer().hasPermission("spamguard.updatenews") && SpamGuard.newUpdate)
	{
		event.getPlayer().sendMessage(ChatColor.AQUA + "[SpamGuard] An update is available!");
		event.getPlayer().sendMessage(ChatColor.AQUA + "[SpamGuard] Download: " + SpamGuard.updateURL);
	}
  }
}
