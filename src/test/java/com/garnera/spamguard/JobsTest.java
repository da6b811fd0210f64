package com.garnera.spamguard;

import static com.garnera.spamguard.StandInServer.assertLines;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plugin, run as a server owner and players run it. */
class JobsTest {

	@Test
	void chatSpamIsCancelledWithAWarning(@TempDir File dir) throws Exception {
		StandInServer server = new StandInServer(dir);
		server.start();
		String out = server.type("join alice", "chat alice hello", "chat alice hello");
		assertLines(out, "<alice> hello", "[blocked] <alice> hello",
				"[to alice] [SpamGuard]: Do not send more than 1 message per 500ms",
				"[to alice] [SpamGuard]: You have received 1 warnings.");
	}
}
