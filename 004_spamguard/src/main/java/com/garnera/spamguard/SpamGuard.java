/*
 * Plugin entry point that keeps the plugin's shared state in static fields: its instance, the
 * configuration values and a running ban count. onEnable stores the instance, writes config
 * defaults, copies values into the statics, registers the chat listener and the "sg" executor,
 * loads the saved ban count, starts metrics and may check for an update. The ban count is saved on
 * disable together with a checksum file, and it is loaded only when the checksum matches. kick and
 * ban escalate punishment. Each kick raises a player's kick count until kicksToBan is reached, and
 * a per-kick timer later takes one kick back.
 */
package com.garnera.spamguard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class SpamGuard extends JavaPlugin {
	
	/**
	 * Set in onEnable. getInstance and the static helpers below read it, so they need the plugin
	 * to be enabled first.
	 */
	public static SpamGuard plugin;
	public final static Logger logger = Logger.getLogger("Minecraft");
	
	//Game listener used to handle events
	public final SpamPlayerListener spamPlayerListener = new SpamPlayerListener();
	
	//Number of players banned
	public static int bans = 0;
	
	//Update stuff
	public static boolean newUpdate = false;
	/**
	 * Filled by CheckUpdate.run, together with newUpdate, when the remote version line differs
	 * from this plugin's version.
	 */
	public static String updateURL = "";
	
	
	//Config variables
	public static long messageCoolDownTime;
	/**
	 * This field, the one above it and those below are copies of config keys made by
	 * loadConfigVariables. They change only on enable or on "/sg reload".
	 */
	public static int allowedRepeats;
	public static boolean enableCapsBlocking;
	public static boolean countSpecialAsCaps;
	public static int disallowPercent;
	public static int warningsToKick;
	public static int kicksToBan;
	public static String bannedMessage;
	public static boolean messageCoolDownEnabled;
	public static boolean commandCoolDownEnabled;
	public static long commandCoolDownTime;
	public static boolean giveWarningForBlock;
	public static boolean enableRepetitionChecking;
	public static int kickExpireTime;
	public static int startCounting;
	public static boolean giveWarningMsgCooldown;
	public static boolean giveWarningCmdCooldown;
	/**
	 * When on, Cmd answers senders without admin permissions as if the command did not exist. kick
	 * then sends an empty kick message and skips the staff notice.
	 */
	public static boolean stealth;
	public static boolean enableBlacklist;
	public static ArrayList<String> blacklistedWords;
	public static boolean checkForUpdate;
	public static boolean enableIpBanning;
	
	/**
	 * Both timers are cancelled in onDisable, which ends their background threads.
	 */
	Timer connectionCountTimer = new Timer();
	Timer saveTimer = new Timer();
	
	/**
	 * Overwritten on every kick. Each KickExpireTimer owns its own Timer, so an earlier pending
	 * expiry still fires after the field is replaced.
	 */
	private static KickExpireTimer kickExpireTimer;
	
	public static SpamGuard getInstance() {
		return plugin;
	}
	
	public void onDisable() {
		
		//Remove timers
		saveTimer.cancel();
		connectionCountTimer.cancel();
		
		//Gets the plugin's description
		PluginDescriptionFile pdfFile = this.getDescription();
		
		
		//Save data to file
		try {
			// Any failure while writing is printed, and disabling continues.
			SaveBans();
		} catch (Exception e) {
			e.printStackTrace();
		};
		
		logger.info(pdfFile.getName() + " is now disabled.");
	}

	public void onEnable() {
		
		//Store the plugin instance
		plugin = this;
		
		// Defaults are registered and written to disk before loadConfigVariables reads them, so a
		// first run finds every key in the saved file.
		loadConfiguration();
		
		loadConfigVariables();
 		
		//Events for the 'spamPlayerListener'
 		plugin.getServer().getPluginManager().registerEvents(spamPlayerListener, plugin);
		
		//Get's plugins description
		PluginDescriptionFile pdfFile = this.getDescription();
 		
		//command execute method
		this.getCommand("sg").setExecutor(new Cmd());

		//Load bans
		try {
			// A missing, unreadable or non-numeric file is printed, and enabling continues with
			// bans unchanged.
			LoadBans();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		runMetrics();
		
		logger.info(pdfFile.getName() + " version " + 
						pdfFile.getVersion() + " is now enabled.");
		
		//Check for update
		if (checkForUpdate) {
			// CheckUpdate.run reads the remote lines on this thread, so enabling waits until they
			// are read or fail.
			CheckUpdate.run();
		}
	
	 }

	/**
	 * Both files must exist. If either is missing the method returns quietly and bans keeps its
	 * current value, which is 0 when the class is first loaded.
	 */
	private void LoadBans() throws Exception { 
		//Get the current dir
		File dataFolder = SpamGuard.getInstance().getDataFolder();
		
		//Create the files
		File file = new File(dataFolder.toString()+ "/bannedplayers.dat"); 
		File checkSumFile = new File(dataFolder.toString()+ "/lock");


		//Check to make sure they exist
		if (!file.exists() || !checkSumFile.exists()) { 
			return;
		}
		
		//Load bans into memory
		FileReader bansIn = new FileReader(file);
		BufferedReader bansReader = new BufferedReader(bansIn);
		// The first line must parse as an integer. Otherwise the exception propagates to onEnable,
		// after the reader is closed.
		int loadedBans;
		try {
			// An empty file makes readLine return null, which Integer.valueOf rejects with a
			// NumberFormatException.
			loadedBans = Integer.valueOf(bansReader.readLine());
		} finally {
			bansReader.close();
		}
		
		//Load checksum into memory
		FileReader checksumIn = new FileReader(checkSumFile);
		BufferedReader checkSumReader = new BufferedReader(checksumIn);
		String loadedCheckSum = checkSumReader.readLine();
		checkSumReader.close();
		
		//Check if loaded bans match loaded checksum
		if (Checksum.getMD5Checksum(file.getAbsolutePath()).equals(loadedCheckSum)) {
			bans = loadedBans;
		} else {
			logger.warning("[SpamGuard] Invalid ban number! Resetting...");
		}
		
		logger.info("[SpamGuard] " + String.valueOf(bans) + " bans loaded.");
	 }
	
	
	 
	 /**
	  * Writes the count first and closes it at the next steps, so the data is flushed before the
	  * checksum is computed from the file on disk. Reversing the order would store a checksum of
	  * the old content, and the next LoadBans would reject it.
	  */
	 private void SaveBans() throws Exception { 
		 //Get the current dir
		File dataFolder = SpamGuard.getInstance().getDataFolder();
		
		//Create the files
		File file = new File(dataFolder.toString() + "/bannedplayers.dat"); 
		File checkSumFile = new File(dataFolder.toString() + "/lock");
		
		//Write bans into file
		FileWriter bansOut = new FileWriter(file);
		BufferedWriter bansWriter = new BufferedWriter(bansOut);
		bansWriter.write(String.valueOf(bans));
		bansWriter.close();
		
		//Write checksum into file
		FileWriter checksumOut = new FileWriter(checkSumFile);
		BufferedWriter checkSumWriter = new BufferedWriter(checksumOut);
		checkSumWriter.write(Checksum.getMD5Checksum(file.getAbsolutePath()));
		checkSumWriter.close();
		
		logger.info("[SpamGuard] " + String.valueOf(bans) + " bans saved.");
	}
	 
	/**
	 * The "Players" plotter reports the ban count, and the stealth graph reports 1 or 0. An
	 * IOException from Metrics is only logged, and the plugin keeps running.
	 */
	private void runMetrics() {
		try {
		    Metrics metrics = new Metrics(plugin);
		 
		    metrics.addCustomData(new Metrics.Plotter("Players") {
		 
		        @Override
		        public int getValue() {
		            return bans;
		        }
		 
		    });
		    // Add graph for servers running in stealth mode
		    Metrics.Graph graph = metrics.createGraph("Servers using Stealth mode");
		 
		    graph.addPlotter(new Metrics.Plotter("Servers") {
		 
		            @Override
		            public int getValue() {
		                    if (stealth) {return 1;}
		                    else {
		                    	return 0;
		                    }
		            }
		 
		    });
		    metrics.start();
		} catch (IOException e) {
		   logger.severe(e.getMessage());
		}
	}
	
	 /**
	  * Called on enable and by Cmd after reloadConfig. Code that reads these statics sees new
	  * values only after this runs.
	  */
	 public static void loadConfigVariables() {
		 messageCoolDownEnabled = getInstance().getConfig().getBoolean("Message Cooldown.Enabled");
		 messageCoolDownTime = getInstance().getConfig().getLong("Message Cooldown.Message Cooldown Time");
		 allowedRepeats = getInstance().getConfig().getInt("Repetition Detection.Disallow more than _ message repeats");
		 enableCapsBlocking = getInstance().getConfig().getBoolean("Block CapsLock.Enabled");
		 disallowPercent = getInstance().getConfig().getInt("Block CapsLock.Disallow more than _ percent uppercase characters");
		 warningsToKick = getInstance().getConfig().getInt("Warnings to kick");
		 kicksToBan = getInstance().getConfig().getInt("Kicks to ban");
		 bannedMessage = getInstance().getConfig().getString("Custom ban message");
		 commandCoolDownEnabled = getInstance().getConfig().getBoolean("Command Cooldown.Enabled");
		 commandCoolDownTime = getInstance().getConfig().getLong("Command Cooldown.Command Cooldown Time");
		 giveWarningForBlock = getInstance().getConfig().getBoolean("Word Filter.Give Warning if blocked");
		 kickExpireTime = getInstance().getConfig().getInt("Kicks expire after _ minutes");
		 countSpecialAsCaps = getInstance().getConfig().getBoolean("Block CapsLock.Count special characters as uppercase");
		 startCounting = getInstance().getConfig().getInt("Block CapsLock.Check for caps if message is longer than _ characters");
		 enableRepetitionChecking = getInstance().getConfig().getBoolean("Repetition Detection.Enabled");
		 giveWarningMsgCooldown = getInstance().getConfig().getBoolean("Message Cooldown.Give warning for infraction");
		 giveWarningCmdCooldown = getInstance().getConfig().getBoolean("Command Cooldown.Give warning for infraction");
		 stealth = getInstance().getConfig().getBoolean("Run in stealth mode");
		 enableBlacklist = getInstance().getConfig().getBoolean("Word Blacklist.Enabled");
		 blacklistedWords = (ArrayList<String>)getInstance().getConfig().getList("Word Blacklist.Blocked Words");
		 checkForUpdate = getInstance().getConfig().getBoolean("Check For Updates");
		 enableIpBanning = getInstance().getConfig().getBoolean("Enable IP Banning");
	 }
	 
	 /**
	  * Registers defaults under sectioned keys. copyDefaults(true) copies only the keys that are
	  * missing into the live config, so values a user already set are kept. saveConfig then writes
	  * the merged result to disk.
	  */
	 public static void loadConfiguration() {
		//Get plugin's description
		 PluginDescriptionFile pdfFile = SpamGuard.getInstance().getDescription();
		 
		 //Add header info to config
		 SpamGuard.getInstance().getConfig().options().header("---SpamGuard Version " + 
		 		   pdfFile.getVersion() + " Configuration--- " +
		 		   "View: http://docs.example/spamguard " +
		 		   " for help.");
		 
		//Message Cooldown
		SpamGuard.getInstance().getConfig().addDefault("Message Cooldown", "");
		SpamGuard.getInstance().getConfig().addDefault("Message Cooldown.Enabled", true);
		SpamGuard.getInstance().getConfig().addDefault("Message Cooldown.Give warning for infraction", true);
		SpamGuard.getInstance().getConfig().addDefault("Message Cooldown.Message Cooldown Time", 500);
		
		//Command Cooldown
		SpamGuard.getInstance().getConfig().addDefault("Command Cooldown", "");
		SpamGuard.getInstance().getConfig().addDefault("Command Cooldown.Enabled", true);
		SpamGuard.getInstance().getConfig().addDefault("Command Cooldown.Give warning for infraction", true);
		SpamGuard.getInstance().getConfig().addDefault("Command Cooldown.Command Cooldown Time", 500);
		
		//Other
		SpamGuard.getInstance().getConfig().addDefault("Warnings to kick", 3);
		SpamGuard.getInstance().getConfig().addDefault("Kicks to ban", 3);
		// Read into kickExpireTime and turned into milliseconds by KickExpireTimer.run.
		SpamGuard.getInstance().getConfig().addDefault("Kicks expire after _ minutes", 5);
		
		//Block Caps Lock
		SpamGuard.getInstance().getConfig().addDefault("Block CapsLock", "");
		SpamGuard.getInstance().getConfig().addDefault("Block CapsLock.Enabled", false);
		SpamGuard.getInstance().getConfig().addDefault("Block CapsLock.Disallow more than _ percent uppercase characters", 50);
		SpamGuard.getInstance().getConfig().addDefault("Block CapsLock.Count special characters as uppercase", true);
		SpamGuard.getInstance().getConfig().addDefault("Block CapsLock.Check for caps if message is longer than _ characters", 5);
		
		//Repetition Detection
		SpamGuard.getInstance().getConfig().addDefault("Repetition Detection", "");
		SpamGuard.getInstance().getConfig().addDefault("Repetition Detection.Enabled", true);
		SpamGuard.getInstance().getConfig().addDefault("Repetition Detection.Disallow more than _ message repeats", 1);
		
		//Word Filter
		ArrayList<String> Blacklist = new ArrayList<String>();
		Blacklist.add("Replace these entries with terms");
		Blacklist.add("to be blocked from chat.");
		Blacklist.add("Always use LOWERCASE.");
		Blacklist.add("example");
		SpamGuard.getInstance().getConfig().addDefault("Word Blacklist", "");
		SpamGuard.getInstance().getConfig().addDefault("Word Blacklist.Enabled", false);
		// Entries are written as given, so the sample strings appear in a new config file.
		SpamGuard.getInstance().getConfig().addDefault("Word Blacklist.Blocked Words", Blacklist);
		//Other
		SpamGuard.getInstance().getConfig().addDefault("Custom ban message", "SpamGuard: You have been banned for spamming!");
		SpamGuard.getInstance().getConfig().addDefault("Enable IP Banning", false);
		
		SpamGuard.getInstance().getConfig().addDefault("Run in stealth mode", false);
		SpamGuard.getInstance().getConfig().addDefault("Check For Updates", true);


		SpamGuard.getInstance().getConfig().options().copyDefaults(true);
		SpamGuard.getInstance().saveConfig();
	 }
	 
	 /**
	  * Reads the ban message from the config again rather than from the bannedMessage static. Both
	  * use the same key.
	  */
	 public static void ban(SpamPlayer spamPlayer) {
		 String bannedMsg = getInstance().getConfig().getString("Custom ban message");

		 //Ban the player and notify players with permission
	     Bukkit.getPlayer(spamPlayer.playerName).setBanned(true);
	     sendToPlayersWithPermission(ChatColor.RED + "[SpamGuard]: "
										+ ChatColor.GRAY + spamPlayer.playerName 
										+ " was banned for spamming!");
	     // Bukkit.getPlayer finds online players only, so the IP ban runs before the kick while
	     // the address can still be read from the player.
	     if (enableIpBanning) {ipBan(spamPlayer);}
	     Bukkit.getPlayer(spamPlayer.playerName).kickPlayer(bannedMsg);
	     logger.info("[SpamGuard] Banned player " +spamPlayer.playerName +" for spamming!");
	     // Clears the counters, kickwarnings included, so nothing carries over once the ban is
	     // lifted.
	     PersistantStorage.resetPlayerData(spamPlayer);
	     // Held only in memory until SaveBans writes it on disable.
	     bans++;
	 }

	private static void ipBan(SpamPlayer spamPlayer) {
		//Ban the player's IP address
		String ipAddress = Bukkit.getPlayer(spamPlayer.playerName).getAddress().getAddress().getHostAddress();
		Bukkit.banIP(ipAddress);
		logger.info("[SpamGuard] Banned IP: " + ipAddress);
	}

	/**
	 * Only players online at this moment receive the message.
	 */
	public static void sendToPlayersWithPermission(String message) {
		for (Player player : SpamGuard.getInstance().getServer().getOnlinePlayers()) {
			 //Send kick messages to all players with this permission
			 if (player.hasPermission("spamguard.receivemessages")) {
				player.sendMessage(message);
			 }
		 }
	}

	/**
	 * Each call adds one kick. Example with kicksToBan 3: a count of 2 becomes 3 and the player is
	 * banned. A count of 0 becomes 1, and the player is kicked and an expiry is scheduled.
	 */
	public static void kick(SpamPlayer spamPlayer, String reason) {
		// Locked as in the expiry task, which lowers the count on its timer's thread.
		synchronized (spamPlayer) {
			spamPlayer.kickwarnings++;
		}
		// Compared against the current kicksToBan, so a reload with a lower value can make the
		// next kick a ban.
		if (spamPlayer.kickwarnings >= kicksToBan) {
			ban(spamPlayer);
		} else {
			 //Kicking the player with a message to warn them that they are getting kicked
			if (!stealth) {
				Bukkit.getPlayer(spamPlayer.playerName).kickPlayer("SpamGuard: " + reason);
			} else {
				Bukkit.getPlayer(spamPlayer.playerName).kickPlayer("");
			}
			
			//Notify players with permission
			if (!stealth) {sendToPlayersWithPermission(ChatColor.RED + "[SpamGuard]: "
										+ ChatColor.GRAY + spamPlayer.playerName 
										+ " was kicked for spamming!");
			}
			logger.info("[SpamGuard] Kicked player " +spamPlayer.playerName +" for spamming!");
			// Chat counters restart after a kick, but kickwarnings is kept so that it can reach
			// kicksToBan.
			spamPlayer.warnings = 0;
			spamPlayer.coolDownWarnings = 0;
			spamPlayer.lastMessage = "";
			spamPlayer.repeats = 0;
			// KickExpireTimer is an inner class, so it needs a plugin instance to create it. A new
			// one is made per kick, and so each kick expires on its own.
			kickExpireTimer = getInstance().new KickExpireTimer();
			kickExpireTimer.run(kickExpireTime, spamPlayer);
		}
	 }
	 
	 /**
	  * Pairs one Timer thread with one player. Example with defaults: a player kicked twice within
	  * five minutes has two pending tasks, and each takes away one kick.
	  */
	 private class KickExpireTimer {
		private Timer timer;
		private SpamPlayer spamPlayerToSet;
		
		//Removes one kick warning once the configured time has passed
		public KickExpireTimer() {
			timer = new Timer();
		}
		
		public void run(int minutes, SpamPlayer spamPlayer) {
			// Minutes are converted to milliseconds. The default of 5 gives 5 * 1000 * 60 =
			// 300000. The player is set first, so even a delay of 0 finds it.
			spamPlayerToSet = spamPlayer;
			// The product is an int. Past 35791 minutes it overflows to a negative delay, and
			// Timer.schedule rejects a negative delay with an IllegalArgumentException.
			timer.schedule(new RemindTask(), minutes * 1000 * 60);
		}
		
		class RemindTask extends TimerTask {
			@Override
			public void run() {
				// Never drops below zero, even if the player was reset or banned in the meantime.
				// The lock is the one kick takes.
				synchronized (spamPlayerToSet) {
					if (spamPlayerToSet.kickwarnings > 0) {
						spamPlayerToSet.kickwarnings = spamPlayerToSet.kickwarnings - 1;
					}
				}
				// Its one task has run, so the timer's thread ends.
				timer.cancel();
				logger.info("[SpamGuard] 1 kick warning has been removed from " 
										+ spamPlayerToSet.playerName + " because it has expired.");
			}
		}
	}
}
