package com.garnera.spamguard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPreLoginEvent;

/**
 * Registered once in onEnable; the per-player state it checks lives in SpamPlayer objects from
 * PersistantStorage.
 */
public class SpamPlayerListener implements Listener {
	/**
	 * This enum defines various modes the GenericTimer can run in
	 * CHAT mode is chat cooldown mode,
	 * COMMAND mode is command cooldown mode.
	 */
	private static enum TIMER_MODE{
		CHAT,
		COMMAND,
	}

	public Logger logger = Logger.getLogger("Minecraft");	
	private GenericTimer chatTimer, cmdTimer;	
	
	/**
	 * Handles ban check when a player pre-logs in.
	 * @param event
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerPreLogin(PlayerPreLoginEvent event) {
		// Looked up by name before login completes, so a ban is enforced whatever player object is
		// created later.
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event.getName());
		if (spamPlayer.isBanned) {
			event.disallow(PlayerPreLoginEvent.Result.KICK_BANNED, SpamGuard.bannedMessage);
		}
	}
	/**
	 * Handles when a player attempts to chat a message
	 * @param event
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerChat(PlayerChatEvent event) {
		// LOWEST priority runs this filter before other listeners, so they see the event already
		// cancelled.
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event.getPlayer().getName());		
		if (messageAllowed(event, spamPlayer)) {
			// Repetition checks compare against this, so only messages that passed the filter are
			// remembered.
			spamPlayer.lastMessage = event.getMessage();			
			// If the message is allowed, start the chat cooldown.
			spamPlayer.canTalk = false;
			// A new Timer thread is created per allowed message; the cooldown ends when this one
			// fires.
			chatTimer = new GenericTimer(TIMER_MODE.CHAT);
			// Begin the timer, which will re-enable ability to type after the cooldown time expires.
			// If cooldown is disabled, spamPlayer.canTalk will be set to true in the timer function.
			chatTimer.run(SpamGuard.messageCoolDownTime, spamPlayer);
		} else {
			// Block the message if it is not allowed.
			event.setCancelled(true);
		}
	}
	
	/**
	 * Checks whether or not a message is allowed to pass.
	 * @param event PlayerChatEvent
	 * @param spamPlayer SpamPlayer that is sending the message
	 * @return true This message is valid.
	 * @return false This message does not pass spam filters.
	 */
	private boolean messageAllowed(PlayerChatEvent event, SpamPlayer spamPlayer) {
		// Do not check messages if they have permission to avoid spam detection.
		if(!Bukkit.getPlayer(spamPlayer.playerName).hasPermission("spamguard.exempt")){
			// With the cooldown disabled, canTalk does not matter and every message is filtered.
			if(spamPlayer.canTalk || !SpamGuard.messageCoolDownEnabled){
				// Check for capslock circumstances
				if (SpamGuard.enableCapsBlocking && event.getMessage().length() > SpamGuard.startCounting) {
					int caps = 0;
					int symbols = 0;
					// Every non-letter counts as a symbol, including spaces, so "hi there" gives
					// 1/8 = 12.5%.
					for(int i = (event.getMessage().length()-1); i >= 0; i--){
						if (Character.isUpperCase(event.getMessage().charAt(i))){
							caps = caps +1;
						}
						if(!Character.isLetter(event.getMessage().charAt(i))){
							symbols = symbols +1;
						}
					}
					// Locale.ROOT writes '.' as the decimal mark, so Double.valueOf parses it in any
					// server locale.
					DecimalFormat oneDForm = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
					// Rounded to one decimal place: 3 caps in 7 characters gives 42.857 and then
					// 42.9.
					double capsPercent = Double.valueOf(oneDForm.format(((double)caps / event.getMessage().length()) * 100));
					double symbolsPercent = Double.valueOf(oneDForm.format(((double)symbols / event.getMessage().length()) * 100));
					// The comparison is strict, as the setting's name says: with the default 50,
					// exactly half uppercase passes.
					if (capsPercent > SpamGuard.disallowPercent){						
						warnPlayer(spamPlayer, "Do not use capslock!", true);
						return false;
					}
					if(symbolsPercent > SpamGuard.disallowPercent){
						warnPlayer(spamPlayer, "Do not use so many numbers or symbols!", true);
						return false;
					}
				}
				// Check whether the message repeats the last one.
				if (SpamGuard.enableRepetitionChecking){
					// If the message matches the last sent, and repeated checking is on, increment repeats
					if (event.getMessage().toLowerCase().equals(spamPlayer.lastMessage.toLowerCase())) {
						spamPlayer.repeats = spamPlayer.repeats + 1;
						// With allowedRepeats 1, the first identical resend passes and the second
						// is blocked.
						if (spamPlayer.repeats > SpamGuard.allowedRepeats) {
							warnPlayer(spamPlayer, "You have repeated that message too many times!", true);
							return false;
						}						
						// Otherwise the message is new. Reset repeats checker.
					} else {
						spamPlayer.repeats = 0;
					}
				}
				
				// If the message contains a blacklisted word, do not allow it.
				if(SpamGuard.enableBlacklist){
					// Substring match: an entry also blocks any longer word that contains it.
					for (String blacklistedWord : SpamGuard.blacklistedWords){
						if (event.getMessage().toLowerCase().contains(blacklistedWord.toLowerCase())){
							warnPlayer(spamPlayer, "Your message contained a filtered term.", true);
							return false;
						}
					}
				}
			}
			// User needs to wait more before they can type. If cooldown is enabled, do not allow the message.
			else if(SpamGuard.messageCoolDownEnabled == true){
				if(SpamGuard.giveWarningMsgCooldown){
					warnPlayer(spamPlayer, "Do not send more than 1 message per "+SpamGuard.messageCoolDownTime+"ms", true);
				}else{
					event.getPlayer().sendMessage(ChatColor.RED+"Please wait "+SpamGuard.messageCoolDownTime+" ms between each message!");
				}
				return false;
			}
		}		
		// All of the tests have been passed, and/or the player is exempt. Return true.
		return true;
	}

