package com.garnera.spamguard;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {


	public static Main plugin;
	public static final Logger logger = Logger.getLogger("Minecraft");
	// Here we make an instance of playerListener so we can use it later to
	// register events.


	public final playerListener playerListener = new playerListener();


	// Here we make a list for all the players.
	public static ArrayList<SpamPlayer> Players = new ArrayList<SpamPlayer>();

	// Filter array, this will be loaded later in loadFilter().
	public static String[] FilterArray;
	// The id of the message-count task, which runs on the server thread.
	int MessageCountTimer;


	public static Main getInstance() {
		return plugin;
	}

	// Here is where we set what happens when SpamGuard is disabled.
	@Override
	public void onDisable() {
		// Stops the message-count task, so it does not run on after a disable or reload.
		getServer().getScheduler().cancelTask(MessageCountTimer);
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " is now disabled.");
	}


	public void onEnable() {
		plugin = this;


		PluginManager pm = this.getServer().getPluginManager();
		loadConfiguration();
		loadFilter();

		// Register our events
		pm.registerEvent(Event.Type.PLAYER_CHAT, playerListener, Event.Priority.Lowest, this);

		pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Normal, this);		
		pm.registerEvent(Event.Type.PLAYER_QUIT, this.playerListener, Event.Priority.Normal, this);

		// Logging mechanism
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " version " + pdfFile.getVersion() + " is now enabled.");


		// Every 5 seconds (100 ticks), on the server thread like chat, a player over the message
		// limit is banned or kicked. Anyone within the limit has the count reset to 0, so the count
		// can span up to two ticks, which matches the "per 10 seconds" wording.
		MessageCountTimer = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
				if(!Players.isEmpty()) {
					// Iterate over a copy, since ban() removes players from the list
					for (SpamPlayer spamPlayer : new ArrayList<SpamPlayer>(Players)) {
						// Config values are read again on each pass, so edits to the config take
						// effect without a restart.
						int mpsKick = Main.getInstance().getConfig().getInt("Kick for more than _ messages per 10 seconds");
						if(spamPlayer.MessageCount > mpsKick) {
							int KicksToBan = getInstance().getConfig().getInt("Kicks to ban");
							// Example: with "Kicks to ban" at 3, a player already kicked 3 times is
							// banned. Otherwise kick() counts this kick.
							if(spamPlayer.kickwarnings >= KicksToBan) {
								ban(spamPlayer);
							} else {
								kick(spamPlayer, "You were kicked for sending more than " + mpsKick + " messages in 10 seconds!");
							}
						} else {
							// Only players within the limit are reset here. Players over it are
							// reset inside kick().
							spamPlayer.MessageCount = 0;
						}
					}
				} else {
					return;
				}
			}
		}, 100, 100);
	}

	public void loadFilter() {
		// Each entry is trimmed and empty ones are dropped, so "a, b" and "a,,b" both give a and b.
		// If the key is missing, getString returns null and split throws.
		String filter = this.getConfig().getString("Blocked words");
		ArrayList<String> words = new ArrayList<String>();
		for (String word : filter.split(",")) {
			if (!word.trim().isEmpty()) words.add(word.trim());
		}
		FilterArray = words.toArray(new String[0]);
	}

	public void loadConfiguration() {
		// This is called when the plugin launches to init AND load the config.

		String path = "Allow messages after";
		// addDefault and copyDefaults add only keys that are absent, so values the user has
		// already edited are kept.
		this.getConfig().addDefault(path, 1);

		path = "Warnings to kick";
		this.getConfig().addDefault(path, 3);


		path = "Kicks to ban";
		this.getConfig().addDefault(path, 3);


		path = "Kick for more than _ messages per 10 seconds";
		this.getConfig().addDefault(path, 7);


		path = "Blocked words";
		this.getConfig().addDefault(path, "Replace this text with words to filter seperated by commas. Use lowercase.");


		path = "Disallow more than _ percent uppercase characters";
		this.getConfig().addDefault(path, 50);


		path = "Disallow more than _ message repeats";
		this.getConfig().addDefault(path, 1);


		path = "Custom ban message";
		this.getConfig().addDefault(path, "SpamGuard: You have been banned for spamming!");


		// This writes any absent keys into the saved file, so every setting read later has a
		// value.
		this.getConfig().options().copyDefaults(true);
		this.saveConfig();
	}


	public static void ban(SpamPlayer spamPlayer) {
		String bannedMsg = Main.getInstance().getConfig().getString("Custom ban message");
		// The ban is set before the kick, so the player cannot rejoin right away.
		spamPlayer.player.setBanned(true);
		spamPlayer.player.kickPlayer(bannedMsg);
		Bukkit.broadcastMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + spamPlayer.player.getDisplayName() + " was banned for spamming!");
		// This removes the player from the list, so callers that loop over Players must loop over
		// a copy.
		Players.remove(spamPlayer);
	}

	public static void kick(SpamPlayer spamPlayer, String reason) {
		int KicksToBan = getInstance().getConfig().getInt("Kicks to ban");
		// kick() can turn into a ban when the kick limit has already been reached.
		if(spamPlayer.kickwarnings >= KicksToBan) {
			ban(spamPlayer);
		} else {
			spamPlayer.player.kickPlayer("SpamGuard: " + reason);
			Bukkit.broadcastMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + spamPlayer.player.getDisplayName() + " was kicked for spamming!");
			// The count goes up after the kick, so this kick does not count toward a ban until the
			// next offence.
			spamPlayer.kickwarnings += 1;
			// Reset warnings
			spamPlayer.warnings = 0;
			spamPlayer.MessageCount = 0;
		}
	}
}
