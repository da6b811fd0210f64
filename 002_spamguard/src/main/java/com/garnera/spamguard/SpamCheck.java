package com.garnera.spamguard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Rules run in order, and the first one that fails ends the check, so later counters such as
 * repeats are not updated for that message.
 */
public class SpamCheck {
	
	/**
	 * Take in a SpamPlayer, and specify if they can send message based on SpamGuard rules
	 * @param message The chat message to check
	 * @param player The player sending the message
	 * @param spamPlayer The spamPlayer to check
	 * @return True if they can speak, False if they can't
	 */
	protected boolean messageAllowed(String message,  Player player,SpamPlayer spamPlayer) {
		// Exempt players skip every rule. Bukkit.getPlayer is looked up by name, so the player
		// must be online.
		if(!Bukkit.getPlayer(spamPlayer.playerName).hasPermission("spamguard.exempt")){
			if(spamPlayer.canTalk){
				if(Config.messageCoolDownEnabled){
					if(System.currentTimeMillis()-spamPlayer.lastMessageTime<Config.messageCoolDownTime){
						if(Config.giveWarningMsgCooldown){
							SpamGuard.warnPlayer(spamPlayer,"Do not send more than 1 message per " + Config.messageCoolDownTime+"ms" , true);
						}else if(! Config.stealth){
							player.sendMessage(ChatColor.RED+"Please wait "+Config.messageCoolDownTime+" ms between each message!");
						}
						return false;
					}
				}
				if(Config.enableCapsBlocking){
					// Messages no longer than startCounting are never caps-checked; with a limit
					// of 5, a 5-character message passes.
					if(message.length() > Config.startCounting){
						int caps = 0;
						int symbols = 0;
						for(int i=message.length()-1; i>=0; i--){
							if(Character.isUpperCase(message.charAt(i))){
								caps++;
							}
							// Spaces count as symbols, so the symbol rule also applies to
							// spaced-out text.
							if(! Character.isLetterOrDigit(message.charAt(i))) {
								symbols++;
							}
						}
						// Fixed '.' separator so the formatted value can be parsed back by Double.valueOf
						DecimalFormat oneDForm = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
						// Rounded to one decimal: 3 caps in 7 characters gives 42.857, which
						// becomes 42.9.
						double capsPercent = Double.valueOf(oneDForm.format((((double)caps)/message.length())*100));
						double symbolsPercent = Double.valueOf(oneDForm.format((((double)symbols)/message.length())*100));
						if(capsPercent > Config.disallowPercent){
							SpamGuard.warnPlayer(spamPlayer, "Do not use capslock!", true);
							return false;
						}
						else if(symbolsPercent > Config.disallowPercent && Config.countSpecialAsCaps){
							SpamGuard.warnPlayer(spamPlayer, "Do not use so many symbols!", true);
							return false;
						}
					}
				}
				if(Config.enableRepetitionChecking){
					// Case is ignored, so "HI" repeats "hi". With allowedRepeats 1, the second
					// identical message in a row is allowed and the third is blocked.
					if(message.toLowerCase().equals(spamPlayer.lastMessage.toLowerCase())){
						spamPlayer.repeats++;
						if(spamPlayer.repeats > Config.allowedRepeats){
							SpamGuard.warnPlayer(spamPlayer, "You have repeated that message too many times!", true);
							return false;
						}
					}else{
						// Any different message resets the streak.
						spamPlayer.repeats = 0;
					}
				}
				if(Config.enableBlacklist){
					for(String blacklistedWord : Config.blacklistedWords){
						// Substring match: a term blocks any message containing it, even inside a
						// longer word.
						if(message.toLowerCase().contains(blacklistedWord.toLowerCase())){
							SpamGuard.warnPlayer(spamPlayer, "Your message contained a filtered term.", true);
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
