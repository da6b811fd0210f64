/*
 * Screens each chat message and cancels those that break the rules. onPlayerChat finds or creates
 * the sender's record in Main.Players, then messageAllowed applies a per-player cooldown, the
 * blocked-word filter, an uppercase limit and a repeat limit. Each rule broken calls warnPlayer,
 * which hands off to Main.kick or Main.ban. An allowed message clears canTalk, and a ChatTimer
 * sets it back on a Timer thread after "Allow messages after" seconds.
 */
package com.garnera.spamguard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;

public class playerListener extends PlayerListener {
	public static Location defaultRespawnLoc;
	public Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Replaced on every allowed message; earlier timers still fire on their own.
	 */
	private ChatTimer chatTimer;

	@Override
	public void onPlayerJoin(PlayerJoinEvent event) {
	}

	@Override
	public void onPlayerChat(PlayerChatEvent event) {

		// Records are matched by name and created on a player's first chat.
		if(SpamPlayer.isPlayerAdded(event.getPlayer()))
		{
			SpamPlayer spamPlayer = SpamPlayer.getSpamPlayer(event.getPlayer());
			if(messageAllowed(event, spamPlayer))
			{
				// Only allowed messages become lastMessage. Blocked ones still raise MessageCount,
				// which Main's 5-second task checks.
				spamPlayer.lastMessage = event.getMessage();
				spamPlayer.MessageCount += 1;
			} else {
				event.setCancelled(true);
				spamPlayer.MessageCount += 1;
			}
		} else {
			SpamPlayer spamPlayer = new SpamPlayer(event.getPlayer());
			Main.Players.add(spamPlayer);
			if(messageAllowed(event, spamPlayer))
			{
				spamPlayer.lastMessage = event.getMessage();
				spamPlayer.MessageCount += 1;
			} else {
				event.setCancelled(true);
				spamPlayer.MessageCount += 1;
			}
		}


	}

	private boolean messageAllowed(PlayerChatEvent event, SpamPlayer spamPlayer) {
		// Read settings from the configuration
		int time = Main.getInstance().getConfig().getInt("Allow messages after");
		int allowedRepeats = Main.getInstance().getConfig().getInt("Disallow more than _ message repeats");

		if(spamPlayer.canTalk)
		{
			// The message is lowercased before a substring match, so filter entries with capitals
			// never match.
			for (String filteredWord : Main.FilterArray) {
				if(event.getMessage().toLowerCase().contains(filteredWord))
				{
					warnPlayer(spamPlayer, "Your message contained a filtered word! Message blocked.");
					return false;
				}
			}
			// Shorter messages skip the uppercase check, so "HELLO" passes.
			if(event.getMessage().length() >= 6)
			{
				int caps = 0;
				for (int i = event.getMessage().length() - 1; i >= 0; i--)
				{
					if (Character.isUpperCase(event.getMessage().charAt(i)))
					{
						++caps;
					}
				}
				// Locale.ROOT writes '.' as the decimal mark, so Double.valueOf parses it in any
				// server locale.
				DecimalFormat oneDForm = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
				// The ratio is rounded to one decimal. Example: 4 capitals in 7 characters gives
				// 57.1, which is more than 50, so the message is blocked.
				double capsPercent = Double.valueOf(oneDForm.format(((double)caps / event.getMessage().length()) * 100));
				int percent = Main.getInstance().getConfig().getInt("Disallow more than _ percent uppercase characters");
				if(capsPercent > percent)
				{
					warnPlayer(spamPlayer, "Do not use capslock!");
					return false;
				}
			}

			// Example with a limit of 1: the first repeat sets repeats to 1 and is allowed. The
			// second sets it to 2 and is blocked. Because blocked messages never replace
			// lastMessage, further copies stay blocked.
			if(event.getMessage().equals(spamPlayer.lastMessage))
			{
				spamPlayer.repeats = spamPlayer.repeats + 1;
				if(spamPlayer.repeats > allowedRepeats)
				{
					warnPlayer(spamPlayer, "You have repeated that message too many times!");
					return false;
				}
			} else {
				spamPlayer.repeats = 0;
			}
			// We should disable the ability to talk until the specified time
			spamPlayer.canTalk = false;
			// Each allowed message creates a new Timer, whose thread ends once it has fired.
			chatTimer = new ChatTimer();
			chatTimer.run(time, spamPlayer);
			return true;
		} else {
			// During the cooldown a message is refused without a warning, so it never leads to a
			// kick.
			event.getPlayer().sendMessage("Please wait " + time + " second(s) between each message!");
			return false;
		}
	}

	@Override
	public void onPlayerQuit(PlayerQuitEvent event) {
	}

	private class ChatTimer {
		private Timer timer;
		private SpamPlayer spamPlayerToSet;

		public ChatTimer() {
			timer = new Timer();
		}

		public void run(int seconds, SpamPlayer spamPlayer) {
			// The delay is given in milliseconds: 1 second becomes 1000 ms. spamPlayerToSet is set
			// before scheduling, so even a delay of 0 finds it.
			spamPlayerToSet = spamPlayer;
			timer.schedule(new RemindTask(), seconds * 1000);
		}

		class RemindTask extends TimerTask {
			public void run() {
				// Runs on the Timer thread. Cancelling the timer lets that thread end.
				spamPlayerToSet.canTalk = true;
				timer.cancel();
			}
		}
	}


	/**
	 * Kicks already reaching "Kicks to ban" lead to a ban before warnings are checked. Example:
	 * with "Warnings to kick" at 3, the third warning kicks, and kick() sets warnings back to 0.
	 */
	public void warnPlayer(SpamPlayer spamPlayer, String reason) {
		int warningsToKick = Main.getInstance().getConfig().getInt("Warnings to kick");
		int KicksToBan = Main.getInstance().getConfig().getInt("Kicks to ban");
		spamPlayer.player.sendMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + reason);
		spamPlayer.warnings += 1;
		if(spamPlayer.kickwarnings >= KicksToBan) {
			Main.ban(spamPlayer);
		} else if(spamPlayer.warnings >= warningsToKick) {
			Main.kick(spamPlayer, "You were kicked for recieving " + warningsToKick + " warnings!");
		}
	}
}
