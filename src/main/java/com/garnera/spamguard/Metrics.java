package com.garnera.spamguard;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.plugin.Plugin;

/**
 * Usage statistics. From start(), it reports the plugin's name and version and the value of each
 * graph's plotters, read at that moment, to the statistics server: once right away, then every ten
 * minutes on a daemon timer. A failed report is logged and never reaches the plugin.
 */
public class Metrics {
	
	private static final String REPORT_URL = "http://stats.example/SpamGuard/report";
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600,000.
	 */
	private static final long REPORT_INTERVAL = 10 * 60 * 1000;
	
	private final Plugin plugin;
	private final URL reportURL;
	/**
	 * Must be declared before defaultGraph. That initializer calls createGraph, which adds to this
	 * list, and field initializers run in order.
	 */
	private final List<Graph> graphs = new ArrayList<Graph>();
	//Plotters added through addCustomData
	private final Graph defaultGraph = createGraph("Default");
	
	public Metrics(Plugin plugin) throws IOException {
		this.plugin = plugin;
		reportURL = new URL(REPORT_URL);
	}
	
	public void addCustomData(Plotter plotter) {
		defaultGraph.addPlotter(plotter);
	}
	
	public Graph createGraph(String name) {
		Graph graph = new Graph(name);
		graphs.add(graph);
		return graph;
	}
	
	public void start() {
		// A daemon timer does not keep the JVM alive. Delay 0 sends the first report at once. At a
		// fixed rate, a late run is followed by quicker runs to catch up.
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// This runs on the timer's thread, so every Plotter.getValue is called off the
				// server thread.
				report();
			}
		}, 0, REPORT_INTERVAL);
	}
	
	//Sends one report as a form: plugin, version, and "graph.plotter" = value for every plotter
	private void report() {
		StringBuilder data = new StringBuilder("plugin=" + encode(plugin.getDescription().getName()) + "&version=" + encode(plugin.getDescription().getVersion()));
		for (Graph graph : graphs) {
			for (Plotter plotter : graph.plotters) {
				// Names are URL-encoded, while the int value needs no encoding. Graph "Default"
				// with plotter "Players" gives Default.Players=<value>.
				data.append("&" + encode(graph.name + "." + plotter.name) + "=" + plotter.getValue());
			}
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) reportURL.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 becomes an exception, so it is logged below like a
			// connection failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("the statistics server answered " + connection.getResponseCode());
			}
		} catch (Exception e) {
			SpamGuard.logger.warning("[SpamGuard] Could not send usage statistics: " + e);
		}
	}
	
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
	
	public static class Graph {
		private final String name;
		private final List<Plotter> plotters = new ArrayList<Plotter>();
		
		private Graph(String name) {
			this.name = name;
		}
		
		public void addPlotter(Plotter plotter) {
			plotters.add(plotter);
		}
	}
	
	public static abstract class Plotter {
		private final String name;
		
		public Plotter(String name) {
			this.name = name;
		}
		
		public abstract int getValue();
	}
}
