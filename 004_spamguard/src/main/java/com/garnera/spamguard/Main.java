package com.garnera.spamguard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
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
	public final playerListener playerListener = new playerListener();

	public static int mpsTime; // KICK PLAYERS FOR MORE THAN X MESSAGES PER Y SECONDS: Y
	public static int mpsKick; // X
	public static int messageCoolDownTime;
	public static int allowedRepeats;
	public static boolean enableCapsBlocking; // BOOLEAN
	public static int disallowPercent;
	public static int warningsToKick;
	public static int kicksBeforeBan;
	public static String bannedMessage;
	public static boolean messageCoolDownEnabled; // BOOLEAN
	public static List<String> FilterList; // STRING LIST
	public static int coolDownWarningsToKick;
	public static boolean commandCoolDownEnabled; // BOOLEAN
	public static int commandCoolDownTime;
	public static boolean enableCensoring; // BOOLEAN
	public static boolean giveWarningForBlock;
	public static boolean coolDownKickingEnabled;
	public static int saveTime;
	public static int kickExpireTime;

	public static Main getInstance() {
		return plugin;
	}

	// The id of the message counter task, which runs on the server thread.
	int MessageCountTimer;
	// Made in onEnable and cancelled in onDisable, so each enable has one save timer.
	Timer SaveTimer;

	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " is now disabled.");
		// Stops the message counter and the autosave, so neither runs on after a disable or reload.
		getServer().getScheduler().cancelTask(MessageCountTimer);
		SaveTimer.cancel();
		// Final save on shutdown, the only call that passes true.
		PersistantStorage.saveSpamPlayerMap(true);
	}

	@Override
	public void onEnable() {
		// Must be set before anything else, because getInstance() is used by loadConfigVariables,
		// ban and the timer tasks.
		plugin = this;
		PluginManager pm = this.getServer().getPluginManager(); // register events

		// Defaults must be registered before the variables are read, and both must be loaded
		// before the timers, whose periods come from mpsTime and saveTime.
		loadConfiguration();
		loadConfigVariables();

		// Lowest priority listeners run first, so chat is checked before other plugins handle it.
		pm.registerEvent(Event.Type.PLAYER_CHAT, this.playerListener,
				Event.Priority.Lowest, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, this.playerListener,
				Event.Priority.Normal, this);
		// pre-login events are only listened to in online mode
		if (this.getInstance().getServer().getOnlineMode())
			pm.registerEvent(Event.Type.PLAYER_PRELOGIN, this.playerListener,
					Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_COMMAND_PREPROCESS,
				this.playerListener, Event.Priority.Normal, this);

		PluginDescriptionFile pdfFile = this.getDescription(); // PLUGIN
																// DESCRIPTION
																// FILE
		this.getCommand("sg").setExecutor(new Cmd());

		logger.info(pdfFile.getName() + " version " + pdfFile.getVersion()
				+ " is now enabled.");

		// START THE MESSAGE COUNTER TIMER, on the server thread, where chat and kicks run
		MessageCountTimer = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {

			@Override
			public void run() {
				if (!PersistantStorage.getAll().isEmpty()){
					Map<String, SpamPlayer> map = PersistantStorage.getAll();
					for(SpamPlayer spamPlayer : map.values()){
						// Checked once per mpsTime interval: with defaults 4 and 3, more than four
						// messages counted within one 3 second tick trigger a kick or ban.
						if ((spamPlayer.MessageCount > mpsKick) && !(Bukkit.getPlayer(spamPlayer.playerName).hasPermission("spamguard.ignore"))) {
							// Same key as kicksBeforeBan, but read from the config on every tick.
							int KicksToBan = getInstance().getConfig().getInt("Kicks before ban");

							// Check for banned
							if (spamPlayer.kickwarnings >= KicksToBan) {
								ban(spamPlayer);
							} else {
								kick(spamPlayer,"You were kicked for sending more than "
										+ mpsKick + " messages in " + mpsTime + " seconds!");
							}

						} else { // RESET TO 0
							// Clearing the count here makes each tick a fresh counting window.
							spamPlayer.MessageCount = 0;
						}
					}
				}
			}
		}, mpsTime * 20, mpsTime * 20);// 20 TICKS = 1 SECOND

		// saveTime is in minutes, so the default of 10 gives a period of 600000 ms. A saveTime of
		// 0 makes scheduleAtFixedRate throw IllegalArgumentException.
		SaveTimer = new Timer();
		SaveTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				PersistantStorage.saveSpamPlayerMap(false);
				logger.info("SpamGuard: Saving and printing stats to file...");
			}
		}, saveTime * 1000 * 60, saveTime * 1000 * 60);// saveTime is in minutes
	}

	public static void loadConfigVariables() {
		FilterList = getInstance().getConfig().getStringList(
				"Word Filter.Filtered Words");
		mpsTime = getInstance().getConfig().getInt(
				"Kick for more than x messages per _ seconds");
		mpsKick = getInstance().getConfig().getInt(
				"Kick for more than _ messages per x seconds");
		messageCoolDownEnabled = getInstance().getConfig().getBoolean(
				"Message Cooldown.Enabled");
		messageCoolDownTime = getInstance().getConfig().getInt(
				"Message Cooldown.Message Cooldown Time");
		allowedRepeats = getInstance().getConfig().getInt(
				"Disallow more than _ message repeats");
		enableCapsBlocking = getInstance().getConfig().getBoolean(
				"Block CapsLock.Enabled");
		disallowPercent = getInstance().getConfig().getInt(
				"Block CapsLock.Disallow more than _ percent uppercase characters");
		warningsToKick = getInstance().getConfig().getInt("Warnings to kick");
		kicksBeforeBan = getInstance().getConfig()
				.getInt("Kicks before ban");
		bannedMessage = getInstance().getConfig()
				.getString("Custom ban message");
		coolDownWarningsToKick = getInstance().getConfig().getInt(
				"CoolDown Kicking.Kick after _ cooldown warnings");
		commandCoolDownEnabled = getInstance().getConfig().getBoolean(
				"Command Cooldown.Enabled");
		commandCoolDownTime = getInstance().getConfig().getInt(
				"Command Cooldown.Command Cooldown Time");
		giveWarningForBlock = getInstance().getConfig().getBoolean(
				"Word Filter.Give Warning if blocked");
		coolDownKickingEnabled = getInstance().getConfig().getBoolean(
				"CoolDown Kicking.Enabled");
		saveTime = getInstance().getConfig().getInt(
				"AutoSave every _ minutes");
		kickExpireTime = getInstance().getConfig().getInt(
				"Kicks expire after _ minutes");
	}

	public void loadConfiguration() {
		// SETUP CONFIGURATION FILE
		getConfig().addDefault("Message Cooldown", "");// not used
		getConfig().addDefault("Message Cooldown.Enabled", true);// BOOLEAN
		getConfig()
				.addDefault(
						"Message Cooldown.Message Cooldown Time",
						1);// SECONDS THE PLAYER IS NOT ALLOWED TO POST ANOTHER
							// MESSAGE

		getConfig().addDefault("Command Cooldown", "");// not used
		getConfig().addDefault("Command Cooldown.Enabled", true);// BOOLEAN
		getConfig()
				.addDefault(
						"Command Cooldown.Command Cooldown Time",
						1);// SECONDS THE PLAYER IS NOT ALLOWED TO USE ANOTHER
							// COMMAND

		getConfig().addDefault("CoolDown Kicking", "");
		getConfig().addDefault("CoolDown Kicking.Enabled", false);
		getConfig().addDefault("CoolDown Kicking.Kick after _ cooldown warnings", 10);

		getConfig().addDefault("Warnings to kick", 3);// INTEGER
		getConfig().addDefault("Kicks before ban", 3);// INTEGER
		getConfig().addDefault("Kicks expire after _ minutes", 60);// INTEGER
		getConfig().addDefault("Kick for more than _ messages per x seconds", 4);// INTEGER
		getConfig().addDefault(
				"Kick for more than x messages per _ seconds", 3);// INTEGER
		getConfig().addDefault("Word Filter", "");
		getConfig().addDefault("Word Filter.Enabled", false);// BOOLEAN
		getConfig().addDefault("Word Filter.Give Warning if blocked", true);// BOOLEAN
		List<String> list = new ArrayList<String>();
		list.add("This is an example filtered message.");
		list.add("Enter phrases and/or words to block in this format.");
		getConfig().addDefault("Word Filter.Filtered Words", list);// STRING
																	// LIST

		getConfig().addDefault("Block CapsLock", "");
		getConfig().addDefault("Block CapsLock.Enabled", true);// BOOLEAN
		getConfig().addDefault(
				"Block CapsLock.Disallow more than _ percent uppercase characters",
				50);

		getConfig().addDefault("Disallow more than _ message repeats", 1);// INTEGER
		getConfig().addDefault("Custom ban message",
				"SpamGuard: You have been banned for spamming!");// STRING
		getConfig().addDefault("AutoSave every _ minutes", 10);// INTEGER

		// Copies any keys missing from the file, so saveConfig writes a complete config.
		getConfig().options().copyDefaults(true); // set defaults last
		saveConfig();
	}

	// Bans a player
	public static void ban(SpamPlayer spamPlayer) {
		String bannedMsg = getInstance().getConfig().getString(
				"Custom ban message");
		Bukkit.getPlayer(spamPlayer.playerName).kickPlayer(
				bannedMsg);
		spamPlayer.isBanned = true;
		Bukkit.broadcastMessage(ChatColor.RED + "[SpamGuard]: "
				+ ChatColor.GRAY + spamPlayer.playerName
				+ " was banned for spamming!");
		PersistantStorage.resetPlayerData(spamPlayer);
		// Saved at once rather than waiting for the autosave timer.
		PersistantStorage.saveSpamPlayerMap(false);
	}

	//kicks a player
	public static void kick(SpamPlayer spamPlayer, String reason) {
		// With the default of 3, kickwarnings goes 0, 1, 2, 3 over three kicks, so the fourth
		// offence bans.
		if (spamPlayer.kickwarnings >= kicksBeforeBan) {
			ban(spamPlayer);
		} else {
			Bukkit.getPlayer(spamPlayer.playerName).kickPlayer(
					"SpamGuard: " + reason);
			Bukkit.broadcastMessage(ChatColor.RED + "[SpamGuard]: "
					+ ChatColor.GRAY + spamPlayer.playerName
					+ " was kicked for spamming!");
			// Only kickwarnings carries over a kick; the other counters start again from 0. It is
			// raised under the lock that the expiry timer takes on its own thread.
			synchronized (spamPlayer) {
				spamPlayer.kickwarnings = spamPlayer.kickwarnings + 1;
			}
			spamPlayer.warnings = 0;
			spamPlayer.MessageCount = 0;
			spamPlayer.coolDownWarnings = 0;
			// Each kick gets its own KickExpireTimer and Timer, so every kick expires on its own.
			// The static field only keeps the latest one.
			kickExpireTimer = getInstance().new KickExpireTimer();
			kickExpireTimer.run(kickExpireTime, spamPlayer);
		}
	}

	//when a kick expires, remove 1 kickwarning (min 0)
	private static KickExpireTimer kickExpireTimer;
	
	private class KickExpireTimer {
		private Timer timer = new Timer();
		private SpamPlayer spamPlayerToSet;

		public KickExpireTimer(){
		}
		
		public void run(int minutes, SpamPlayer spamPlayer){
			// Runs once after the delay; the default of 60 minutes is 3600000 ms. The player is
			// set first, so even a delay of 0 finds it.
			spamPlayerToSet = spamPlayer;
			timer.schedule(new RemindTask(), minutes * 1000 * 60);
		}
		
		class RemindTask extends TimerTask {
			public void run() {
				// Each expiry removes one kick, never going below 0, under the lock kick takes.
				synchronized (spamPlayerToSet) {
					if(spamPlayerToSet.kickwarnings > 0)
						spamPlayerToSet.kickwarnings--;
				}
				// Its one task has run, so the timer's thread ends.
				timer.cancel();
				logger.info("SpamGuard: 1 kick warning has been removed from " + spamPlayerToSet.playerName +" because it has expired.");
			}
		}
	}
}
