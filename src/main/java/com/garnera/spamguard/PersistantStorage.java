package com.garnera.spamguard;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds SpamPlayer records in memory only, keyed by exact, case-sensitive name. The map is created
 * on first use by any method.
 */
public class PersistantStorage {
	
	//Private, static map containing all spamPlayers
	private static Map<String, SpamPlayer> spamPlayerMap = null;
	
	public static SpamPlayer getSpamPlayer(String player) {
		//Load map if it is not already loaded
		if (spamPlayerMap == null) {
			loadSpamPlayerMap();
		}
		
		//Add a spamPlayer to the map if it does not exist already
		if (!spamPlayerMap.containsKey(player)) {
				// Lookup never returns null: an unknown name gets a fresh record, which is then
				// stored.
				spamPlayerMap.put(player, new SpamPlayer(player));
		}
		
		return spamPlayerMap.get(player);
	}
	
	public static Map<String, SpamPlayer> getAll() {
		//Load map if it is not already loaded
		if (spamPlayerMap == null) {
			loadSpamPlayerMap();
		}
				
		// Returns the live map, so a caller's changes affect the stored records.
		return spamPlayerMap;
	}
	
	public static void remove(String playerName) {
		//Load map if it is not already loaded
		if (spamPlayerMap == null) {
			loadSpamPlayerMap();
		}
		
		if (spamPlayerMap.containsKey(playerName)) {
			spamPlayerMap.remove(playerName);
		}
	}
	
	public static void add(String playerName) {
		//Load map if it is not already loaded
		if (spamPlayerMap == null) {
			loadSpamPlayerMap();
		}
		
		if (!spamPlayerMap.containsKey(playerName)) {
			spamPlayerMap.put(playerName, new SpamPlayer(playerName));
		}
	}
	
	private static void loadSpamPlayerMap() {
		if (spamPlayerMap == null) {
			spamPlayerMap = new HashMap<String, SpamPlayer>();
		}
	}
	
	public static boolean doesContain(String player) {
		//Load map if it is not already loaded
		if (spamPlayerMap == null) {
			loadSpamPlayerMap();
		}
		
		//Check whether a spamPlayer exists for this name
		if (spamPlayerMap.containsKey(player)) {
				return true;
		}
		
		return false;
	}
	
	/**
	 * Clears the counters and the last message and restores chat and command rights. The name is
	 * kept and the record stays in the map.
	 */
	public static void resetPlayerData(SpamPlayer spamPlayer) {
		spamPlayer.warnings = 0;
		spamPlayer.lastMessage = "";
		spamPlayer.canTalk = true;
		spamPlayer.repeats = 0;
		spamPlayer.kickwarnings = 0;
		spamPlayer.coolDownWarnings = 0;
		spamPlayer.canUseCmd = true;
	}
}
