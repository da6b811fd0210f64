/*
 * Handles the "sg" command, which SpamGuard registers with this executor on enable. The first
 * argument is matched case-insensitively to reset or show a player's counters, reload the
 * configuration, show plugin info or answer the old unban/pardon names. Each admin subcommand
 * checks its own permission. Player lookups go through PersistantStorage, which holds only names
 * already recorded. In stealth mode, a sender holding none of the three admin permissions only
 * gets an unknown-command style reply.
 */
package com.garnera.spamguard;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public class Cmd implements CommandExecutor {
	
	/**
	 * Logger.getLogger returns the same instance for the same name, so this writes to the same
	 * "Minecraft" logger as SpamGuard.logger.
	 */
	public Logger logger = Logger.getLogger("Minecraft");

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel,
			String[] args) {

			ArrayList<String> commands = new ArrayList<String>();
			// getPerms fills the fresh list with the admin commands the sender may use. Example:
			// stealth on and a sender with no spamguard permissions gives an empty list, so the
			// final else runs. With stealth off every sender gets through.
			if (getPerms(sender, commands).size() > 0 || !SpamGuard.stealth) {
				if (args.length >= 1) {
					if (args[0].equalsIgnoreCase("resetplayer")) {
						if (sender.hasPermission("spamguard.resetplayer")) {
							if (args.length >= 2) {
								// Checked first because getSpamPlayer creates and stores a new
								// entry for any unknown name, so a mistyped name would otherwise
								// be added to storage.
								if (PersistantStorage.doesContain(args[1])) {
									SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(args[1]);
									// Also zeroes kickwarnings. An expiry task already scheduled
									// by SpamGuard.kick still runs later, but it does not lower
									// the count below zero.
									PersistantStorage.resetPlayerData(spamPlayer);
									sender.sendMessage(spamPlayer.playerName + "'s data has been reset!");
									logger.info("[SpamGuard] " + spamPlayer.playerName + " was reset by " +
			    								sender.getName());
								} else {
									sender.sendMessage("That player does not exist!");
								}
							} else {
								sender.sendMessage("Use this instead: " +
			    						"/sg resetPlayer <username>");
							}
						} else {
							sender.sendMessage(ChatColor.RED + "You do not have permission to do that.");
						}
					} else if (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("version") ||
							args[0].equalsIgnoreCase("about")) {
						// These aliases need no permission, so any sender that passed the stealth
						// check can see the version.
						sendPluginInfo(sender);
					} else if (args[0].equalsIgnoreCase("getdata")) {
						if (sender.hasPermission("spamguard.getdata")) {
							if (args.length >= 2) {
								if (PersistantStorage.doesContain(args[1])) {
									SpamPlayer spamPlayer = PersistantStorage.getSpamPlayer(args[1]);
									sender.sendMessage("---Data for " + spamPlayer.playerName + "---");
									sender.sendMessage("");
									sender.sendMessage("Warnings: " + spamPlayer.warnings);
									sender.sendMessage("Kicks: " + spamPlayer.kickwarnings);
									sender.sendMessage("CoolDown warnings: " +  spamPlayer.coolDownWarnings);
									sender.sendMessage("________________________________________");
									logger.info("[SpamGuard] " + sender.getName() + " has gotten data for " + spamPlayer.playerName);
								} else {
									sender.sendMessage("That player does not exist!");
								}
							} else {
								sender.sendMessage("Use this instead: " +
			    						"/sg getData <username>");
							}
						} else {
							sender.sendMessage(ChatColor.RED + "You do not have permission to do that.");
						}
					} else if (args[0].equalsIgnoreCase("reload")) {
						if (sender.hasPermission("spamguard.reload")) {
							SpamGuard.plugin.reloadConfig();
							SpamGuard.loadConfigVariables();
							sender.sendMessage("SpamGuard's configuration has been reloaded.");
							logger.info("SpamGuard: Config reloaded!");
						} else {
							sender.sendMessage(ChatColor.RED + "You do not have permission to do that.");
						}
					} else if (args[0].equalsIgnoreCase("unban") || args[0].equalsIgnoreCase("pardon")) {
						if (sender.hasPermission("spamguard.unban")) {
							sender.sendMessage(ChatColor.GOLD + "SpamGuard no longer uses that command. Use '/pardon <username>' instead.");
						} else {
							sender.sendMessage(ChatColor.RED + "You do not have permission to do that.");
						}
					} else {
						// Unrecognised subcommands fall back to the command list, as an empty
						// argument list does.
						sendCommands(sender);
					}
				} else {
					sendCommands(sender);
				}
			} else {
				sender.sendMessage("Unknown command. Type \"help\" for help.");
			}
		// Returning true keeps Bukkit from printing the command's usage text, since every branch
		// has already replied.
		return true;
	}
	
	/**
	 * Joins the permitted command names with commas and always adds "about". A sender with none of
	 * them gets the plugin info instead.
	 */
	public void sendCommands(CommandSender sender) {
		ArrayList<String> commands = new ArrayList<String>();
		commands = getPerms(sender, commands);
		if (!commands.isEmpty()) {
			StringBuffer commandsToSend = new StringBuffer();
			for (String command : commands) {
				// Only the first element gets no leading comma. getPerms adds each name at most
				// once, so indexOf finds index 0 only for the first. Example: ["resetPlayer",
				// "reload"] becomes "resetPlayer, reload, about".
				if (commands.indexOf(command) == 0) {
					commandsToSend.append(command);
				} else {
					commandsToSend.append(", " + command);
				}
			}
			sender.sendMessage(ChatColor.RED + "SpamGuard:" + ChatColor.DARK_AQUA + " Accepted commands include:");
			sender.sendMessage(ChatColor.DARK_PURPLE  + commandsToSend.toString() +
					", about");
		} else {
			sendPluginInfo(sender);
		}
	}
	
	/**
	 * Appends to the caller's list and returns that same list, in a fixed order: resetPlayer,
	 * getData, reload.
	 */
	public ArrayList<String> getPerms(CommandSender sender, ArrayList<String> commands) {
		if (sender.hasPermission("spamguard.resetplayer")) {commands.add("resetPlayer");}
		if (sender.hasPermission("spamguard.getdata")) {commands.add("getData");}
		if (sender.hasPermission("spamguard.reload")) {commands.add("reload");}
		return commands;
	}
	
	public void sendPluginInfo(CommandSender sender) {
		PluginDescriptionFile pdfFile = SpamGuard.getInstance().getDescription(); 
		sender.sendMessage("---" + ChatColor.RED + "SpamGuard" + ChatColor.WHITE + " version "
						+ ChatColor.AQUA + pdfFile.getVersion() + ChatColor.WHITE + "---");
		// Shows only the first author listed in the plugin description.
		sender.sendMessage("Created By: " + ChatColor.GOLD +  pdfFile.getAuthors().get(0));
		sender.sendMessage(ChatColor.GREEN + pdfFile.getWebsite());
	}
}
