package com.garnera.spamguard;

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

/**
 * Plugin entry point; configuration values are copied into static fields so listeners and timers
 * can read them without a plugin reference.
 */
public class SpamGuard extends JavaPlugin {
	/**
	 * Set in onEnable; every static helper that calls getInstance() depends on that having run
	 * first.
	 */
	public static SpamGuard plugin;
	public final static Logger logger = Logger.getLogger("Minecraft");
	public final SpamPlayerListener spamPlayerListener = new SpamPlayerListener();

	public static long messageCoolDownTime;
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
	public static int saveTime;
	public static int kickExpireTime;
	public static int startCounting;
	public static boolean giveWarningMsgCooldown;
	public static boolean giveWarningCmdCooldown;
	public static boolean stealth;
	public static boolean enableBlacklist;
	public static ArrayList<String> blacklistedWords;
	
	
	/**
	 * Created but never scheduled. Its thread starts with it, so onDisable cancels it.
	 */
	Timer connectionCountTimer = new Timer();
	Timer saveTimer = new Timer();
	private static KickExpireTimer kickExpireTimer;	
	
	
	/**
	 * 
	 * @return An instance of the plugin.
	 */
	public static SpamGuard getInstance() {
		// Returns null until onEnable has assigned the field.
		return plugin;
	}

