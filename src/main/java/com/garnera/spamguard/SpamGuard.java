package com.garnera.spamguard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. It holds the spam state as static fields, which the listener reads and
 * changes directly.
 */
public class SpamGuard extends JavaPlugin
{
		//This is the instance of the plugin, accessed in other classes
	public static SpamGuard plugin;
		//This is the main logger
	public static final Logger logger = Logger.getLogger("Minecraft");
		//This is the instance of SpamPlayerListener
	public final SpamPlayerListener spamPlayerListener = new SpamPlayerListener();
		//The amount of bans, this is used in the metrics
	public static int bans = 0;
		//Whether or not a new update is available
	public static boolean newUpdate = false;
		//Saves the new update URL
	public static String updateURL = "";
		//Stores the last few messages, used for circle spam protection
	static ArrayList<String> lastMessages = new ArrayList<String>();
		//Amount of global repeats
	public static int globalRepeats = 0;
		//Saves the last blocked message
	public static String blockedMessage = "";
		//The time the blocked message was put in place.
	public static long timeBlacklisted;
	
	Timer connectionCountTimer = new Timer();
	Timer saveTimer = new Timer();
	
		//This is used for kick warning expiration
	private static KickExpireTimer kickExpireTimer;
	
	//Returns the plugin instance
	public static SpamGuard getInstance()
	{
		// This is null until onEnable has run, because plugin is only set there.
		return plugin;
	}
	
