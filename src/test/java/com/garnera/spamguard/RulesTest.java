/*
 * Tests one rule or branch at a time, each on a server built by start(), which writes a partial
 * config.yml before the plugin is enabled so the config names only the keys under test. Tests that
 * need two servers give each one its own subfolder, because the StandInServer constructor copies
 * the plugin jar into the folder and Files.copy fails when that file already exists. Many configs
 * begin with NO_COOLDOWN so that quick, repeated chat lines reach the rule under test instead of
 * the 500 ms message limit. Expected lines pair assertLines, which only checks presence, with
 * assertFalse for text that must not appear.
 */
package com.garnera.spamguard;

import static com.garnera.spamguard.StandInServer.assertLines;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {

	/**
	 * Turns off the message cooldown, so that lines typed back to back are judged only by the rule
	 * being tested.
	 */
	private static final String NO_COOLDOWN = "Message Cooldown:\n  Enabled: false\n";

	private static StandInServer start(File dir, String config) throws Exception {
		StandInServer server = new StandInServer(dir);
		// The config must exist before start(), because the plugin reads it while being enabled.
		server.write("config.yml", config);
		server.start();
		return server;
	}

	@Test
	void messageCooldownWithoutWarningsAndInStealthMode(@TempDir File dir) throws Exception {
		StandInServer plain = start(new File(dir, "plain"), "Message Cooldown:\n  Give warning for infraction: false\n");
		String out = plain.type("join ada", "chat ada hi", "chat ada hi");
		// With warnings off, the cooldown sends a plain notice without the [SpamGuard] prefix, and
		// no warning count follows.
		assertLines(out, "[to ada] Please wait 500 ms between each message!", "[blocked] <ada> hi");
		assertFalse(out.contains("warnings."), out);
		StandInServer stealth = start(new File(dir, "stealth"), "General:\n  Run in stealth mode: true\n");
		out = stealth.type("join ben", "chat ben hi", "chat ben hi");
		// In stealth mode the line is still blocked, but the player is told nothing.
		assertLines(out, "[blocked] <ben> hi");
		assertFalse(out.contains("[to ben]"), out);
	}

	@Test
	void capsAndSymbols(@TempDir File dir) throws Exception {
		String caps = NO_COOLDOWN + "Block CapsLock:\n  Enabled: true\n";
		StandInServer server = start(new File(dir, "counted"), caps);
		// HEYYO passes, ABCDef is blocked for capitals, and ab!!!! is blocked for symbols because
		// special characters count as capitals by default.
		String out = server.type("join cal", "chat cal HEYYO", "chat cal ABCDef", "chat cal ab!!!!");
		assertLines(out, "<cal> HEYYO", "[blocked] <cal> ABCDef", "[to cal] [SpamGuard]: Do not use capslock!",
				"[blocked] <cal> ab!!!!", "[to cal] [SpamGuard]: Do not use so many symbols!");
		server = start(new File(dir, "not counted"), caps + "  Count special characters as uppercase: false\n");
		// With special characters not counted, the same ab!!!! line passes.
		assertLines(server.type("join cy", "chat cy ab!!!!"), "<cy> ab!!!!");
	}

	@Test
	void repeatsAreCountedWithoutCaseAndResetByAnotherMessage(@TempDir File dir) throws Exception {
		StandInServer server = start(dir, NO_COOLDOWN);
		// Hi, hi and HI count as the same message, so the third copy is blocked. The two lines of
		// "other" that follow are both let through.
		String out = server.type("join deb", "chat deb Hi", "chat deb hi", "chat deb HI", "chat deb other", "chat deb other");
		assertLines(out, "<deb> hi", "[blocked] <deb> HI", "[to deb] [SpamGuard]: You have repeated that message too many times!");
		assertFalse(out.contains("[blocked] <deb> other"), out);
	}

	@Test
	void blacklistedTermsInsideWordsAndExemptPlayers(@TempDir File dir) throws Exception {
		StandInServer server = start(dir, "Block CapsLock:\n  Enabled: true\nWord Blacklist:\n  Enabled: true\n  Blocked Words: [spam]\n");
		// The blocked term is found inside a longer word.
		assertLines(server.type("join eli", "chat eli antispammer"), "[blocked] <eli> antispammer",
				"[to eli] [SpamGuard]: Your message contained a filtered term.");
		// spamguard.exempt lets vip pass capitals, the blacklist, repeats and even the default
		// cooldown, with no message sent to vip.
		String out = server.type("perm vip spamguard.exempt", "join vip", "chat vip SPAM SPAM", "chat vip SPAM SPAM", "chat vip SPAM SPAM");
		assertFalse(out.contains("[blocked]") || out.contains("[to vip]"), out);
	}

	@Test
	void externalCommandsAndAddressBans(@TempDir File dir) throws Exception {
		StandInServer server = start(dir, NO_COOLDOWN + """
				Kicking:
				  Warnings to kick: 1
				  External command: kickcmd <player>
				Banning:
				  Kicks to ban: 2
				  Enable IP Banning: true
				  External command: bancmd <player>
				Word Blacklist:
				  Enabled: true
				  Blocked Words: [spam]
				General:
				  Run Command On Warn: warncmd <player>
				""");
		// A join line can carry an address. The first "spam" runs the warn command and, because
		// one warning is enough for a kick, also the kick command, each dispatched by the console
		// with <player> replaced by the name.
		assertLines(server.type("join carl 127.0.0.9", "chat carl spam"), "[command] CONSOLE: /warncmd carl (no plugin handles it)",
				"[command] CONSOLE: /kickcmd carl (no plugin handles it)", "[kick] carl: SpamGuard: You were kicked for recieving 1 warnings!");
		// The second kick reaches Kicks to ban 2, so the ban command runs and carl's address is
		// banned, which also refuses dora, who joins from the same address.
		assertLines(server.type("join carl 127.0.0.9", "chat carl spam", "join dora 127.0.0.9"),
				"[command] CONSOLE: /bancmd carl (no plugin handles it)", "[INFO] [SpamGuard] Banned IP: 127.0.0.9",
				"[refused] dora: address 127.0.0.9 banned");
	}

	@Test
	void onlyTheExternalCommandKeepsThePlayerOnline(@TempDir File dir) throws Exception {
		StandInServer server = start(dir, NO_COOLDOWN + """
				Kicking:
				  Warnings to kick: 1
				  Run only external command: true
				Banning:
				  Kicks to ban: 2
				  Run only external command: true
				Word Blacklist:
				  Enabled: true
				  Blocked Words: [spam]
				""");
		// Each "spam" still counts: the first gives a kick and the second a ban, but with only the
		// external commands set to run, and none configured, gus stays online and can chat.
		String out = server.type("join gus", "chat gus spam", "chat gus spam", "chat gus hello");
		assertLines(out, "<gus> hello");
		assertFalse(out.contains("[kick]"), out);
		// The ban is counted even though the player was never removed.
		assertLines(server.stop(), "[INFO] [SpamGuard] 1 bans saved.");
	}

	@Test
	void anExpiredKickIsTakenOff(@TempDir File dir) throws Exception {
		// An expiry of 0 minutes makes the kick expire as soon as it is checked. The removal comes
		// from a timer, so await polls for it.
		StandInServer server = start(dir, "Kicking:\n  Warnings to kick: 1\n  Kicks expire after _ minutes: 0\n");
		server.type("join hal", "chat hal hi", "chat hal hi");
		server.await("[INFO] [SpamGuard] 1 kick warning has been removed from hal because it has expired.");
		assertLines(server.type("sg getdata hal"), "[console] Kicks: 0");
	}

	@Test
	void circleSpamStrategiesAndAChainBrokenByAnotherMessage(@TempDir File dir) throws Exception {
		// Each pair holds a Repeat Consequence value and the line expected for f, the player who
		// sends the blocked copy.
		String[][] strategies = { { "warn", "[to f] [SpamGuard]: Do not send that message!" },
				{ "kick", "[kick] f: SpamGuard: You were kicked for sending a blocked message!" },
				{ "ban", "[kick] f: SpamGuard: You have been banned for spamming!" } };
		for (String[] strategy : strategies) {
			StandInServer server = start(new File(dir, strategy[0]),
					"Multi-Account Spam Protection:\n  Block message after _ repeats: 3\n  Repeat Consequence: " + strategy[0] + "\n");
			// With the threshold at 3, x from a, b and d, with c's y in between, brings no
			// broadcast yet.
			String out = server.type("join a", "join b", "join c", "join d", "join e", "join f",
					"chat a x", "chat b x", "chat c y", "chat d x");
			assertFalse(out.contains("[everyone]"), out);
			assertLines(server.type("chat e x"), "<e> x", "[everyone] Do not repeat this message, it is now blocked:");
			assertLines(server.type("chat f x"), "[blocked] <f> x", strategy[1]);
		}
	}

	@Test
	void commandCooldownWithoutWarnings(@TempDir File dir) throws Exception {
		// With warnings off, the command cooldown sends the plain notice rather than a prefixed
		// warning.
		StandInServer server = start(dir, "Command Cooldown:\n  Give warning for infraction: false\n");
		assertLines(server.type("join ian", "cmd ian /help", "cmd ian /help"), "[blocked] ian: /help",
				"[to ian] Please wait 500 ms between each command!");
	}

	@Test
	void spamguardCommandRefusalsHintsStealthAndReload(@TempDir File dir) throws Exception {
		StandInServer server = start(dir, "Command Cooldown:\n  Enabled: false\nMulti-Account Spam Protection:\n  Enabled: false\n");
		server.type("join jo", "join kim");
		// jo lacks spamguard.getdata at first, so the request is refused.
		assertLines(server.type("cmd jo /sg getdata jo"), "[to jo] You do not have permission to do that.");
		server.type("perm jo spamguard.getdata");
		assertLines(server.type("cmd jo /sg getdata"), "[to jo] Use this instead: /sg getData <username>");
		assertLines(server.type("cmd jo /sg getdata nobody"), "[to jo] That player does not exist!");
		// kim holds no permission, yet /sg with no arguments answers with the about header outside
		// stealth mode.
		assertLines(server.type("cmd kim /sg"), "[to kim] ---SpamGuard version 2.0---");
		// This edits the config.yml saved at start. If either quoted line is not found, replace
		// leaves the text unchanged and the later assertions fail.
		server.write("config.yml", server.read("config.yml").replace("Run in stealth mode: false", "Run in stealth mode: true")
				.replace("Multi-Account Spam Protection:\n  Enabled: false", "Multi-Account Spam Protection:\n  Enabled: true"));
		// After the reload, stealth mode answers kim's /sg as an unknown command, while jo, who
		// holds the permission, is still served.
		assertLines(server.type("sg reload", "cmd kim /sg"), "[to kim] Unknown command. Type \"help\" for help.");
		assertLines(server.type("cmd jo /sg getdata jo"), "[to jo] ---Data for jo---");
		// The reload also turns on multi-account protection, so four players sending x bring the
		// broadcast.
		assertLines(server.type("join lu", "join mo", "chat jo x", "chat kim x", "chat lu x", "chat mo x"),
				"[everyone] Do not repeat this message, it is now blocked:");
	}

	@Test
	void aTamperedBanCountAndABadRepeatConsequence(@TempDir File dir) throws Exception {
		StandInServer tampered = new StandInServer(new File(dir, "tampered"));
		tampered.write("bannedplayers.dat", "7");
		// This lock does not match the count 7, so the start is expected to warn, reset the count
		// and load 0 bans.
		tampered.write("lock", "c4ca4238a0b923820dcc509a6f75849b");
		assertLines(tampered.start(), "[WARNING] [SpamGuard] Invalid ban number! Resetting...", "[INFO] [SpamGuard] 0 bans loaded.");
		StandInServer bad = new StandInServer(new File(dir, "bad"));
		bad.write("config.yml", "Multi-Account Spam Protection:\n  Repeat Consequence: explode\n");
		assertLines(bad.start(), "[SEVERE] SpamGuard: FAILED TO LOAD CONFIGURATION FROM FILE!");
		// The console's sg goes unhandled: in PluginCommand.execute, that happens when the plugin
		// is disabled or has set no executor.
		assertLines(bad.type("join lou", "chat lou hi", "chat lou hi", "sg"), "<lou> hi", "[command] CONSOLE: /sg (no plugin handles it)");
	}

	@Test
	void anUpToDatePluginAndAnUnreachableUpdateSite(@TempDir File dir) throws Exception {
		StandInServer current = new StandInServer(new File(dir, "current"));
		assertLines(current.start(), "[INFO] [SpamGuard] SpamGuard is up to date!");
		// The site's 2.0 matches the plugin, so a holder of spamguard.updatenews gets no update
		// notice on joining.
		assertFalse(current.type("perm max spamguard.updatenews", "join max").contains("update"));
		StandInServer offline = new StandInServer(new File(dir, "offline"));
		// Stopping the web before start leaves the update check unable to reach the site.
		offline.stopWeb();
		assertLines(offline.start(), "[SEVERE] [SpamGuard] Error occured while reading from update URL!",
				"[console] [SpamGuard] An update is available!", "[console] Download: null");
	}
}
