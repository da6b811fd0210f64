// Stand-in for the web that SpamGuard reaches, not the real sites: the update site, whose pages are
// files under a folder, and the statistics server, whose reports it prints. Requests reach it through
// the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so any host name lands here.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

public class Web {
	private final HttpServer server;

	/** Serves GET from files under site; prints each POST as a report. Port 0 takes a free port. */
	public Web(File site, int port, PrintStream out) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = new byte[0];
			int status = 200;
			if (exchange.getRequestMethod().equals("POST")) {
				String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				out.println("[stats] " + exchange.getRequestURI().getHost() + " received: " + Arrays.stream(report.split("&"))
						.map(field -> URLDecoder.decode(field, StandardCharsets.UTF_8)).collect(Collectors.joining(", ")));
			} else {
				File page = new File(site, exchange.getRequestURI().getPath());
				if (page.isFile()) {
					body = Files.readAllBytes(page.toPath());
				} else {
					status = 404;
				}
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream response = exchange.getResponseBody()) {
				response.write(body);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Arguments: the site folder and the port. */
	public static void main(String[] args) throws IOException {
		Web web = new Web(new File(args[0]), Integer.parseInt(args[1]), System.out);
		System.out.println("[web] serving " + args[0] + " on 127.0.0.1:" + web.getPort());
	}
}
