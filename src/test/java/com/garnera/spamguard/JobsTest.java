/*
 * Each test builds a StandInServer in its own temporary folder, may write config.yml,
 * bannedplayers.dat, lock or an update-site page before start(), then types console lines and
 * checks the printed text. Going by the expected output, lines typed as join, chat, cmd and perm
 * act for players, while sg and spamguard reach the plugin's command from the console. start(),
 * type() and stop() each return only the text printed since the previous call, so each assertLines
 * checks a single step. assertLines checks that lines are present but not their order, and
 * assertFalse checks for text that must be absent. Output from timers or the web, such as usage
 * statistics, is checked with await, which polls.
 */
package com.garnera.spamguard;

import static com.garnera.spamguard.StandInServer.assertLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plugin, run as a server owner and players run it. */
class JobsTest {

	@Test
	void startWritesItsFilesAndRegistersTheCommand(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		String out = server.start();
		// No config is written, so start() creates the default files checked below. The update
		// site holds 2.0, set by the StandInServer constructor, which matches the plugin's
		// version, so it reports up to date.
		assertLines(out, "[console] SpamGuard version 2.0 is now enabled.", "[INFO] [SpamGuard] SpamGuard is up to date!");
		assertTrue(server.read("config.yml").startsWith("# ---SpamGuard Version 2.0 Configuration---"));
		assertTrue(server.read("config.yml").contains("  Repeat Consequence: kick\n"));
		assertTrue(server.read("messages.txt").contains("DO_NOT_USE_CAPSLOCK = \"Do not use capslock!\""));
		assertTrue(server.read("serverinfo.txt").contains("[ENABLED] SpamGuard version 2.0 by Maple42"));
		assertLines(server.type("sg"), "[console] resetPlayer, getData, reload, about");
		// Statistics come from a timer thread, so await polls instead of reading start()'s output.
		// Both values are 0 because no ban count was written and stealth mode is off by default.
		server.await("Default.Players=0, Servers using Stealth mode.Servers=0");
	}

	@Test
	void chatSpamIsCancelledWithAWarning(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		server.start();
		// The two chat lines are typed back to back, well inside the 500 ms limit, so the second
		// is cancelled and counted as one warning.
		String out = server.type("join alice", "chat alice hello", "chat alice hello");
		assertLines(out, "<alice> hello", "[blocked] <alice> hello",
				"[to alice] [SpamGuard]: Do not send more than 1 message per 500ms",
				"[to alice] [SpamGuard]: You have received 1 warnings.");
	}

	@Test
	void warningsLeadToAKickAndKicksToABan(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		// With the cooldown off, each "spam" line costs exactly one warning from the blacklist.
		// Two warnings give bob his first kick. After he rejoins, two more give a second kick,
		// which reaches Kicks to ban 2 and bans him, so his third join is refused.
		server.write("config.yml", """
				Message Cooldown:
				  Enabled: false
				Kicking:
				  Warnings to kick: 2
				Banning:
				  Kicks to ban: 2
				Word Blacklist:
				  Enabled: true
				  Blocked Words: [spam]
				""");
		server.start();
		// The permission is granted before mod joins, so mod receives the staff notices about bob.
		String out = server.type("perm mod spamguard.receivemessages", "join mod", "join bob", "chat bob spam", "chat bob spam");
		assertLines(out, "[to bob] [SpamGuard]: Your message contained a filtered term.",
				"[kick] bob: SpamGuard: You were kicked for recieving 2 warnings!",
				"[to mod] [SpamGuard]: bob was kicked for spamming!");
		out = server.type("join bob", "chat bob spam", "chat bob spam", "join bob");
		assertLines(out, "[to mod] [SpamGuard]: bob was banned for spamming!",
				"[kick] bob: SpamGuard: You have been banned for spamming!", "[refused] bob: banned");
	}

	@Test
	void aMessageRepeatedAcrossPlayersIsBlocked(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		server.start();
		server.type("join p1", "join p2", "join p3", "join p4", "join p5");
		// Three players send the same text without a broadcast.
		String out = server.type("chat p1 buy gold", "chat p2 buy gold", "chat p3 buy gold");
		assertFalse(out.contains("[everyone]"), out);
		// The fourth copy still reaches chat but triggers the broadcast. The fifth copy is blocked
		// and its sender kicked, matching the default Repeat Consequence of kick checked in the
		// first test.
		assertLines(server.type("chat p4 buy gold"), "<p4> buy gold", "[everyone] Do not repeat this message, it is now blocked:");
		assertLines(server.type("chat p5 buy gold"), "[kick] p5: SpamGuard: You were kicked for sending a blocked message!",
				"[blocked] <p5> buy gold");
	}

	@Test
	void commandsTooCloseTogetherAreCancelled(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		server.start();
		// The second /help falls inside the command cooldown and is cancelled before any command
		// handling.
		String out = server.type("join cat", "cmd cat /help", "cmd cat /help");
		assertLines(out, "[command] cat: /help (no plugin handles it)", "[blocked] cat: /help",
				"[to cat] [SpamGuard]: Do not send more than 1 command per 500ms");
	}