	/**
	 * Handles when a player attempts to use a command
	 * @param event
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
		// Throws if the sender is not online, as Bukkit.getPlayer then returns null.
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event.getPlayer().getName());
		if(!Bukkit.getPlayer(spamPlayer.playerName).hasPermission("spamguard.exempt")){
			if (SpamGuard.commandCoolDownEnabled) {
				if (spamPlayer.canUseCmd) {
					// If the command is allowed, start the command cooldown.
					spamPlayer.canUseCmd = false;			
					cmdTimer = new GenericTimer(TIMER_MODE.COMMAND);
					// Begin the timer, which will re-enable ability to type after the cooldown time expires.
					cmdTimer.run(SpamGuard.commandCoolDownTime, spamPlayer);
				} else {
					// Block the command if it is not allowed.
					event.setCancelled(true);
					if(SpamGuard.giveWarningCmdCooldown){
						warnPlayer(spamPlayer, "Do not send more than 1 command per "+SpamGuard.commandCoolDownTime+"ms", true);
					}else{
						event.getPlayer().sendMessage(ChatColor.RED+"Please wait "+SpamGuard.commandCoolDownTime+" ms between each command!");
					}
				}
			}
		}
	}
	/**
	 * Notifies users of the number of kicks they have. 
	 * @param event
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent event) {
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event.getPlayer().getName());
		// In stealth mode the player never learns the kick count.
		if(spamPlayer.kickwarnings > 0 && !SpamGuard.stealth){
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED+"----------------SpamGuard-----------------");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.GRAY+"You have been kicked "+spamPlayer.kickwarnings+" time(s).");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.GRAY+"If you are kicked "+SpamGuard.kicksToBan+" times, you will be banned!");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED+"------------------------------------------");
		}
	}
	
	/**
	 * This class manages timers for chat and command cooldowns. 
	 */
	private class GenericTimer {
		private Timer timer = new Timer();
		private SpamPlayer spamPlayerToSet;		
		private SpamPlayerListener.TIMER_MODE mode;
		
		public GenericTimer(SpamPlayerListener.TIMER_MODE mode){
			this.mode = mode;
		}
		
		// Starts the cooldown for the given player.
		public void run(long coolDownTime, SpamPlayer spamPlayer) {
			// Timer.schedule throws on a negative delay, so negative cooldown times break the
			// handler. The player is set first, so even a delay of 0 finds it.
			spamPlayerToSet = spamPlayer;
			timer.schedule(new GenericTask(), coolDownTime);
		}
		
		// Sets the action to be taken once the timer has expired.
		class GenericTask extends TimerTask {
			public void run() {
				// The mode decides which flag is restored; one task class serves both chat and
				// command.
				if (mode == TIMER_MODE.CHAT){
					spamPlayerToSet.canTalk = true;
				}else if (mode == TIMER_MODE.COMMAND){
					spamPlayerToSet.canUseCmd = true;
				}
				// Its one task has run, so the timer's thread ends.
				timer.cancel();
			}
		}		
	}
	
	
	/**
	 * This method warns the Player, and assigns warnings when necessary.
	 * @param spamPlayer The SpamPlayer being warned.
	 * @param reason Reason for the warning
	 * @param addWarning Sets whehter to actually add a warning to the counter. Set to false if just sending a message.
	 */
	public void warnPlayer(SpamPlayer spamPlayer, String reason, Boolean addWarning){
		// Increment warnings when a message is caught.
		if(addWarning){
			// Counted before the kick check, so the warning that reaches warningsToKick triggers
			// the kick at once.
			spamPlayer.warnings = spamPlayer.warnings + 1;		
		}
		
		
		if(!SpamGuard.stealth){
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + reason);
		}
		// Display the player's number of warnings
		if(addWarning && !SpamGuard.stealth){
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + "You have received "+spamPlayer.warnings+"/"+SpamGuard.warningsToKick+" warnings.");
		}		
	
		// Determine if user needs to be kicked.
		if(spamPlayer.warnings >= SpamGuard.warningsToKick && !SpamGuard.stealth){
			SpamGuard.kick(spamPlayer, "You were kicked for recieving "+SpamGuard.warningsToKick+" warnings!");
		}else if(spamPlayer.warnings >= SpamGuard.warningsToKick && SpamGuard.stealth){
			SpamGuard.kick(spamPlayer, "");			
		}
	}
	
}