	/**
	 * This is the disable method of SpamGuard. The persistent data map is saved to disk here.
	 */
	public void onDisable() {		
		// Cancelled before the final save so a periodic save cannot run alongside the shutdown
		// save.
		saveTimer.cancel();
		connectionCountTimer.cancel();
		PersistantStorage.saveSpamPlayerMap(true);
		// Displays message to console when plugin has shut down properly.
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " is now disabled.");

	}

	/**
	 * This is the enable method for SpamGuard. Configuration is loaded here.
	 */
	public void onEnable() {
		// Must come first: loadConfiguration and loadConfigVariables reach the config through
		// getInstance().
		plugin = this;
		// Defaults must be written before the read below, or missing keys come back as false, 0 or
		// null.
		loadConfiguration(); // Generate a default configuration if none exists.
		loadConfigVariables(); // Read the data from the configuration.

		// Prepare event listener for use.
		plugin.getServer().getPluginManager().registerEvents(spamPlayerListener,plugin);

		// Displays message to console when plugin has loaded properly.
		PluginDescriptionFile pdfFile = this.getDescription();
		
		// Set up command handler.
		this.getCommand("sg").setExecutor(new Cmd());

		//Begin listening to statistics
		runMetrics();
		

		logger.info(pdfFile.getName() + " version " + pdfFile.getVersion() + " is now enabled.");

		// Period is in milliseconds: with the default of 10 minutes, 10 * 1000 * 60 = 600000. A
		// saveTime of 0 or less makes scheduleAtFixedRate throw, aborting the rest of enable.
		saveTimer.scheduleAtFixedRate(
				new TimerTask() {
					// Runs on the Timer's own thread, not the server thread.
					public void run() {                   
						PersistantStorage.saveSpamPlayerMap(false);
						logger.info("SpamGuard: Saving and printing stats to file...");						
						try {
							PersistantStorage.printPlayerData();
						} catch (IOException e) {
							logger.severe("SpamGuard failed to print data to file! Error: " + e.getMessage());
						}
					}
				}, saveTime * 1000 * 60, saveTime * 1000 * 60);

	}
	/**
	 * This method sets up the SpamGuard Metrics statistics listener.
	 */
	private void runMetrics() {
	    try {
	        Metrics metrics = new Metrics(plugin);

	        //Simple plotter for banned players
	        metrics.addCustomData(new Metrics.Plotter("Players") {

	            @Override
	            public int getValue() {
	            	int bannedPlayers = 0;
	            	// Counts only players held in storage, so the plotted value depends on what
	            	// PersistantStorage currently keeps.
	            	for(SpamPlayer spamPlayer: PersistantStorage.getAll().values()){
	            		if(spamPlayer.isBanned){
	            			bannedPlayers++;
	            		}
	            	}
	                return bannedPlayers; // Number of banned players
	            }

	        });

	        // New graph for stealth mode
	        Metrics.Graph graph = metrics.createGraph("Servers using Stealth mode");

	        // 1 = true, 0 = false
	        graph.addPlotter(new Metrics.Plotter("Servers") {

	            @Override
	            public int getValue() {
	            	if (stealth){
	                return 1;
	            	}else{
	            		return 0;
	            	}
	            }

	        });  

	        //Start the listener
	        metrics.start();
	    } catch (IOException e) {
	        // Failed to submit the stats :-(
	    	logger.severe(e.getMessage());
	    }
	} 
	
	/**
	 *  Load configuration settings into memory.
	 */
	public static void loadConfigVariables() {
		// Keys must match the paths written in loadConfiguration exactly; a mismatched key
		// silently yields false, 0 or null.
		messageCoolDownEnabled = getInstance().getConfig().getBoolean("Message Cooldown.Enabled");
		// Milliseconds, passed straight to Timer.schedule; a negative value makes schedule throw
		// on the chat thread.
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
		saveTime = getInstance().getConfig().getInt("AutoSave every _ minutes");
		kickExpireTime = getInstance().getConfig().getInt("Kicks expire after _ minutes");
		countSpecialAsCaps = getInstance().getConfig().getBoolean("Block CapsLock.Count special characters as uppercase");
		// Caps checks run only when the message is strictly longer than this, so the default 5
		// skips messages of five characters or fewer.
		startCounting = getInstance().getConfig().getInt("Block CapsLock.Check for caps if message is longer than _ characters");
		enableRepetitionChecking = getInstance().getConfig().getBoolean("Repetition Detection.Enabled");
		giveWarningMsgCooldown = getInstance().getConfig().getBoolean("Message Cooldown.Give warning for infraction");
		giveWarningCmdCooldown = getInstance().getConfig().getBoolean("Command Cooldown.Give warning for infraction");		
		stealth = getInstance().getConfig().getBoolean("Run in stealth mode");
		enableBlacklist = getInstance().getConfig().getBoolean("Word Blacklist.Enabled");
		// Throws ClassCastException if the list from the config is not an ArrayList, and is null
		// if the key is absent.
		blacklistedWords = (ArrayList<String>) getInstance().getConfig().getList("Word Blacklist.Blocked Words");
	}

	/**
	 *  Generate default configuration if config.yml isn't found.
	 */
	public static void loadConfiguration() {
		PluginDescriptionFile pdfFile = getInstance().getDescription();
		getInstance().getConfig().options().header("---SpamGuard Version " + pdfFile.getVersion() + " Configuration--- View: http://help.example/spamguard  for help.");
		// Empty string defaults for the section names; child defaults under the same path are
		// added right after.
		getInstance().getConfig().addDefault("Message Cooldown", "");
		getInstance().getConfig().addDefault("Message Cooldown.Enabled", true);
		getInstance().getConfig().addDefault("Message Cooldown.Give warning for infraction", true);
		// Cooldown times are in milliseconds: 500 means two messages per second at most.
		getInstance().getConfig().addDefault("Message Cooldown.Message Cooldown Time", 500);
		getInstance().getConfig().addDefault("Command Cooldown", "");
		getInstance().getConfig().addDefault("Command Cooldown.Enabled", true);
		getInstance().getConfig().addDefault("Command Cooldown.Give warning for infraction", true);
		getInstance().getConfig().addDefault("Command Cooldown.Command Cooldown Time", 500);
		getInstance().getConfig().addDefault("Warnings to kick", 3);
		getInstance().getConfig().addDefault("Kicks to ban", 3);
		getInstance().getConfig().addDefault("Kicks expire after _ minutes", 5);
		getInstance().getConfig().addDefault("Block CapsLock", "");
		getInstance().getConfig().addDefault("Block CapsLock.Enabled", false);
		getInstance().getConfig().addDefault("Block CapsLock.Disallow more than _ percent uppercase characters", 50);
		getInstance().getConfig().addDefault("Block CapsLock.Count special characters as uppercase", true);
		getInstance().getConfig().addDefault("Block CapsLock.Check for caps if message is longer than _ characters", 5);
		getInstance().getConfig().addDefault("Repetition Detection", "");
		getInstance().getConfig().addDefault("Repetition Detection.Enabled", true);
		getInstance().getConfig().addDefault("Repetition Detection.Disallow more than _ message repeats", 1);
		ArrayList<String> Blacklist = new ArrayList<String>();
		Blacklist.add("Replace these entries with terms");
		Blacklist.add("to be blocked from chat.");
		Blacklist.add("Always use LOWERCASE.");
		Blacklist.add("example");
		getInstance().getConfig().addDefault("Word Blacklist", "");
		getInstance().getConfig().addDefault("Word Blacklist.Enabled", false);
		getInstance().getConfig().addDefault("Word Blacklist.Blocked Words", Blacklist);
		getInstance().getConfig().addDefault("Custom ban message", "SpamGuard: You have been banned for spamming!");
		getInstance().getConfig().addDefault("AutoSave every _ minutes", 10);
		getInstance().getConfig().addDefault("Run in stealth mode", false);
		// copyDefaults adds only keys missing from config.yml; values already in the file are
		// kept.
		getInstance().getConfig().options().copyDefaults(true);
		getInstance().saveConfig();
	}	
	
	/**
	 * Bans the specified player.
	 * @param spamPlayer The SpamPlayer to be banned.
	 */
	public static void ban(SpamPlayer spamPlayer){
		// Read again from the config rather than the cached bannedMessage, so both hold the same
		// text only after a reload.
		String bannedMsg = getInstance().getConfig().getString("Custom ban message");
		// Throws if the player is not online, since Bukkit.getPlayer then returns null and the
		// flag below is never set.
		Bukkit.getPlayer(spamPlayer.playerName).kickPlayer(bannedMsg);	
		spamPlayer.isBanned = true;
		// Let any online admins and mods know the user was banned.
		sendToPlayersWithPermission(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + spamPlayer.playerName + " was banned for spamming!");
		logger.info("SpamGuard: Banned player "+spamPlayer.playerName +" for spamming!");
		// The reset happens after isBanned is set; the ban has to persist through the reset and
		// the save that follows.
		PersistantStorage.resetPlayerData(spamPlayer);
		PersistantStorage.saveSpamPlayerMap(false);
	}	
	
	/**
	 * Sends plugin info or warning message to players with permission "spamguard.receivemessages"
	 * @param message The message to be sent.
	 */
	public static void sendToPlayersWithPermission(String message){
		// Only players online at this moment receive the message; nothing is queued for later.
		for(Player player : getInstance().getServer().getOnlinePlayers()){
			if(player.hasPermission("spamguard.receivemessages")){
				player.sendMessage(message);
			}
		}
	}
	/**
	 * Kicks a player and enables the kick expiry timer.
	 * @param spamPlayer
	 * @param reason
	 */
	public static void kick(SpamPlayer spamPlayer, String reason) {
		// Update the number of kicks a player has received, under the lock the expiry timer uses.
		synchronized (spamPlayer) { spamPlayer.kickwarnings += 1; }
		// Reaching kicksToBan bans instead of kicking; with the default 3, the third kick within
		// the expiry window bans.
		if (spamPlayer.kickwarnings >= kicksToBan) {
			ban(spamPlayer);
		} else {
			if(!stealth){
				// Like ban, this needs the player online or Bukkit.getPlayer returns null.
				Bukkit.getPlayer(spamPlayer.playerName).kickPlayer("SpamGuard: "+reason);
			}else{
				Bukkit.getPlayer(spamPlayer.playerName).kickPlayer("");// The stealthy way!
			}
			// Let any online admins and mods know that the user was kicked.
			sendToPlayersWithPermission(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + spamPlayer.playerName + " was kicked for spamming!");
			// Also send this info to the console.
			logger.info("SpamGuard: Kicked player "+spamPlayer.playerName +" for spamming!");
			// Counters are cleared so the player starts fresh on rejoin; kickwarnings is kept and
			// only lowered by the expiry timer.
			spamPlayer.warnings = 0;
			spamPlayer.coolDownWarnings = 0;
			spamPlayer.lastMessage = "";
			spamPlayer.repeats = 0;
			// Enable the kick expiration timer.
			kickExpireTimer = getInstance().new KickExpireTimer();
			kickExpireTimer.run(kickExpireTime, spamPlayer);
		}
	}

	/**
	 * This class manages the kick expiration timer.
	 */
	private class KickExpireTimer {
		private Timer timer = new Timer();
		private SpamPlayer spamPlayerToSet;

		public KickExpireTimer() {
		}
		
		// Schedules the removal of one kick warning after the given minutes.
		public void run(int minutes, SpamPlayer spamPlayer) {
			// Minutes to milliseconds: the default of 5 gives 300000. The task runs off the server
			// thread; the player is set before it is scheduled, so even a delay of 0 finds it.
			spamPlayerToSet = spamPlayer;
			timer.schedule(new RemindTask(), minutes * 1000 * 60);
		}
		
		// This is the task that removes one kick warning.
		class RemindTask extends TimerTask {
			public void run() {
				// Guard keeps the count from going negative if it was already cleared. The lock is
				// the one kick takes.
				synchronized (spamPlayerToSet) {
					if (spamPlayerToSet.kickwarnings > 0) {
						spamPlayerToSet.kickwarnings -= 1;
					}
				}
				// Its one task has run, so the timer's thread ends.
				timer.cancel();
				logger.info("SpamGuard: 1 kick warning has been removed from "+spamPlayerToSet.playerName+" because it has expired.");
			}
		}
	}
}
