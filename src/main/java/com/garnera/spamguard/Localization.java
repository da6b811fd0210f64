/*
 * Loads the player-facing message texts from messages.txt in the plugin's data folder into public
 * static String fields, which other classes such as SpamCheck read when warning players. If the
 * file is missing, the plugin's bundled copy is saved there first. Each non-empty line is read as
 * KEY=VALUE, and a switch on the key picks the field to fill. loadLocalization must run before any
 * field is read, since until then every field is null.
 */
package com.garnera.spamguard;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class Localization {
	/**
	 * Each field stays null until loadLocalization meets a line with exactly its name, and a later
	 * line with the same key overwrites an earlier one.
	 */
	public static String IF_YOU_ARE_KICKED_TIMES_YOU_WILL_BE_BANNED;
	public static String WAS_KICKED_FOR_SPAMMING;
	public static String WAS_BANNED_FOR_SPAMMING;
	public static String YOU_HAVE_RECEIVED_WARNINGS;
	public static String YOU_WERE_KICKED_FOR_RECEIVING_WARNINGS;
	public static String YOU_HAVE_BEEN_KICKED_TIME_S;
	public static String DO_NOT_USE_CAPSLOCK;
	public static String DO_NOT_USE_SO_MANY_SYMBOLS;
	public static String DO_NOT_SEND_MORE_THAN_1_COMMAND_PER_MS;
	public static String DO_NOT_SEND_MORE_THAN_1_MESSAGE_PER_MS;
	public static String YOU_HAVE_REPEATED_THAT_MESSAGE_TOO_MANY_TIMES;
	public static String YOUR_MESSAGE_CONTAINED_A_FILTERED_TERM;
	public static String PLEASE_WAIT_MS_BETWEEN_EACH_MESSAGE;
	public static String DO_NOT_REPEAT_THIS_MESSAGE_IT_IS_NOW_BLOCKED;
	public static String DO_NOT_SEND_THAT_MESSAGE;
	public static String YOU_WERE_KICKED_FOR_SENDING_A_BLOCKED_MESSAGE;
	public static String PLEASE_WAIT_MS_BETWEEN_EACH_COMMAND;
	
	public static void loadLocalization() throws IOException {
		
		// The path is built by joining the data folder's path with "/messages.txt".
		File localizationFile = new File(SpamGuard.getInstance().getDataFolder() + "/messages.txt");
		
		if (!localizationFile.exists()) {
			// Only runs when no file exists, so edits made to an existing messages.txt are kept
			// across loads.
			extractLocalizationFile(); //Message file doesn't exist, create it.
		}
		
		// The Scanner constructor throws FileNotFoundException, an IOException, if the file still
		// cannot be opened, and that goes to the caller before the try block starts.
		Scanner scan = new Scanner(localizationFile); //Load messages
		
		// The file is closed in the finally block, also when a line fails to parse.
		try {
			while(scan.hasNext()) {
			
				String input = scan.nextLine();
			
				if (input.isEmpty()) continue;
			
				// The key is the text before the first "=", trimmed, so "KEY =" with nothing after it
				// still names its key.
				String stringName = input.split("=")[0].trim();
			
				// The value is the text after the first "=", up to any second "=", with all double
				// quotes removed and then trimmed. For example, DO_NOT_USE_CAPSLOCK = "Stop" gives
				// "Stop", and an empty value gives "".
				String stringValue = input.split("=", -1)[1].replaceAll("\"", "").trim();
			
				// Keys are matched exactly and case-sensitively. A key with no case here leaves
				// every field unchanged, so a misspelled key keeps that message at its earlier
				// value or null.
				switch (stringName) {
				case "IF_YOU_ARE_KICKED_TIMES_YOU_WILL_BE_BANNED":
					IF_YOU_ARE_KICKED_TIMES_YOU_WILL_BE_BANNED = stringValue;
					break;
				case "WAS_KICKED_FOR_SPAMMING":
					WAS_KICKED_FOR_SPAMMING = stringValue;
					break;
				case "WAS_BANNED_FOR_SPAMMING":
					WAS_BANNED_FOR_SPAMMING = stringValue;
					break;
				case "YOU_HAVE_RECEIVED_WARNINGS":
					YOU_HAVE_RECEIVED_WARNINGS = stringValue;
					break;
				case "YOU_WERE_KICKED_FOR_RECEIVING_WARNINGS":
					YOU_WERE_KICKED_FOR_RECEIVING_WARNINGS = stringValue;
					break;
				case "YOU_HAVE_BEEN_KICKED_TIME_S":
					YOU_HAVE_BEEN_KICKED_TIME_S = stringValue;
					break;
				case "DO_NOT_USE_CAPSLOCK":
					DO_NOT_USE_CAPSLOCK = stringValue;
					break;
				case "DO_NOT_USE_SO_MANY_SYMBOLS":
					DO_NOT_USE_SO_MANY_SYMBOLS = stringValue;
					break;
				case "DO_NOT_SEND_MORE_THAN_1_COMMAND_PER_MS":
					DO_NOT_SEND_MORE_THAN_1_COMMAND_PER_MS = stringValue;
					break;
				case "DO_NOT_SEND_MORE_THAN_1_MESSAGE_PER_MS":
					DO_NOT_SEND_MORE_THAN_1_MESSAGE_PER_MS = stringValue;
					break;
				case "YOU_HAVE_REPEATED_THAT_MESSAGE_TOO_MANY_TIMES":
					YOU_HAVE_REPEATED_THAT_MESSAGE_TOO_MANY_TIMES = stringValue;
					break;
				case "YOUR_MESSAGE_CONTAINED_A_FILTERED_TERM":
					YOUR_MESSAGE_CONTAINED_A_FILTERED_TERM = stringValue;
					break;
				case "PLEASE_WAIT_MS_BETWEEN_EACH_MESSAGE":
					PLEASE_WAIT_MS_BETWEEN_EACH_MESSAGE = stringValue;
					break;
				case "DO_NOT_REPEAT_THIS_MESSAGE_IT_IS_NOW_BLOCKED":
					DO_NOT_REPEAT_THIS_MESSAGE_IT_IS_NOW_BLOCKED = stringValue;
					break;
				case "DO_NOT_SEND_THAT_MESSAGE":
					DO_NOT_SEND_THAT_MESSAGE = stringValue;
					break;
				case "YOU_WERE_KICKED_FOR_SENDING_A_BLOCKED_MESSAGE":
					YOU_WERE_KICKED_FOR_SENDING_A_BLOCKED_MESSAGE = stringValue;
					break;
				case "PLEASE_WAIT_MS_BETWEEN_EACH_COMMAND":
					PLEASE_WAIT_MS_BETWEEN_EACH_COMMAND = stringValue;
					break;
				}
			}
		} finally {
			scan.close();
		}
	}

	/**
	 * Copies messages.txt from the plugin jar through Bukkit's saveResource, where false means an
	 * existing file is not replaced.
	 */
	private static void extractLocalizationFile() {
		SpamGuard.getInstance().saveResource("messages.txt", false);
	}

}
