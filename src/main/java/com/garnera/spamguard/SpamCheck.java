/*
 * Decides whether a chat message may go through, running the cooldown, caps/symbol share,
 * repetition and blacklist checks in that order, each switched on by a Config flag. The first
 * failing check warns the player, or in one case just tells them, and returns false. If every
 * check passes, the method returns true. It reads lastMessageTime and lastMessage from the
 * SpamPlayer and changes only its repeats counter.
 */
package com.garnera.spamguard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class SpamCheck {
	
	protected boolean messageAllowed(String text, Player player, SpamPlayer sPlayer) {
		
		Player p = Bukkit.getPlayer(sPlayer.playerName);
		
		if (p.hasPermission("spamguard.exempt") || !sPlayer.canTalk) {
			return true; //Player is exempt or can't talk, skip the checks
		}
		
		//Check for cooldown if enabled. Block if they should cooldown.
		if (Config.messageCoolDownEnabled)
			if (System.currentTimeMillis() - sPlayer.lastMessageTime < Config.messageCoolDownTime) {
				if (Config.giveWarningMsgCooldown) {
					// Every "_" in the text is replaced by the cooldown, so with
					// messageCoolDownTime 1000 the underscore becomes "1000".
					SpamGuard.warnPlayer(sPlayer, Localization.DO_NOT_SEND_MORE_THAN_1_MESSAGE_PER_MS.replace("_", String.valueOf(Config.messageCoolDownTime)), true);
				} else {
					// In stealth mode the message is still blocked, but no notice is sent.
					if (!Config.stealth)
						player.sendMessage(ChatColor.RED + Localization.PLEASE_WAIT_MS_BETWEEN_EACH_MESSAGE.replace("_", String.valueOf(Config.messageCoolDownTime)));
				}
				return false;
			}
		
		//Check CAPS and/or symbol usage if enabled
		if (Config.enableCapsBlocking) {
			// Only messages strictly longer than startCounting are measured.
			if (text.length() > Config.startCounting) {
				int caps = 0;
				int symbols = 0;
				for (int i = text.length() - 1; i >= 0; i--) {
					if (Character.isUpperCase(text.charAt(i))) caps++;
					// Spaces and punctuation both count as symbols, since anything that is not a
					// letter or digit is counted.
					if(!Character.isLetterOrDigit(text.charAt(i))) symbols++;
				}
				DecimalFormat oneDForm = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
				// Each share is rounded to one decimal with a ROOT-locale dot so Double.valueOf
				// can parse it, for example 1 capital in 3 characters gives "33.3".
				double capsPercent = Double.valueOf(oneDForm.format(((double) caps / text.length()) * 100));
				double symbolsPercent = Double.valueOf(oneDForm.format(((double) symbols / text.length()) * 100));
				
				// Both shares use the same disallowPercent limit, which must be strictly exceeded.
				// Caps is tested first, and symbols only count when countSpecialAsCaps is set.
				if(capsPercent > Config.disallowPercent) {
					SpamGuard.warnPlayer(sPlayer, Localization.DO_NOT_USE_CAPSLOCK, true);
					return false;
				} else if (symbolsPercent > Config.disallowPercent && Config.countSpecialAsCaps) {
					SpamGuard.warnPlayer(sPlayer, Localization.DO_NOT_USE_SO_MANY_SYMBOLS, true);
					return false;	
				} 
			}
		}
		
		//Check for repeated message
		if (Config.enableRepetitionChecking) {
			// The check ignores case, and each match raises repeats. With allowedRepeats 2, the
			// message is blocked once the counter reaches 3.
			if (text.toLowerCase().equals(sPlayer.lastMessage.toLowerCase())) {
				sPlayer.repeats++;
				if (sPlayer.repeats > Config.allowedRepeats) {
					SpamGuard.warnPlayer(sPlayer, Localization.YOU_HAVE_REPEATED_THAT_MESSAGE_TOO_MANY_TIMES, true);
					return false;
				}
			} else {
				// A different message starts the count again from zero.
				sPlayer.repeats = 0;
			}
		}
		
		//Check if it contains a blocked word
		if (Config.enableBlacklist) {
			for (String s : Config.blacklistedWords) {
				// This is a case-insensitive substring match, so an entry also matches inside
				// longer words. The first matching entry ends the scan.
				if (text.toLowerCase().contains(s.toLowerCase())) {
					SpamGuard.warnPlayer(sPlayer, Localization.YOUR_MESSAGE_CONTAINED_A_FILTERED_TERM, true);
					return false;
				}
			}
		}
		
		//Player passed all spam checks, allow the message.
		return true;
	}

}
