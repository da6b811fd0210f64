/*
 * Applies spam rules to Bukkit chat, commands and joins, using a SpamPlayer fetched by name from
 * PersistantStorage. messageAllowed checks exemption, cooldown, caps and symbol share, repeats and
 * blacklisted words in that order, and stops at the first failure. For an allowed message,
 * onPlayerChat stores it as the last message, clears canTalk and starts a GenericTimer that sets
 * the flag back after the cooldown. Commands use canUseCmd in the same way. Each failure that
 * counts as a warning goes through warnPlayer, which kicks through SpamGuard.kick once
 * warningsToKick is reached.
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
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class SpamPlayerListener implements Listener {

	public Logger logger = Logger.getLogger("Minecraft");

	/**
	 * Each field holds only the most recently created timer. Every event makes a new one, and
	 * earlier timers keep running on their own threads.
	 */
	private GenericTimer chatTimer;
	private GenericTimer cmdTimer;

	private enum TIMER_MODE {
		CHAT, COMMAND
	};

	/**
	 * LOWEST priority makes Bukkit call this handler before handlers registered at higher
	 * priorities.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerChat(PlayerChatEvent event) {
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event
				.getPlayer().getName());
		// A blocked message leaves lastMessage unchanged and starts no cooldown. An exempt
		// player's message also starts the cooldown here.
		if (messageAllowed(event, spamPlayer)) {
			spamPlayer.lastMessage = event.getMessage();
			spamPlayer.canTalk = false;
			chatTimer = new GenericTimer(TIMER_MODE.CHAT);
			chatTimer.run(SpamGuard.messageCoolDownTime, spamPlayer);
		} else {
			event.setCancelled(true);
		}
	}

	private boolean messageAllowed(PlayerChatEvent event, SpamPlayer spamPlayer) {
		// EXEMPTION CHECKING
		if (Bukkit.getPlayer(spamPlayer.playerName).hasPermission(
				"spamguard.exempt"))
			return true;
		// With the cooldown disabled, canTalk does not matter and every message is checked.
		if (spamPlayer.canTalk || !SpamGuard.messageCoolDownEnabled) {
			// CAPSTALK CHECKING
			if (SpamGuard.enableCapsBlocking) {
				// Messages of startCounting characters or fewer skip both the caps and the symbol
				// checks.
				if (event.getMessage().length() > SpamGuard.startCounting) {
					int caps = 0;
					int symbols = 0;
					for (int i = event.getMessage().length() - 1; i >= 0; i--) {
						if (Character.isUpperCase(event.getMessage()
								.charAt(i))) {
							caps++;
						}
						// Every non-letter counts as a symbol, including spaces and digits, so "HI
						// 12" has 2 caps and 3 symbols out of 5.
						if (!Character.isLetter(event.getMessage().charAt(i))) {
							symbols++;
						}
					}
					// Locale.ROOT writes '.' as the decimal mark, so Double.valueOf parses it in
					// any server locale.
					DecimalFormat oneDForm = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
					// Rounds to one decimal before comparing. For example, 7 caps in 9 characters
					// gives 77.777…, which formats as "77.8". The test is strictly greater than,
					// so a share equal to disallowPercent passes.
					double capsPercent = Double.valueOf(oneDForm.format((caps
							/ (double) event.getMessage().length() * 100.0)));
					double symbolsPercent = Double.valueOf(oneDForm
							.format((symbols
									/ (double) event.getMessage().length() * 100.0)));
					if (capsPercent > SpamGuard.disallowPercent) {
						warnPlayer(spamPlayer, "Do not use capslock!", true);
						return false;
					}
					if (symbolsPercent > SpamGuard.disallowPercent) {
						warnPlayer(
								spamPlayer,
								"Do not use so many numbers or symbols!",
								true);
						return false;
					}
				}
			}
			// REPEAT MESSAGES
			if (SpamGuard.enableRepetitionChecking) {
				// The comparison ignores case. With allowedRepeats 2, the second and third copies
				// raise repeats to 1 and 2, and the fourth copy in a row is blocked. A blocked
				// copy does not replace lastMessage, so later copies stay blocked until a
				// different message resets the count.
				if (event.getMessage().toLowerCase()
						.equals(spamPlayer.lastMessage.toLowerCase())) {
					spamPlayer.repeats++;
					if (spamPlayer.repeats > SpamGuard.allowedRepeats) {
						warnPlayer(spamPlayer,
								"You have repeated that message too many times!",
								true);
						return false;
					}
				} else {
					spamPlayer.repeats = 0;
				}
			}

			// BLACKLIST CHECKING
			if (SpamGuard.enableBlacklist) {
				// This is a substring match, so a listed word inside a longer word also blocks the
				// message.
				Iterator<String> iterator = SpamGuard.blacklistedWords
						.iterator();
				while (iterator.hasNext()) {
					String blacklistedWord = iterator.next();
					if (event.getMessage().toLowerCase()
							.contains(blacklistedWord.toLowerCase())) {
						warnPlayer(spamPlayer,
								"Your message contained a filtered term.",
								true);
						return false;
					}
				}
			}
		} else {
			// Only reached with the cooldown enabled, while canTalk is false.
			if (SpamGuard.messageCoolDownEnabled) {
				// With giveWarningMsgCooldown, sending during the cooldown counts as a warning
				// toward a kick. Otherwise only a reminder is sent, and it is sent even in stealth
				// mode.
				if (SpamGuard.giveWarningMsgCooldown) {
					warnPlayer(spamPlayer, "Do not send more than "
							+ "1 message per " + SpamGuard.messageCoolDownTime
							+ "ms", true);
				} else {
					event.getPlayer().sendMessage(
							ChatColor.RED
									+ "Please wait "
									+ SpamGuard.messageCoolDownTime
									+ " ms between each message!");
				}
				return false;
			}
		}
		return true;
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerCommandPreprocess(
			PlayerCommandPreprocessEvent event) {
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event
				.getPlayer().getName());
		// EXEMPTION CHECKING
		if (Bukkit.getPlayer(spamPlayer.playerName).hasPermission(
				"spamguard.exempt"))
			return;
		// COMMAND COOLDOWN CHECKING
		if (SpamGuard.commandCoolDownEnabled) {
			// The first command passes and starts the timer. Later ones are cancelled until the
			// timer sets canUseCmd back. With the command cooldown disabled, every command passes.
			if (spamPlayer.canUseCmd) {
				spamPlayer.canUseCmd = false;
				cmdTimer = new GenericTimer(TIMER_MODE.COMMAND);
				cmdTimer.run(SpamGuard.commandCoolDownTime, spamPlayer);
				return;
			} else {
				event.setCancelled(true);
				if (SpamGuard.giveWarningCmdCooldown) {
					warnPlayer(spamPlayer, "Do not send more than "
							+ "1 command per " + SpamGuard.commandCoolDownTime
							+ "ms", true);
					return;
				} else {
					event.getPlayer().sendMessage(
							ChatColor.RED
									+ "Please wait "
									+ SpamGuard.commandCoolDownTime
									+ " ms between each command!");
				}
				return;
			}
		}

	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent event) {
		SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(event
				.getPlayer().getName());
		// The kick summary is shown only after at least one kick, and never in stealth mode.
		if (spamPlayer.kickwarnings > 0 && !SpamGuard.stealth) {
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(
					ChatColor.RED + "----------------SpamGuard-----------------");
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(
					ChatColor.GRAY + "You have been kicked "
							+ spamPlayer.kickwarnings + " time(s)."); 
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(
					ChatColor.GRAY + "If you are kicked " + SpamGuard.kicksToBan
							+ " times, you will be banned!"); 
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(
					ChatColor.RED + "------------------------------------------");
		}
		// Sent to every joining player who has this permission. The link comes from
		// SpamGuard.updateURL.
		if(event.getPlayer().hasPermission("spamguard.updatenews")){
			event.getPlayer().sendMessage(ChatColor.AQUA + "[SpamGuard] An update is available!");
			event.getPlayer().sendMessage(ChatColor.AQUA + "[SpamGuard] Download: " + SpamGuard.updateURL);
		}
	}

	/**
	 * Each instance creates its own java.util.Timer, whose thread ends once its task has run. The
	 * task sets the flag on that thread, not the server thread, so the flags are volatile.
	 */
	private class GenericTimer {
		private Timer timer;
		private SpamPlayer spamPlayerToSet;
		private TIMER_MODE mode;

		public GenericTimer(TIMER_MODE mode) {
			timer = new Timer();
			this.mode = mode;
		}

		/**
		 * The timer fires once, after coolDownTime milliseconds.
		 */
		public void run(long coolDownTime, SpamPlayer spamPlayer) {
			// The delay is in milliseconds. The player is set first, so even a delay of 0 finds it.
			spamPlayerToSet = spamPlayer;
			timer.schedule(new GenericTask(), coolDownTime);
		}

		class GenericTask extends TimerTask {
			@Override
			public void run() {
				if (mode == TIMER_MODE.CHAT) {
					spamPlayerToSet.canTalk = true;
				} else if (mode == TIMER_MODE.COMMAND) {
					spamPlayerToSet.canUseCmd = true;
				}
				// Cancelling after the single task ends this Timer's thread.
				timer.cancel();
			}
		}
	}

	/**
	 * Adds a warning only when addWarning is true, but the kick threshold is checked either way.
	 * For example, with warningsToKick 3, the third warning kicks. Stealth mode hides both
	 * messages and kicks with an empty reason.
	 */
	public void warnPlayer(SpamPlayer spamPlayer, String reason, Boolean addWarning) {
		if(addWarning)
			spamPlayer.warnings = spamPlayer.warnings + 1;
		if (!SpamGuard.stealth)
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(
					ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + reason);
		if (addWarning && !SpamGuard.stealth)
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(
					ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY
							+ "You have received " + spamPlayer.warnings + "/"
							+ SpamGuard.warningsToKick + " warnings.");
		if (spamPlayer.warnings >= SpamGuard.warningsToKick && !SpamGuard.stealth)
			SpamGuard.kick(
					spamPlayer,
					"You were kicked for recieving "
							+ SpamGuard.warningsToKick + " warnings!");
		else if(spamPlayer.warnings >= SpamGuard.warningsToKick && SpamGuard.stealth)
			SpamGuard.kick(spamPlayer, "");
	}
}
