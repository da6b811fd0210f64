package com.garnera.spamguard;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Host;
import standin.Web;

/**
 * The built plugin jar in the stand-in host, with the stand-in web behind the proxy setting, in a
 * folder of its own. Each start loads the plugin's classes afresh, so no static state is shared.
 */
final class StandInServer {
	private final File folder;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
	private final Web web;
	private Host host;
	private int read;

	StandInServer(File folder) throws IOException {
		this.folder = folder;
		Files.createDirectories(folder.toPath().resolve("plugins/SpamGuard"));
		// The plugin.jar system property must name the built jar; each server gets its own copy.
		Files.copy(Path.of(System.getProperty("plugin.jar")), folder.toPath().resolve("plugins/SpamGuard.jar"));
		site("SGVersion.html", "2.0");
		site("download.html", "http://updates.example/SpamGuard/SpamGuard.jar");
		web = new Web(new File(folder, "site"), 0, out);
		// The proxy properties are JVM-wide, so the last server made receives all web requests;
		// start a server before making the next one.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
	}

	void site(String page, String text) throws IOException {
		Files.createDirectories(folder.toPath().resolve("site/SpamGuard"));
		Files.writeString(folder.toPath().resolve("site/SpamGuard/" + page), text + "\n");
	}

	/** Writes a file of the plugin's data folder, such as a partial config.yml. */
	void write(String name, String text) throws IOException {
		Files.writeString(folder.toPath().resolve("plugins/SpamGuard/" + name), text);
	}

	String read(String name) throws IOException {
		return Files.readString(folder.toPath().resolve("plugins/SpamGuard/" + name));
	}

	void stopWeb() {
		web.stop();
	}

	String start() throws Exception {
		host = new Host(folder, out);
		host.start();
		return output();
	}

	String type(String... lines) throws Exception {
		for (String line : lines) {
			host.type(line);
		}
		return output();
	}

	String stop() {
		host.stop();
		return output();
	}

	/** Waits up to ten seconds for text that a timer or the web prints. */
	void await(String text) throws InterruptedException {
		// 100 tries of 100 ms make the ten seconds.
		for (int i = 0; i < 100 && !output.toString(StandardCharsets.UTF_8).contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(output.toString(StandardCharsets.UTF_8).contains(text), () -> "no '" + text + "' in:\n" + output);
	}

	/** What was printed since the last call. */
	String output() {
		String all = output.toString(StandardCharsets.UTF_8);
		// read is the length already returned; the buffer only grows, so the rest is new.
		String recent = all.substring(read);
		read = all.length();
		return recent;
	}

	/** Asserts each expected line stands whole in the output. */
	static void assertLines(String output, String... expected) {
		for (String line : expected) {
			// Framing with newlines matches whole lines only: '<deb> hi' does not match '[blocked]
			// <deb> hi', and the last line must end in a newline.
			if (!("\n" + output).contains("\n" + line + "\n")) {
				fail("no line '" + line + "' in:\n" + output);
			}
		}
	}
}
