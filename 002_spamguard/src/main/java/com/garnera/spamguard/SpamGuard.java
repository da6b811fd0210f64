/*
 * Runs the plugin's lifecycle and its punishments. On enable it loads config, registers the chat
 * listener and the command, restores the ban count, starts metrics and writes serverinfo.txt; on
 * disable it stops the timers, saves the ban count and rewrites that file. The listener calls
 * warnPlayer, kick and ban, which escalate in that order. Warnings that reach
 * Config.warningsToKick become a kick, and kick counts that reach Config.kicksToBan become a ban.
 * The static fields hold state shared with the listener: the ban count, update news, and the chat
 * history for enhanced protection.
 */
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

public class SpamGuard extends JavaPlugin
{
	/**
	 * Set at the start of onEnable; getInstance returns null until then, so the static helpers
	 * below need the plugin enabled first.
	 */
	public static SpamGuard plugin;
	public static final Logger logger = Logger.getLogger("Minecraft");
	public final SpamPlayerListener spamPlayerListener = new SpamPlayerListener();
	
	//	General info
	public static int bans = 0;
	public static boolean  newUpdate = false;
	public static String updateURL = "";
	
	//	Enhanced protection variables
	static ArrayList<String>  lastMessages = new ArrayList<String>();
	public static int globalRepeats = 0;
	public static String blockedMessage = "";
	
	/**
	 * Both timers are cancelled in onDisable so their threads end with the plugin.
	 */
	Timer connectionCountTimer = new Timer();
	Timer saveTimer = new Timer();
	
	public static SpamGuard getInstance() {
	    return plugin;
	  }
	