	@Test
	void joiningShowsTheKickCountAndUpdateNews(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		// The site is written before start, so the update check reads 9.9. That differs from 2.0,
		// so a holder of spamguard.updatenews is told about the update on joining.
		server.site("SGVersion.html", "9.9");
		server.write("config.yml", "Kicking:\n  Warnings to kick: 1\n");
		server.start();
		// With Warnings to kick 1, the second "hi" inside the cooldown gives a warning and then a
		// kick, so dan's next join reports one kick out of the three that lead to a ban.
		server.type("perm dan spamguard.updatenews", "join dan", "chat dan hi", "chat dan hi");
		assertLines(server.type("join dan"), "[to dan] You have been kicked 1 time(s).",
				"[to dan] If you are kicked 3 times, you will be banned!", "[to dan] [SpamGuard] An update is available!",
				"[to dan] [SpamGuard] Download: http://updates.example/SpamGuard/SpamGuard.jar");
	}

	@Test
	void theSpamguardCommandAnswersEachSubcommand(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		server.start();
		// The second "hi" gives eve the single warning that getdata shows below.
		server.type("join eve", "chat eve hi", "chat eve hi");
		assertLines(server.type("sg getdata eve"), "[console] ---Data for eve---", "[console] Warnings: 1", "[console] Kicks: 0");
		// The reset is sent under the label spamguard, so both labels reach the same command.
		// Warnings go back to 0 afterwards.
		assertLines(server.type("spamguard resetplayer eve", "sg getdata eve"), "[console] eve's data has been reset!", "[console] Warnings: 0");
		assertLines(server.type("sg about"), "[console] ---SpamGuard version 2.0---", "[console] Created By: Maple42",
				"[console] http://devpage.example/spamguard");
		assertLines(server.type("sg printInfo"), "[console] Server info printed! Find it in '/plugins/SpamGuard/serverinfo.txt'");
		assertTrue(server.read("serverinfo.txt").contains("User Initiated: true"));
		assertLines(server.type("sg pardon eve"), "[console] SpamGuard no longer uses that command. Use '/pardon <username>' instead.");
		assertLines(server.type("sg reload"), "[console] SpamGuard's configuration has been reloaded.");
		assertLines(server.type("sg list"), "[console] SpamGuard: Accepted commands include:");
	}

	@Test
	void stopSavesTheBanCountForTheNextStart(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		// With both thresholds at 1, fin's second "hi" turns one warning into a kick and the kick
		// into a ban, so stop() saves a ban count of 1.
		server.write("config.yml", "Kicking:\n  Warnings to kick: 1\nBanning:\n  Kicks to ban: 1\n");
		server.start();
		server.type("join fin", "chat fin hi", "chat fin hi");
		assertLines(server.stop(), "[INFO] [SpamGuard] 1 bans saved.");
		assertEquals("1", server.read("bannedplayers.dat"));
		assertEquals("c4ca4238a0b923820dcc509a6f75849b", server.read("lock")); // MD5 of "1"
		assertTrue(server.read("serverinfo.txt").contains("[-DISABLED-] SpamGuard version 2.0"));
		// A restart in the same folder reads back the count that stop() saved, together with its
		// matching lock.
		assertLines(server.start(), "[INFO] [SpamGuard] 1 bans loaded.");
	}

	@Test
	void anotherVersionOnTheUpdateSiteIsAnnounced(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		server.site("SGVersion.html", "9.9");
		assertLines(server.start(), "[console] [SpamGuard] An update is available!",
				"[console] Download: http://updates.example/SpamGuard/SpamGuard.jar");
	}

	@Test
	void usageStatisticsReportTheBansAndStealthMode(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		// A ban count of 2 with a matching lock is loaded and reported as Default.Players=2. The
		// stealth setting is reported as Servers=1.
		server.write("bannedplayers.dat", "2");
		server.write("lock", "c81e728d9d4c2f636f067f89cc14862c"); // MD5 of "2"
		server.write("config.yml", "General:\n  Run in stealth mode: true\n");
		server.start();
		server.await("[stats] stats.example received: plugin=SpamGuard, version=2.0, Default.Players=2, Servers using Stealth mode.Servers=1");
	}

	@Test
	void anEditedTextInMessagesReachesThePlayer(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		server.start();
		// The first start and stop create the default messages.txt so that it can be edited.
		server.stop();
		server.write("messages.txt", server.read("messages.txt").replace("Do not send more than 1 message per _ms", "Slow down, _ ms apart"));
		server.start();
		// The "_" in the edited text is replaced by the 500 ms limit, which shows that the edited
		// file is read on the next start.
		assertLines(server.type("join gil", "chat gil hi", "chat gil hi"), "[to gil] [SpamGuard]: Slow down, 500 ms apart");
	}
}
