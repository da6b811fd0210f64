/*
 * Handles the /sg command. onCommand picks an action from the first argument, ignoring case, and
 * checks a separate permission node for each: reset or show a player's counters, reload settings,
 * or show plugin info. Player records come from Manager. getPerms builds the list of command names
 * the sender may use, and that list decides both whether a stealth-mode server answers at all and
 * what sendCommands shows. Every path returns true, so the server never falls back to printing the
 * command's usage text.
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
	 * Shared "Minecraft" logger; each successful admin action writes one line to it tagged
	 * [SpamGuard].
	 */
	public Logger logger = Logger.getLogger("Minecraft");
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel,
		String[] args) {
		
		
		// A fresh list for getPerms to fill; only its size is used here.
		ArrayList<String> commands = new ArrayList<String>();
		
		// Checks for permission nodes, if there are none, run in stealth mode:
		
		if(getPerms(sender, commands).size() > 0 || ! Config.stealth){

			// SpamGuard command handler starts here:
			
			if (args.length >= 1) {

				// Matching ignores case, so "resetPlayer" as shown in the help line and
				// "resetplayer" both match.
				if (args[0].equalsIgnoreCase("resetplayer")) {
					if (sender.hasPermission("spamguard.resetplayer")) {
						if(args.length >= 2){
							// Checked first because Manager.getSpamPlayer creates a record for any
							// unknown name; this way a mistyped name is reported instead of being
							// added. Names match exactly, case included.
							if(Manager.doesContain(args[1])){
								SpamPlayer spamPlayer = Manager.getSpamPlayer(args[1]);
								// Clears counters and restores chat and command rights, but the
								// record stays in Manager's map.
								Manager.resetPlayerData(spamPlayer);
								sender.sendMessage(spamPlayer.playerName+"'s data has been reset!");
								logger.info("[SpamGuard] "+spamPlayer.playerName+" was reset by "+sender.getName());
							}else{
								sender.sendMessage("That player does not exist!");
							}
						}else{
							sender.sendMessage("Use this instead: /sg resetPlayer <username>");
						}
					} else {
						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to do that.");
					}

				} else if(args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("about")){
					sendPluginInfo(sender);
				}else if(args[0].equalsIgnoreCase("getdata")){
				    if(sender.hasPermission("spamguard.getdata")){
						if(args.length >= 2){
							if(Manager.doesContain(args[1])){
								SpamPlayer spamPlayer = Manager.getSpamPlayer(args[1]);
								
								sender.sendMessage("---Data for "+spamPlayer.playerName+"---");
								sender.sendMessage("");
								sender.sendMessage("Warnings: "+spamPlayer.warnings);
								sender.sendMessage("Kicks: "+spamPlayer.kickwarnings);
								sender.sendMessage("CoolDown warnings: "+spamPlayer.coolDownWarnings);
								sender.sendMessage("________________________________________");
								logger.info("[SpamGuard] "+sender.getName()+" has gotten data for "+spamPlayer.playerName);
							}else{
								sender.sendMessage("That player does not exist!");
							}
						}else{
							sender.sendMessage("Use this instead: /sg getData <username>");
						}
					}else{
						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to do that.");
					}
				}else if(args[0].equalsIgnoreCase("reload")){
					if(sender.hasPermission("spamguard.reload")){
						// The file is re-read first so that loadConfigVariables copies the new
						// values into Config's static fields; in the other order the old values
						// would be loaded again.
						SpamGuard.plugin.reloadConfig();
						Config.loadConfigVariables();
						sender.sendMessage("SpamGuard's configuration has been reloaded.");
						logger.info("[SpamGuard] Config reloaded!");
					}else{
						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to do that.");
					}
				}else if(args[0].equalsIgnoreCase("unban") || args[0].equalsIgnoreCase("pardon")){
					if(sender.hasPermission("spamguard.unban")){
						sender.sendMessage(ChatColor.GOLD+
								"SpamGuard no longer uses that command. Use '/pardon <username>' instead.");
					}else{
						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to do that.");
					}
				}else if (args[0].equalsIgnoreCase("printInfo")){
					if(sender.hasPermission("spamguard.printInfo")){
						try{
							SpamGuard.getInstance().writeServerInfo(true);
							sender.sendMessage("Server info printed! Find it in '/plugins/SpamGuard/serverinfo.txt'");
							sender.sendMessage("Create a ticket: http://dev.bukkit.org/server-mods/spamguard/create-ticket/");
						}catch(Exception e) {
							sender.sendMessage("Failed to output server info to file!");
							e.printStackTrace();
							// Returns true like every other path, so a failed write only produces
							// the message and the stack trace.
							return true;
						}
						
					}else{
						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to do that.");
					}
				}else {
					sendCommands(sender);
				}
			} else {

				sendCommands(sender);
			}
		}else{
			// Stealth is on and the sender holds none of the three listed nodes, so the reply
			// reads like the server's own unknown-command message.
			sender.sendMessage("Unknown command. Type \"help\" for help.");
		}
		return true;
	}
	public void sendCommands(CommandSender sender){
		ArrayList<String> commands = new ArrayList<String>();
		commands=getPerms(sender, commands);
		// With no permitted commands, the plugin info is shown instead of an empty list.
		if(! commands.isEmpty()){
			StringBuffer commandsToSend = new StringBuffer();
			for(String command : commands){
				// Only the first entry goes in without a leading comma; the entries are distinct,
				// so indexOf matches just the first one. Example: holding the resetplayer and
				// reload nodes gives "resetPlayer, reload, about".
				if(commands.indexOf(command) == 0){
					commandsToSend.append(command);
				}else{
					commandsToSend.append(", " + command);
				}
				
			}
			sender.sendMessage(ChatColor.RED
					+ "SpamGuard:" + ChatColor.DARK_AQUA
					+ " Accepted commands include:");
			sender.sendMessage(ChatColor.DARK_PURPLE
					+ commandsToSend.toString() + ", about");

		} else {
			sendPluginInfo(sender);
		}
	}
	
	/**
	 * Appends to the given list, in a fixed order, the name of each command whose node the sender
	 * holds, and returns that same list. info, unban and printInfo are never added.
	 */
	public ArrayList<String> getPerms(CommandSender sender, ArrayList<String> commands){
		if(sender.hasPermission("spamguard.resetplayer")){
			commands.add("resetPlayer");
		}
		if(sender.hasPermission("spamguard.getdata")){
			commands.add("getData");
		}
		if(sender.hasPermission("spamguard.reload")){
			commands.add("reload");
		}
		return commands;
	}
	public void sendPluginInfo(CommandSender sender){
		PluginDescriptionFile pdfFile = SpamGuard.getInstance().getDescription();
		sender.sendMessage("---" + ChatColor.RED + "SpamGuard"
				+ ChatColor.WHITE + " version " + ChatColor.AQUA
				+ pdfFile.getVersion() + ChatColor.WHITE + "---");
		sender.sendMessage("Created By: " + ChatColor.GOLD
				+ pdfFile.getAuthors().get(0));
		sender.sendMessage(ChatColor.GREEN + "" + pdfFile.getWebsite());
	}
	
}