	@Override
	public void onDisable()
	{
		// The timers are stopped before saving, so nothing else runs while the files are written.
		saveTimer.cancel(); //   Cancels the auto-save
		connectionCountTimer.cancel();
		
		PluginDescriptionFile pdfFile = this.getDescription();
		
		try { SaveBans(); }	catch (Exception e) { e.printStackTrace(); }
		
		this.logger.info(pdfFile.getName() + " is now disabled.");
		
		try { writeServerInfo(false); }	catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void onEnable()
	{
		SpamGuard.plugin = this;
		Config.loadConfiguration();
		Config.loadConfigVariables();
		// The rest runs only if the plugin is still enabled once the configuration has loaded.
		if(plugin.isEnabled())
		{
			plugin.getServer().getPluginManager().registerEvents(spamPlayerListener, plugin);

			PluginDescriptionFile pdfFile = this.getDescription();
			
			this.getCommand("spamguard").setExecutor(new Cmd());
			
			try { LoadBans(); }	catch (Exception e) { e.printStackTrace(); }
			
			runMetrics();
			
			this.logger.info(pdfFile.getName() + " version " + pdfFile.getVersion() + " is now enabled.");
			
			if (Config.checkForUpdate)
				CheckUpdate.run();
			
			// lastMessages is made where it is declared, so a reload that turns enhanced protection
			// on finds it too. This only empties it.
			if (Config.enableEnhancedProtection)
				lastMessages = new ArrayList<String>();
			
			try { writeServerInfo(false); }	catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * The count is only restored when bannedplayers.dat and its lock file both exist and the lock
	 * holds the MD5 of the data file. With no files it stays 0; with a mismatch it keeps its
	 * current value and logs a warning.
	 */
	private void LoadBans() throws Exception
	{
		File dataFolder = getInstance().getDataFolder();
		
		File file  = new File(dataFolder.toString() + "/bannedplayers.dat");
		File checkSumFile = new File(dataFolder.toString() + "/lock");
		
		if (file.exists() && checkSumFile.exists())
		{
			FileReader bansIn = new FileReader(file);
			
			BufferedReader bansReader = new BufferedReader(bansIn);
			
			// Only the first line is read, and it must be a base-10 integer. Otherwise this
			// throws, and onEnable prints the stack trace. The reader is closed either way.
			int loadedBans;
			try { loadedBans = Integer.valueOf(bansReader.readLine()); }
			finally { bansReader.close(); }
			
			
			FileReader checksumIn = new FileReader(checkSumFile);
			BufferedReader checkSumReader = new BufferedReader(checksumIn);
			String loadedCheckSum = checkSumReader.readLine();
			checkSumReader.close();
			
			// The checksum is taken over the whole data file, so any edit to the number makes it
			// differ from the stored value.
			if (Checksum.getMD5Checksum(file.getAbsolutePath()).equals(loadedCheckSum))
				bans = loadedBans; //if the checksum matches
			else
			{
				this.logger.warning("[SpamGuard] Invalid ban number! Resetting...");
			}
			
			this.logger.info("[SpamGuard] " + bans + " bans loaded.");
		}
	}
	
	/**
	 * The count must be written and closed before it is hashed, because the lock file stores the
	 * MD5 of the data file as it is on disk; LoadBans compares against exactly that.
	 */
	private void SaveBans() throws Exception
	{
		File dataFolder = getInstance().getDataFolder();
		
		File file  = new File(dataFolder.toString() + "/bannedplayers.dat");
		File checkSumFile = new File(dataFolder.toString() + "/lock");
		
		FileWriter bansOut = new FileWriter(file);
		
		BufferedWriter bansWriter = new BufferedWriter(bansOut);
		
		bansWriter.write(String.valueOf(bans));
		
		bansWriter.close();
		
		
		FileWriter checksumOut = new FileWriter(checkSumFile);
		BufferedWriter checkSumWriter = new BufferedWriter(checksumOut);
		checkSumWriter.write(Checksum.getMD5Checksum(file.getAbsolutePath()));
		checkSumWriter.close();
		
		this.logger.info("[SpamGuard] " + bans + " bans saved.");
	}
	
	/**
	 * Rebuilds serverinfo.txt from scratch on each call: a header, the date, Bukkit and plugin
	 * versions, every loaded plugin with its state and first author, JVM and OS details, then
	 * config.yml copied line by line. If config.yml is absent, the Scanner throws
	 * FileNotFoundException, which onEnable and onDisable catch and print.
	 */
	public void writeServerInfo(boolean userInitiated) throws Exception
	{
		File dataFolder = getInstance().getDataFolder();
		
		File serverInfoFile  = new File(dataFolder.toString() + "/serverinfo.txt");
		File configFile = new File(dataFolder.toString() + "/config.yml");
		
		FileWriter fw = new FileWriter(serverInfoFile);
		BufferedWriter bw = new BufferedWriter(fw);
		
		bw.write("------Server Info: This file is automatically generated by SpamGuard------");
		bw.newLine();
		bw.write("When reporting an error, please upload this file WITH your ticket!");
		bw.newLine();
		bw.write("This information can only be submitted by YOU, and will NEVER be automatically submitted.");
		bw.newLine();
		bw.write("This file will NOT be used to identify your server, and DOES NOT contain your IP address, server name, or any player info.");
		bw.newLine();
		bw.write("This file IS USED to simplify the debugging and error-fixing process for Ardenwolf.");
		bw.newLine();
		
		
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
		
		for( Plugin plugin : Bukkit.getPluginManager().getPlugins() )
		{
			if (plugin.isEnabled())
				bw.write("[ENABLED] ");
			else
				bw.write("[-DISABLED-] ");
			
			// Plugins with no listed authors get the line without the "by" part, because get(0) on
			// an empty list would throw.
			if (plugin.getDescription().getAuthors().size() > 0)
				bw.write(plugin.getName() + " version " + plugin.getDescription().getVersion() + " by " + plugin.getDescription().getAuthors().get(0));
			else
				bw.write(plugin.getName() + " version " + plugin.getDescription().getVersion());
			
			bw.newLine();
		}
		
		bw.newLine();
		bw.newLine();

		bw.write("Operating System: " + System.getProperty("os.name"));
		bw.newLine();
		bw.write("Operating System Version: " + System.getProperty("os.version"));
		bw.newLine();
		bw.write("Architecture: " + System.getProperty("os.arch") );
		bw.newLine();
		bw.write("Available Cores: " + Runtime.getRuntime().availableProcessors());
		bw.newLine();
		bw.write("Total JVM Memory: " + Runtime.getRuntime().totalMemory() );
		bw.newLine();
		bw.write("Java Version: " + System.getProperty("java.version") );
		bw.newLine();
		
		Scanner scanner = new Scanner(configFile);
		
		if (scanner != null)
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
		this.logger.info("[SpamGuard] Server info saved.");
	}
	
	private void runMetrics() {
		 
        try {
            Metrics metrics = new Metrics(plugin);
            
            // Reports the current ban count each time metrics polls.
            metrics.addCustomData(new Metrics.Plotter("Players") {
                
                @Override
                public int getValue() {
                        return bans;
                }
                
            });
            
            Metrics.Graph graph = metrics.createGraph("Servers using Stealth mode");
             
            // Counts this server as 1 while stealth is on and 0 otherwise, so the graph totals the
            // servers using stealth.
            graph.addPlotter(new Metrics.Plotter("Servers") {
 
                @Override
                public int getValue() {
                    if (Config.stealth)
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
        } catch (IOException e) {
            // Failed to submit the stats :-(
        	logger.severe(e.getMessage());
        }
	}
	
	/**
	 * Does nothing unless banning is enabled. With onlyRunExternalBan set, the player is not
	 * banned or kicked here, but their data is still reset, the count still rises and the ban
	 * command still runs.
	 */
	public static void ban(SpamPlayer spamPlayer)
	{
		if(Config.enableBanning)
		{
			if(!Config.onlyRunExternalBan)
			{
				String bannedMsg = SpamGuard.getInstance().getConfig().getString("Custom ban message");
				// The name ban is set before the kick, because the kick removes the player and
				// Bukkit.getPlayer would then not find them for ipBan.
				Bukkit.getPlayer(spamPlayer.playerName).setBanned(true);
				sendToPlayersWithPermission(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + spamPlayer.playerName + " was banned for spamming!");
				
				if(Config.enableIpBanning)
					ipBan(spamPlayer);
				
				Bukkit.getPlayer(spamPlayer.playerName).kickPlayer(bannedMsg);
				logger.info("[SpamGuard] Banned player " + spamPlayer.playerName + " for spamming!");
				
			}
			Manager.resetPlayerData(spamPlayer);

			// This count is what SaveBans persists and what the "Players" metric reports.
			bans++;
			
			if (!Config.runCommandOnBan.isEmpty())
			{
				// Each "<player>" in the configured command becomes the player's name, and the
				// command runs as the console.
				Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), Config.runCommandOnBan.replaceAll("<player>", spamPlayer.playerName));
			}
		}
	}
	
	private static void ipBan(SpamPlayer spamPlayer)
	{
		// Takes the numeric host address of the online player's connection, so the player must
		// still be online here.
		String ipAddress = Bukkit.getPlayer(spamPlayer.playerName).getAddress().getAddress().getHostAddress();
		Bukkit.banIP(ipAddress);
		logger.info("[SpamGuard] Banned IP: " + ipAddress);
		
	}
	
	/**
	 * Only players holding spamguard.receivemessages get the notice.
	 */
	public static void sendToPlayersWithPermission(String message)
	{
		for (Player player : getInstance().getServer().getOnlinePlayers())
		{
			if (player.hasPermission("spamguard.receivemessages"))
			{
				player.sendMessage(message);
			}
		}
	}
	
	
	/**
	 * Each kick schedules a one-shot removal of one kick warning. The count never goes below zero.
	 * Every instance starts its own Timer, which ends once that removal has run.
	 */
	private class KickExpireTimer
	{
	  private Timer timer;
	  private SpamPlayer spamPlayerToSet;
	  public KickExpireTimer()
	  {
	    timer = new Timer();
	  }
	
	  public void run(int minutes, SpamPlayer spamPlayer)
	  {
	    // The player is set first, so a delay of 0 finds it. Minutes are converted to
	    // milliseconds, so 5 becomes 300000.
	    spamPlayerToSet = spamPlayer;
	    // The delay is in milliseconds, so a kickExpireTime of 10 minutes gives 600000.
	    this.timer.schedule(new RemindTask(), minutes * 1000 * 60);
	  }
	
	  class RemindTask
	    extends TimerTask
	  {
	    @Override
	    public void run()
	    {
	    	// Timer thread: the count is changed under the player's lock, as kick does.
	    	synchronized (spamPlayerToSet)
	    	{
	    		if(spamPlayerToSet.kickwarnings > 0)
	    		{
	    			spamPlayerToSet.kickwarnings--;
	    		}
	    	}
	      // Cancelling its own Timer after the single run ends that Timer's thread.
	      timer.cancel();
	      logger.info("[SpamGuard] 1 kick warning has been removed from " + spamPlayerToSet.playerName + " because it has expired.");
	    }
	  }
	}
	/**
	 * Replaced on each kick; earlier instances still fire, since each one owns its Timer.
	 */
	private static KickExpireTimer kickExpireTimer;
	
	/**
	 * The kick count rises before the check, so with kicksToBan 3 the third kick becomes a ban
	 * instead. Either way, warnings, cooldown warnings, the last message and repeats are then
	 * cleared, so the player starts fresh.
	 */
	public static void kick(SpamPlayer spamPlayer, String reason)
	{	
		synchronized (spamPlayer) { spamPlayer.kickwarnings++; }
		
		if(Config.enableKicking)
		{
			if (spamPlayer.kickwarnings >= Config.kicksToBan)
			{
				ban(spamPlayer);	
			}
			else
			{
				if(!Config.onlyRunExternalKick)
				{
					if (!Config.stealth)
					{
						Bukkit.getPlayer(spamPlayer.playerName).kickPlayer("SpamGuard: " + reason);
					}
					else
					{
						// In stealth mode the kick shows an empty reason and staff get no notice.
						Bukkit.getPlayer(spamPlayer.playerName).kickPlayer("");
					}
					
					if (!Config.stealth)
					{		
						sendToPlayersWithPermission(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + spamPlayer.playerName + " was kicked for spamming!");
					}
					logger.info("[SpamGuard] Kicked player " + spamPlayer.playerName + " for spamming!");
					
					//	Kick warning expiration
					kickExpireTimer = getInstance().new KickExpireTimer();
					kickExpireTimer.run(Config.kickExpireTime, spamPlayer);
					
				}
			}
			spamPlayer.warnings = 0;
			spamPlayer.coolDownWarnings = 0;
			spamPlayer.lastMessage = "";
			spamPlayer.repeats = 0;
			
			if (!Config.runCommandOnKick.isEmpty())
			{
				Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), Config.runCommandOnKick.replaceAll("<player>", spamPlayer.playerName));
			}
		}
	}
	
	/**
	 * With addWarning false the player only sees the reason, and the count is still checked
	 * against warningsToKick. With warningsToKick 3, the third added warning leads to a kick on
	 * the next tick.
	 */
	public static void warnPlayer(SpamPlayer spamPlayer, String reason, Boolean addWarning)
	{
		if(addWarning) spamPlayer.warnings++;
		
		if (!Config.stealth) {Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + reason);}
		
		if (addWarning && !Config.stealth) {Bukkit.getPlayer(spamPlayer.playerName).sendMessage(ChatColor.RED + "[SpamGuard]: " + ChatColor.GRAY + "You have received " + spamPlayer.warnings + "/" + Config.warningsToKick + " warnings.");}
		
		// This may run on a chat thread, and the server dispatches commands and kicks only on its
		// own thread, so the rest runs there, on the next tick.
		Bukkit.getScheduler().scheduleSyncDelayedTask(getInstance(), new Runnable()
		{
			public void run()
			{
				if (!Config.runCommandOnWarn.isEmpty())
				{
					Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), Config.runCommandOnWarn.replaceAll("<player>", spamPlayer.playerName));
				}
				
				// The stealth case passes an empty reason, so kick shows the player nothing.
				if (spamPlayer.warnings >= Config.warningsToKick && !Config.stealth)
				{	
					kick(spamPlayer, "You were kicked for recieving " + Config.warningsToKick + " warnings!");
				}
				else if (spamPlayer.warnings >= Config.warningsToKick && Config.stealth)
				{
					kick(spamPlayer, "");
				}
			}
		});
	}
}
