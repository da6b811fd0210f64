/*
 * Keeps one SpamPlayer per player name in a static HashMap that each method creates on first use.
 * getSpamPlayer and add create records on demand, while doesContain only looks, so callers can
 * test a name without adding it. resetPlayerData clears a record's counters in place.
 */
package com.garnera.spamguard;

import java.util.HashMap;
import java.util.Map;

public class Manager
{
    /**
     * Keys are exact names, so lookups are case-sensitive.
     */
    private static Map<String, SpamPlayer> spamPlayerMap = null;
    
    public static SpamPlayer getSpamPlayer( String player )
    {
        if ( spamPlayerMap == null )
            loadSpamPlayerMap();
        
        // A miss inserts a new record, so this never returns null, and every name asked for stays
        // in the map until it is removed.
        if ( ! spamPlayerMap.containsKey( player ) )
            spamPlayerMap.put( player, new SpamPlayer( player ) );
        
        return spamPlayerMap.get( player );
    }
    
    public static Map<String, SpamPlayer> getAll()
    {
    	if(spamPlayerMap==null){
    		loadSpamPlayerMap();
    	}
    	// Returns the live map itself, so changes made through it affect every other caller.
    	return spamPlayerMap;
    }
    
    public static void remove( String playerName )
    {
        if ( spamPlayerMap == null )
            loadSpamPlayerMap();
        
        if ( spamPlayerMap.containsKey( playerName ) )
        {
            spamPlayerMap.remove( playerName );
        }
    }

    public static void add( String playerName )
    {
        if ( spamPlayerMap == null )
            loadSpamPlayerMap();
        
        if ( !spamPlayerMap.containsKey( playerName ) )
        {
            spamPlayerMap.put(playerName, new SpamPlayer(playerName));
        }
    }
    
    private static void loadSpamPlayerMap()
    {
        if ( spamPlayerMap == null )
        {
            spamPlayerMap = new HashMap<String, SpamPlayer>();
        }
    }
    
    /**
     * Determine if a player has been loaded in SpamPlayerMap
     * @param player Name of player
     * @return True: Player exists, False: Player does not exist
     */
    public static boolean doesContain( String player )
    {
        if (spamPlayerMap == null)
            loadSpamPlayerMap();
            
        if( spamPlayerMap.containsKey( player ) )
            return true;
            
            return false;
    }
    
    /**
     * From /sg resetplayer command: 
     * Reset all variables of spamPlayer
     * @param spamPlayer The spamPlayer to reset
     */
    public static void resetPlayerData( SpamPlayer spamPlayer ) {
        // lastMessage is emptied and repeats is zeroed as well, so the next message starts a fresh
        // repetition count.
        spamPlayer.warnings = 0;
        spamPlayer.lastMessage = "";
        spamPlayer.canTalk = true;
        spamPlayer.repeats = 0;
        spamPlayer.kickwarnings = 0;
        spamPlayer.coolDownWarnings = 0;
        spamPlayer.canUseCmd = true;
    }
}