	//This is called when the plugin is disabled
	public void onDisable()
	{
		//Cancel the saving timer as the plugin is disabled
		saveTimer.cancel();
		connectionCountTimer.cancel();
		PluginDescriptionFile pdfFile = this.getDescription();
		//Save bans to bannedplayers.dat
		try
		{ 
			// Bans are saved before the server info dump, and each has its own try, so a failure
			// in one does not stop the other.
			SaveBans();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    logger.info(pdfFile.getName() + " is now disabled.");

	    try{
	    	writeServerInfo(false);
	    } catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/*	This is called when the plugin is started up
	 * This loads the configuration, localization and ban data
	 */
	public void onEnable() 
	{
			//Sets instance
		plugin = this;

			//Loads the configuration
		Config.loadConfiguration();
		Config.loadConfigVariables();
		try
		{
			// A failed localization load is only printed, and enabling carries on.
			Localization.loadLocalization();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		// Everything below is skipped if the plugin was disabled during loading, so no listener or
		// command gets registered.
		if (plugin.isEnabled() == true)
		{
				//Registers the spam listener
			plugin.getServer().getPluginManager().registerEvents(spamPlayerListener, plugin);
				//Set the command handler for /spamguard
			this.getCommand("spamguard").setExecutor(new Cmd());
				/*Load bans, and ensure there was no data tampering, log info */		
			try
			{
				LoadBans();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
				//Start stat collection
			runMetrics();
				//This will tell the server the plugin is enabled
			logTitle();
				//If set to in config.yml, attempt to check updates
			if(Config.checkForUpdate == true)
			{
				CheckUpdate.run();
			}
			
				//If enhanced protection is enabled, set up arraylist
			if(Config.enableEnhancedProtection == true)
			{
				//Set up arraylist that stores recent messages
				lastMessages = new ArrayList<String>();
			}
			
			// serverinfo.txt is rewritten on every enable and disable. A failure here does not
			// undo the enable.
			try
			{
				writeServerInfo(false); //Makes the serverinfo.txt file for troubleshooting
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
		/**
		 * This is used to log the default plugin enabled message
		 */
	public void logTitle()
	{
		  Bukkit.getConsoleSender().sendMessage(ChatColor.WHITE + "------------------------------------------------------");
		  Bukkit.getConsoleSender().sendMessage(ChatColor.AQUA + this.getDescription().getName() + " version " + this.getDescription().getVersion() + " is now enabled.");
		  Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Please consider donating! http://donate.example/sgdonate");
		  Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Project dev page: http://devpage.example/spamguard");
		  Bukkit.getConsoleSender().sendMessage(ChatColor.WHITE + "------------------------------------------------------" + ChatColor.RESET);
	}
	
		/**
		 * 
		 * @throws Exception This exists to throw errors if any part of the ban process fails
		 * Attempts to load the ban count from bannedplayers.dat and check it against the lock file
		 */
	private void LoadBans() throws Exception
	{
		File dataFolder = SpamGuard.getInstance().getDataFolder(); //Loads data folder
		File file = new File(dataFolder.toString() + "/bannedplayers.dat"); //Loads bannedplayers.dat file
		File checkSumFile = new File(dataFolder.toString() + "/lock"); //Load checksum file, used to ensure data integrity
		int loadedBans;
		
		// Nothing is loaded unless both files exist, and bans then keeps its current value.
		if (file.exists() && checkSumFile.exists()) //Checks if both exist, nothing is loaded on the initial load
		{
			FileReader bansIn = new FileReader(file);
			BufferedReader bansReader = new BufferedReader(bansIn);
			// An empty or non-numeric first line throws NumberFormatException before the checksum
			// is checked. onEnable only prints it, and bans is left unchanged. The reader is closed
			// either way.
			try
			{
				loadedBans = Integer.valueOf(bansReader.readLine());
			}
			finally
			{
				bansReader.close();
			}
			String loadedCheckSum;
			FileReader checksumIn = new FileReader(checkSumFile);
			BufferedReader checkSumReader = new BufferedReader(checksumIn);
			loadedCheckSum = checkSumReader.readLine();
			checkSumReader.close();
			//Ensure the checksum matches the bannedplayers.dat file, if not, the loaded ban count is discarded
			if (Checksum.getMD5Checksum(file.getAbsolutePath()).equals(loadedCheckSum))
			{
				// The lock file holds the MD5 of bannedplayers.dat as written by SaveBans. On a
				// mismatch the loaded count is dropped and bans keeps its current value.
				bans = loadedBans;
			}
			else
			{
				logger.warning("[SpamGuard] Invalid ban number! Resetting...");
			}
			logger.info("[SpamGuard] " + bans + " bans loaded.");
		}
	}
	
		/**
		 * This overwrites the bannedplayers.dat file and 'lock' file with new data
		 * Save ban data
		 * 
		 * @throws Exception This exists to report on save failures.
		 */
	private void SaveBans() throws Exception
	{
		File dataFolder = SpamGuard.getInstance().getDataFolder(); //Loads data folder
		File file = new File(dataFolder.toString() + "/bannedplayers.dat"); //Loads bannedplayers.dat file
		File checkSumFile = new File(dataFolder.toString() + "/lock"); //Load checksum file, used to ensure data integrity
		
		FileWriter bansOut = new FileWriter(file);
		BufferedWriter bansWriter = new BufferedWriter(bansOut);
		bansWriter.write(String.valueOf(bans));
		bansWriter.close(); //Saves bans to bannedplayers.dat
		
		// The count writer is closed above, so its data is on disk before this hashes the file as
		// stored.
		FileWriter checksumOut = new FileWriter(checkSumFile);
		BufferedWriter checkSumWriter = new BufferedWriter(checksumOut);
		// This is the single line LoadBans compares against: the MD5 of the file just written.
		checkSumWriter.write(Checksum.getMD5Checksum(file.getAbsolutePath()));
		checkSumWriter.close(); //Saves the checksum to lock
		logger.info("[SpamGuard] " + bans + " bans saved.");
	}
		
		/**
		 * This dumps server information such as installed plugins, versions, and architecture
		 * Used in debugging and if the plugin ever fails
		 * 
		 * @throws Exception Used to throw errors on failure
		 */ 
	public void writeServerInfo(boolean userInitiated) throws Exception
	{
		File dataFolder = SpamGuard.getInstance().getDataFolder(); //Loads data folder
		File serverInfoFile = new File(dataFolder.toString() + "/serverinfo.txt"); //Loads serverinfo.txt file
		File configFile = new File(dataFolder.toString() + "/config.yml"); //load config.yml file
		// This overwrites serverinfo.txt on every call. userInitiated is only recorded in the
		// output.
		FileWriter fw = new FileWriter(serverInfoFile); //Make the writer
		BufferedWriter bw = new BufferedWriter(fw); 
		bw.write("------Server Info: This file is automatically generated by SpamGuard------");
		bw.newLine();
		bw.write("When reporting an error, please upload this file WITH your ticket!");
		bw.newLine();
		bw.write("This information can only be submitted by YOU, and will NEVER be automatically submitted.");
		bw.newLine();
		bw.write("This file will NOT be used to identify your server, and DOES NOT contain your IP address, server name, or any player info.");
		bw.newLine();
		bw.write("This file IS USED to simplify the debugging and error-fixing process for Maple42.");
		bw.newLine();
		// Month/day/year in the server's default time zone.
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		Date date = new Date();
		bw.newLine();
		bw.write("Info Generated: " + dateFormat.format(date));
		bw.newLine();
		bw.newLine();
		bw.write("Bukkit Version: " + Bukkit.getVersion());
		bw.newLine();
		bw.newLine();
		bw.write("SpamGuard Version: " + SpamGuard.getInstance().getDescription().getVersion());
		bw.newLine();
		bw.newLine();
		bw.write("User Initiated: " + userInitiated);
		bw.newLine();
		bw.newLine();
		bw.write("Installed Plugins:");
		bw.newLine();
		bw.newLine();
			/*
			 * This block of code gathers plugin info
			 */
		for(Plugin plugin : Bukkit.getPluginManager().getPlugins())
		{
			// The loop variable shadows the static plugin field inside this loop.
			if (plugin.isEnabled())
			{
				bw.write("[ENABLED] ");
			}
			else
			{
				bw.write("[-DISABLED-] ");
			}
			// Only the first listed author is written. A plugin with no authors gets no "by" part.
			if (plugin.getDescription().getAuthors().size()>0)
			{
				bw.write(plugin.getName() + " version " + plugin.getDescription().getVersion() + " by " + plugin.getDescription().getAuthors().get(0));
			}
			else
			{
				bw.write(plugin.getName() + " version " + plugin.getDescription().getVersion());
			}
			bw.newLine();
		}
		bw.newLine();
		bw.newLine();
		bw.write("Operating System: " + System.getProperty("os.name"));
		bw.newLine();
		bw.write("Operating System Version: " + System.getProperty("os.version"));
		bw.newLine();
		bw.write("Architecture: " + System.getProperty("os.arch"));
		bw.newLine();
		bw.write("Available Cores: " + Runtime.getRuntime().availableProcessors());
		bw.newLine();
		bw.write("Total JVM Memory: " + Runtime.getRuntime().totalMemory());
		bw.newLine();
		bw.write("Java Version: " + System.getProperty("java.version"));
		bw.newLine();
		// config.yml must exist. Otherwise the Scanner throws FileNotFoundException, which reaches
		// the caller before the end marker is written.
		Scanner scanner = new Scanner(configFile);
		if(scanner != null)
		{
			bw.newLine();
			bw.write("Config File Contents: ");
			bw.newLine();
			bw.newLine();
			while (scanner.hasNext())
			{
				bw.write(scanner.nextLine());
				bw.newLine();
			}
		}
		scanner.close();
		bw.newLine();
		bw.write("----------------------------End of Server Info----------------------------");
		bw.close();
		logger.info("[SpamGuard] Server info saved.");
	}
	
		/**
		 * Starts collecting plugin stats through Metrics:
		 * the number of bans and whether stealth mode is on.
		 */
	private void runMetrics()
	{
		try
		{
			Metrics metrics = new Metrics(plugin);
			// Plotters are read each time Metrics reports, so they give the live ban count and
			// stealth setting rather than the values at enable time.
			metrics.addCustomData(new Metrics.Plotter("Players")
			{
				@Override
				public int getValue()
				{
					return bans;
				}
			});
			
			Metrics.Graph graph = metrics.createGraph("Servers using Stealth mode");
			graph.addPlotter(new Metrics.Plotter("Servers")
			{
				@Override
                public int getValue()
                {
						if (Config.stealth == true)
						{
							return 1;
						}
						else
						{
							return 0;
						}
                }
			});
			metrics.start();
		} catch (IOException e)
		{
			// A Metrics setup failure is only logged, and enabling continues.
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * Does nothing unless banning is enabled. With onlyRunExternalBan the in-game ban and kick are
	 * skipped, but player data is still reset, the ban is counted and the ban command is run.
	 */
	public static void ban(SpamPlayer spamPlayer)
	{
		if(Config.enableBanning == true)
		{
			//Bans player, kick with ban message
			if(Config.onlyRunExternalBan == false)
			{
				Bukkit.getPlayer(spamPlayer.playerName).setBanned(true);
				sendToPlayersWithPermission(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + spamPlayer.playerName + " " + Localization.WAS_BANNED_FOR_SPAMMING);
				if(Config.enableIpBanning == true)
				{
					// The IP ban must come before the kick. ipBan reads the address through
					// Bukkit.getPlayer, which returns null once the player has left.
					ipBan(spamPlayer);
				}
				
				Bukkit.getPlayer(spamPlayer.playerName).kickPlayer(Config.bannedMessage);
				logger.info("[SpamGuard] Banned player " + spamPlayer.playerName + " for spamming!");
				
			}
			Manager.resetPlayerData(spamPlayer);	
			bans++; //Increase the bans by 1
			if(!Config.runCommandOnBan.isEmpty())
			{
				// Every "<player>" in the configured command becomes the player name. An empty
				// setting runs nothing.
				Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), Config.runCommandOnBan.replaceAll("<player>", spamPlayer.playerName));
			}		
		}
	}
	
	private static void ipBan(SpamPlayer spamPlayer)
	{
		String ipAddress = Bukkit.getPlayer(spamPlayer.playerName).getAddress().getAddress().getHostAddress();
		Bukkit.banIP(ipAddress);
		logger.info("[SpamGuard] Banned IP: " + ipAddress);
	}
	
	public static void sendToPlayersWithPermission(String message)
	{
		for(Player player : getInstance().getServer().getOnlinePlayers())
		{
			if (player.hasPermission("spamguard.receivemessages"))
			{
				player.sendMessage(message);
			}
		}
	}
	
	/**
	 * kickwarnings grows on every call, even with kicking disabled. When kicking is enabled,
	 * reaching kicksToBan bans instead of kicking. With kicksToBan 3, the third unexpired kick
	 * bans.
	 */
	public static void kick(SpamPlayer spamPlayer, String reason)
	{
		// Locked like the expiry below, which lowers the count on the timer's thread.
		synchronized (spamPlayer)
		{
			spamPlayer.kickwarnings ++;
		}
		if(Config.enableKicking == true)
		{
			if(spamPlayer.kickwarnings >= Config.kicksToBan)
			{
				ban(spamPlayer);
			}
			else if(Config.onlyRunExternalKick == false)
			{
				if(!Config.stealth)
				{
					Bukkit.getPlayer(spamPlayer.playerName).kickPlayer("SpamGuard: " + reason);
				}
				else
				{
					// In stealth mode the kick carries an empty reason.
					Bukkit.getPlayer(spamPlayer.playerName).kickPlayer("");
				}
				if(!Config.stealth)
				{
					sendToPlayersWithPermission(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + spamPlayer.playerName + " " + Localization.WAS_KICKED_FOR_SPAMMING);
				}
				logger.info("[SpamGuard] Kicked player " + spamPlayer.playerName + " for spamming!");
				// A new timer is made per kick. The static field keeps only the latest one, but
				// earlier timers still fire, so each kick expires on its own.
				kickExpireTimer = getInstance().new KickExpireTimer();
				kickExpireTimer.run(Config.kickExpireTime, spamPlayer);
			}
			//Reset all fields, as the player has been removed from the server (or banned)
			spamPlayer.warnings = 0;
			// These resets run whether the player was kicked, banned or only handled by the
			// external command.
			spamPlayer.coolDownWarnings = 0;
			spamPlayer.lastMessage = "";
			spamPlayer.repeats = 0;
			
			if(!Config.runCommandOnKick.isEmpty())
			{
				Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), Config.runCommandOnKick.replaceAll("<player>", spamPlayer.playerName));
			}
		}
	}

	/**
	 * With addWarning false the reason is sent without being counted, but the kick check below
	 * still runs on the current count.
	 */
	public static void warnPlayer(SpamPlayer spamPlayer, String reason, Boolean addWarning)
	{
		if(addWarning == true)
		{
			spamPlayer.warnings = spamPlayer.warnings + 1;
		}
		if(!Config.stealth)
		{
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "[SpamGuard]: "+ ChatColor.GRAY + reason);
		}
		if(addWarning == true && !Config.stealth)
		{
			Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + Localization.YOU_HAVE_RECEIVED_WARNINGS.replaceAll("_", String.valueOf(spamPlayer.warnings)));
		}
		// This may run on a chat thread, and the server dispatches commands and kicks only on its
		// own thread, so the rest runs there, on the next tick.
		Bukkit.getScheduler().scheduleSyncDelayedTask(getInstance(), new Runnable()
		{
			public void run()
			{
				if(!Config.runCommandOnWarn.isEmpty())
				{
					Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), Config.runCommandOnWarn.replaceAll("<player>", spamPlayer.playerName));
				}
				// Once warnings reach warningsToKick, every later call kicks again until kick resets them.
				// That reset only happens when kicking is enabled.
				if(spamPlayer.warnings >= Config.warningsToKick && !Config.stealth)
				{
					kick(spamPlayer, Localization.YOU_WERE_KICKED_FOR_RECEIVING_WARNINGS.replace("_", String.valueOf(Config.warningsToKick)));
				}
				else if(spamPlayer.warnings >= Config.warningsToKick && Config.stealth)
				{
					kick(spamPlayer, "");
				}
			}
		});
	}
	
	/**
	 * Each instance owns its own Timer thread, which ends once its one task has run.
	 */
	private class KickExpireTimer
	{
		private Timer timer = new Timer();
		private SpamPlayer spamPlayerToSet;
		
		public KickExpireTimer()
		{
		}
		
		public void run(int minutes, SpamPlayer spamPlayer) 
		{
			spamPlayerToSet = spamPlayer;
			// The delay is int milliseconds, so 10 minutes gives 600,000. kickExpireTime must stay
			// between 0 and 35,791 so the product stays a non-negative int, because Timer.schedule
			// rejects a negative delay.
			timer.schedule(new RemindTask(), minutes * 1000 * 60);
		}
		
		class RemindTask extends TimerTask {
			public void run()
			{
				// This runs on the timer's background thread, not the server thread, so the count
				// is changed under the player's lock, as kick does. It never drops below 0, but the
				// log line is written either way.
				synchronized (spamPlayerToSet)
				{
					if (spamPlayerToSet.kickwarnings > 0)
					{
						spamPlayerToSet.kickwarnings--;
					}
				}
				timer.cancel();
				logger.info("[SpamGuard] 1 kick warning has been removed from " + spamPlayerToSet.playerName + " because it has expired.");
			}
		}
	}
}
