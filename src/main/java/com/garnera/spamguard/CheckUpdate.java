package com.garnera.spamguard;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class CheckUpdate {
	/**
	 * Compares the plugin version with the first line of the remote version page. Any difference,
	 * including a failed read that gives null, is reported as an update.
	 */
	public static void run() {
		
		//Check if the version is the same
		if (!SpamGuard.plugin.getDescription().getVersion().equals(readURL("http://updates.example/SpamGuard/SGVersion.html"))) {
			
			Bukkit.getConsoleSender().sendMessage(ChatColor.AQUA + "[SpamGuard] An update is available!");
			Bukkit.getConsoleSender().sendMessage(ChatColor.AQUA + "Download: " + readURL("http://updates.example/SpamGuard/download.html"));			
			SpamGuard.newUpdate = true;
			SpamGuard.updateURL = readURL("http://updates.example/SpamGuard/download.html");
		}//If it is the same
		else {
			SpamGuard.logger.info("[SpamGuard] SpamGuard is up to date!");
		}
	}
	
	//Read the first line of the given URL
	private static String readURL(String url) {
		try {
			URL site = new URL(url);
			URLConnection urlC = site.openConnection();
			// The reader, and the connection's stream with it, is closed also when reading fails.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
													urlC.getInputStream()))) {
			
				// Only the first line is used. It is null if the page is empty.
				return in.readLine();
			}
			} catch (Exception e) {
				// Every failure returns null, so the caller treats it as a version mismatch.
				SpamGuard.logger.severe("[SpamGuard] Error occured while reading from update URL!");
				e.printStackTrace();
				return null;
			}
	}
}
