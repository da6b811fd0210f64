/*
 * Holds SpamGuard's settings in public static fields that the chat checks and the commands read
 * directly. loadConfiguration registers a default for every key, writes any missing keys into the
 * file and saves it. loadConfigVariables copies values from the loaded configuration into the
 * fields, so the fields change only when it runs. A Multi-Account Spam Protection consequence
 * other than warn, kick or ban disables the plugin.
 */
package com.garnera.spamguard;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public class Config {

	/**
	 * The configuration object last fetched from the plugin; both methods fetch it again before
	 * use.
	 */
	static FileConfiguration config;
	
	/**
	 * Commands to run externally on ban, kick and warn; each defaults to an empty string.
	 */
	public static String runCommandOnBan;
	public static String runCommandOnKick;
	public static String runCommandOnWarn;
	
	public static boolean enableIpBanning;
	public static boolean checkForUpdate;
	
	public static ArrayList<String> blacklistedWords;
	public static boolean enableBlacklist;
	/**
	 * When true, Cmd answers senders who hold no SpamGuard command node as if the command did not
	 * exist. The message-cooldown notice is also dropped when no warning is given.
	 */
	public static boolean stealth;
	public static boolean giveWarningCmdCooldown;
	public static boolean giveWarningMsgCooldown;
	/**
	 * The caps and symbol checks run only when a message is strictly longer than this many
	 * characters. With the default of 5, a five-letter "HELLO" passes unchecked.
	 */
	public static int startCounting;
	public static int kickExpireTime;
	public static boolean enableRepetitionChecking;
	public static boolean giveWarningForBlock;
	public static long commandCoolDownTime;
	public static boolean commandCoolDownEnabled;
	public static boolean messageCoolDownEnabled;
	public static String bannedMessage;
	public static int kicksToBan;
	public static int warningsToKick;
	/**
	 * Percent limit compared with the share of uppercase characters, rounded to one decimal. When
	 * countSpecialAsCaps is set, it is also compared with the share of characters that are neither
	 * letters nor digits. A share exactly equal to the limit is still allowed.
	 */
	public static int disallowPercent;
	public static boolean countSpecialAsCaps;
	public static boolean enableCapsBlocking;
	/**
	 * Consecutive identical messages, ignoring case, allowed before blocking. With the default of
	 * 1, the first repeat is accepted and the second is blocked.
	 */
	public static int allowedRepeats;
	/**
	 * Milliseconds that must pass between a player's messages, compared against differences of
	 * System.currentTimeMillis.
	 */
	public static long messageCoolDownTime;
	public static boolean enableKicking;
	public static boolean enableBanning;
	public static boolean enableEnhancedProtection;
	/**
	 * Set only from the Repeat Consequence key. On an unrecognised value it keeps its previous
	 * value, which is null on the first load.
	 */
	public static Strategy circleSpamStrategy;
	public static boolean onlyRunExternalBan;
	public static boolean onlyRunExternalKick;
	/**
	 * Multi-account protection sizes: how many messages to keep, and after how many repeats to
	 * block.
	 */
	public static int storeMessages;
	public static int blockMessageRepeats;

	

	/**
	 * Consequence chosen for messages repeated across accounts.
	 */
	public enum Strategy{
		WARN,
		KICK,
		BAN,
	}
	
	/**
	 * Reads each key once per call from the plugin's current configuration object. Cmd's reload
	 * calls this right after reloadConfig so the fields pick up the edited file.
	 */
	public static void loadConfigVariables() {
		config = SpamGuard.getInstance().getConfig();

		messageCoolDownEnabled  = config.getBoolean("Message Cooldown.Enabled");
		messageCoolDownTime = config.getLong("Message Cooldown.Message Cooldown Time");

		allowedRepeats = config.getInt("Repetition Detection.Disallow more than _ message repeats");
		enableCapsBlocking = config.getBoolean("Block CapsLock.Enabled");
		disallowPercent = config.getInt("Block CapsLock.Disallow more than _ percent uppercase characters");
		warningsToKick = config.getInt("Kicking.Warnings to kick");
		kicksToBan = config.getInt("Banning.Kicks to ban");
		bannedMessage = config.getString("General.Custom ban message");
		
		runCommandOnKick = config.getString("Kicking.External command");
		runCommandOnBan = config.getString("Banning.External command");

		commandCoolDownEnabled  = config.getBoolean("Command Cooldown.Enabled");
		commandCoolDownTime = config.getLong("Command Cooldown.Command Cooldown Time");

		giveWarningForBlock = config.getBoolean("Word Filter.Give Warning if blocked");
		kickExpireTime = config.getInt("Kicking.Kicks expire after _ minutes");

		countSpecialAsCaps = config.getBoolean("Block CapsLock.Count special characters as uppercase");
		startCounting = config.getInt("Block CapsLock.Check for caps if message is longer than _ characters");
		enableRepetitionChecking = config.getBoolean("Repetition Detection.Enabled");
		giveWarningMsgCooldown = config.getBoolean("Message Cooldown.Give warning for infraction");
		giveWarningCmdCooldown = config.getBoolean("Command Cooldown.Give warning for infraction");
		stealth  = config.getBoolean("General.Run in stealth mode");
		enableBlacklist = config.getBoolean("Word Blacklist.Enabled");
		// The list is cast to ArrayList. The blacklist check lowercases both sides, so the case of
		// the entries here does not matter.
		blacklistedWords = (ArrayList<String>) config.getList("Word Blacklist.Blocked Words");	
		checkForUpdate = config.getBoolean("General.Check For Updates");
		enableIpBanning = config.getBoolean("Banning.Enable IP Banning");
		enableKicking = config.getBoolean("Kicking.Enabled");
		enableBanning = config.getBoolean("Banning.Enabled");
		onlyRunExternalBan = config.getBoolean("Banning.Run only external command");
		onlyRunExternalKick = config.getBoolean("Kicking.Run only external command");
		enableEnhancedProtection = config.getBoolean("Multi-Account Spam Protection.Enabled");
		storeMessages = config.getInt("Multi-Account Spam Protection.Store _ messages");
		blockMessageRepeats = config.getInt("Multi-Account Spam Protection.Block message after _ repeats");

		
		// Matching ignores case, so "Kick" and "KICK" both select KICK.
		if(config.getString("Multi-Account Spam Protection.Repeat Consequence").equalsIgnoreCase("warn")){
			circleSpamStrategy =  Strategy.WARN;
		}else if(config.getString("Multi-Account Spam Protection.Repeat Consequence").equalsIgnoreCase("kick")){
			circleSpamStrategy =  Strategy.KICK;
		}else if(config.getString("Multi-Account Spam Protection.Repeat Consequence").equalsIgnoreCase("ban")){
			circleSpamStrategy = Strategy.BAN;
		}else{
			SpamGuard.logger.severe("=============================================================================");
			SpamGuard.logger.severe("=============================================================================");
			SpamGuard.logger.severe("SpamGuard: FAILED TO LOAD CONFIGURATION FROM FILE!");
			SpamGuard.logger.severe("SpamGuard: ERROR AT LINE: 'Multi-Account Spam Protection.Repeat Consequence'");
			SpamGuard.logger.severe("SpamGuard: ERROR: STRING '" + config.getString("Multi-Account Spam Protection.Repeat Consequence")
					+ "' IS NOT ACCEPTED.");
			SpamGuard.logger.severe("SpamGuard: CHANGE TO: 'warn', 'kick', OR 'ban' TO ENABLE SPAMGUARD.");
			SpamGuard.logger.severe("Disabling SpamGuard...");
			SpamGuard.logger.severe("=============================================================================");
			SpamGuard.logger.severe("=============================================================================");
			// Disables the plugin but does not end this method; the warn command below is still
			// read.
			Bukkit.getPluginManager().disablePlugin(SpamGuard.plugin);
		}
		
		runCommandOnWarn = config.getString("General.Run Command On Warn");

	}
	/**
	 * Sets the header and a default for every key. With copyDefaults on, saving writes any keys
	 * missing from the file with these values and keeps the existing ones.
	 */
	public static void loadConfiguration() {

		PluginDescriptionFile pdfFile = SpamGuard.getInstance().getDescription();

		config = SpamGuard.getInstance().getConfig();

		config.options().header(
				"---SpamGuard Version " + pdfFile.getVersion()
						+ " Configuration--- View: http://bit.ly/OjHD0T"
						+ "  for help.");
		
		config.addDefault("Message Cooldown.Enabled", true);
		config.addDefault("Message Cooldown.Give warning for infraction", true);
		config.addDefault("Message Cooldown.Message Cooldown Time", 500);
		
		config.addDefault("Command Cooldown.Enabled", true);
		config.addDefault("Command Cooldown.Give warning for infraction", true);
		config.addDefault("Command Cooldown.Command Cooldown Time", 500);
		
		config.addDefault("Kicking.Enabled", true);
		config.addDefault("Kicking.Warnings to kick", 3);
		config.addDefault("Kicking.Kicks expire after _ minutes", 5);
		config.addDefault("Kicking.Run only external command", false);
		config.addDefault("Kicking.External command", "");
		
		config.addDefault("Banning.Enabled", true);
		config.addDefault("Banning.Kicks to ban", 3);
		config.addDefault("Banning.Enable IP Banning", false);
		config.addDefault("Banning.Run only external command", false);
		config.addDefault("Banning.External command", "");
		
		config.addDefault("Block CapsLock.Enabled", false);
		config.addDefault("Block CapsLock.Disallow more than _ percent uppercase characters",
				50);
		config.addDefault("Block CapsLock.Count special characters as uppercase", true);
		config.addDefault("Block CapsLock.Check for caps if message is longer than _ characters",
				5);
		
		config.addDefault("Repetition Detection.Enabled", true);
		config.addDefault("Repetition Detection.Disallow more than _ message repeats",
				1);
		
		// Placeholder entries written into a fresh file. They are instructions rather than real
		// terms, and they are only enforced if the blacklist is enabled, which is off by default.
		ArrayList<String> Blacklist = new ArrayList<String>();
		
		Blacklist.add("Replace these entries with terms");
		Blacklist.add("to be blocked from chat.");
		Blacklist.add("Always use LOWERCASE.");
		Blacklist.add("example");
		
		config.addDefault("Word Blacklist.Enabled", false);
		config.addDefault("Word Blacklist.Blocked Words", Blacklist);
		
		config.addDefault("Multi-Account Spam Protection.Enabled", true);
		config.addDefault("Multi-Account Spam Protection.Store _ messages", 6);
		config.addDefault("Multi-Account Spam Protection.Block message after _ repeats", 4);
		config.addDefault("Multi-Account Spam Protection.Repeat Consequence", "kick");
		
		
		config.addDefault("General.Run Command On Warn", "");
		config.addDefault("General.Custom ban message", "SpamGuard: You have been banned for spamming!");
		config.addDefault("General.Run in stealth mode", false);
		config.addDefault("General.Check For Updates", true);
		

		

		// Must come before saveConfig; without copyDefaults the defaults stay in memory and never
		// reach the file.
		config.options().copyDefaults(true);
		SpamGuard.getInstance().saveConfig();
	}
}
