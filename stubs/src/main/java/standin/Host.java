// Stand-in for a Bukkit server, not the real one: it loads each plugin jar in plugins/ by its plugin.yml,
// enables it, then takes typed lines (see the README) and prints what players and the console receive.
// Tasks handed to its scheduler run after each line, as on a server's next tick.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Host implements Server, PluginManager, BukkitScheduler {
	private record Registration(EventHandler annotation, Method method, Listener listener, Plugin plugin) {
	}

	private final File folder;
	private final PrintStream out;
	private final Logger logger = Logger.getLogger("Minecraft");
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final List<Registration> handlers = new ArrayList<>();
	private final Map<String, OnlinePlayer> online = new LinkedHashMap<>();
	private final Map<String, Set<String>> permissions = new HashMap<>();
	private final Set<String> bannedNames = new HashSet<>();
	private final Set<String> bannedAddresses = new HashSet<>();
	private final List<Runnable> tasks = new ArrayList<>();
	private int lastTaskId;
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			print("[console] " + message);
		}

		public boolean hasPermission(String permission) {
			return true;
		}

		public String getName() {
			return "CONSOLE";
		}
	};

	/** The server's folder holds plugins/; output is what the server's console shows. */
	public Host(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		Bukkit.setServer(this);
		logger.setUseParentHandlers(false);
		Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] " + record.getMessage());
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(out);
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	public static void main(String[] args) throws Exception {
		Host host = new Host(new File(args.length > 0 ? args[0] : "."), System.out);
		host.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && host.type(line)) {
		}
		host.stop();
		// Plugins may leave non-daemon timers running, so the server ends the process, as a real one does.
		System.exit(0);
	}

	/** Loads every plugin jar in plugins/ by its plugin.yml, then enables each. */
	public void start() throws Exception {
		File[] jars = Objects.requireNonNullElse(new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar")), new File[0]);
		// Jars load and enable in file-name order, whereas Bukkit orders plugins by the depend and
		// softdepend lists in plugin.yml.
		Arrays.sort(jars);
		for (File jar : jars) {
			URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Host.class.getClassLoader());
			Map<?, ?> yaml;
			try (InputStream in = loader.findResource("plugin.yml").openStream()) {
				yaml = new Yaml().load(in);
			}
			PluginDescriptionFile description = new PluginDescriptionFile(yaml);
			JavaPlugin plugin = (JavaPlugin) Class.forName((String) yaml.get("main"), true, loader).getDeclaredConstructor().newInstance();
			Map<String, PluginCommand> own = new HashMap<>();
			if (yaml.get("commands") instanceof Map<?, ?> declared) {
				for (Map.Entry<?, ?> entry : declared.entrySet()) {
					PluginCommand command = new PluginCommand(plugin);
					own.put(entry.getKey().toString(), command);
					commands.put(entry.getKey().toString(), command);
					if (entry.getValue() instanceof Map<?, ?> details && details.get("aliases") instanceof List<?> aliases) {
						aliases.forEach(alias -> commands.put(alias.toString(), command));
					}
				}
			}
			plugin.init(this, description, new File(folder, "plugins/" + description.getName()), own);
			plugins.add(plugin);
		}
		for (JavaPlugin plugin : plugins) {
			logger.info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
			plugin.setEnabled(true);
		}
	}

	/** Takes one typed line; returns false on stop. */
	public boolean type(String line) throws InterruptedException {
		String[] words = line.trim().split(" +", 3);
		String rest = words.length > 2 ? words[2] : "";
		switch (words[0]) {
		case "stop":
			return false;
		case "wait":
			Thread.sleep(Long.parseLong(words[1]));
			break;
		case "perm":
			permissions.computeIfAbsent(words[1], name -> new HashSet<>()).add(rest);
			break;
		case "join":
			join(words[1], rest.isEmpty() ? "127.0.0.1" : rest);
			break;
		case "chat":
		case "cmd":
			OnlinePlayer player = online.get(words[1]);
			if (player == null) {
				print("[error] " + words[1] + " is not online");
			} else if (words[0].equals("chat")) {
				// Fired on the calling thread, whereas Bukkit fires player chat events off the
				// main thread.
				AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest);
				fire(event);
				print((event.isCancelled() ? "[blocked] <" : "<") + player.name + "> " + rest);
			} else {
				PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, rest);
				fire(event);
				if (event.isCancelled()) {
					print("[blocked] " + player.name + ": " + rest);
				} else {
					// Bukkit runs event.getMessage(), which listeners may rewrite; here the typed
					// text runs.
					dispatchCommand(player, rest.substring(1));
				}
			}
			break;
		default:
			if (!line.isBlank()) {
				dispatchCommand(console, line.trim());
			}
		}
		// The next tick: the tasks handed to the scheduler while the line was handled run now.
		while (!tasks.isEmpty()) {
			try {
				tasks.remove(0).run();
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, "A scheduled task failed", e);
			}
		}
		return true;
	}

	/** Disables the plugins, last enabled first. */
	public void stop() {
		for (int i = plugins.size() - 1; i >= 0; i--) {
			disablePlugin(plugins.get(i));
		}
	}

	private void join(String name, String address) {
		if (bannedNames.contains(name)) {
			print("[refused] " + name + ": banned");
		} else if (bannedAddresses.contains(address)) {
			print("[refused] " + name + ": address " + address + " banned");
		} else {
			// The port is fixed at 25565; on Bukkit it is the client's own.
			OnlinePlayer player = new OnlinePlayer(name, new InetSocketAddress(address, 25565));
			online.put(name, player);
			print("[join] " + name);
			// Only a join event is fired; Bukkit fires login events before it, where plugins may
			// refuse the player.
			fire(new PlayerJoinEvent(player));
		}
	}

	private void fire(Object event) {
		List<Registration> ordered = new ArrayList<>(handlers);
		// Every handler runs, even with ignoreCancelled set and the event cancelled; Bukkit skips
		// such handlers.
		ordered.sort(Comparator.comparing(handler -> handler.annotation().priority()));
		for (Registration handler : ordered) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (InvocationTargetException | IllegalAccessException e) {
					logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
				}
			}
		}
	}

	private void print(String text) {
		out.println(text.replaceAll("\u00A7.", ""));
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null && method.getParameterCount() == 1) {
				handlers.add(new Registration(annotation, method, listener, plugin));
			}
		}
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			logger.info("[" + plugin.getName() + "] Disabling " + plugin.getName());
			((JavaPlugin) plugin).setEnabled(false);
			// Queued tasks of the plugin stay in the queue, whereas Bukkit cancels a disabled
			// plugin's tasks.
			handlers.removeIf(handler -> handler.plugin() == plugin);
		}
	}

	@Override
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
		tasks.add(task);
		return ++lastTaskId;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return new ArrayList<>(online.values());
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	/** Runs a command line (without its slash) as the sender; a line no plugin handles is printed. */
	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split(" +");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			return true;
		}
		print("[command] " + sender.getName() + ": /" + commandLine + " (no plugin handles it)");
		return false;
	}

	@Override
	public CommandSender getConsoleSender() {
		return console;
	}

	@Override
	public Player getPlayer(String name) {
		// Only the exact name is found; Bukkit also matches ignoring case and by name prefix.
		return online.get(name);
	}

	@Override
	public void broadcastMessage(String message) {
		print("[everyone] " + message);
	}

	@Override
	public void banIP(String address) {
		bannedAddresses.add(address);
	}

	@Override
	public String getVersion() {
		return "stand-in";
	}

	private class OnlinePlayer implements Player {
		private final String name;
		private final InetSocketAddress address;

		OnlinePlayer(String name, InetSocketAddress address) {
			this.name = name;
			this.address = address;
		}

		public void sendMessage(String message) {
			print("[to " + name + "] " + message);
		}

		public boolean hasPermission(String permission) {
			// Only perm lines grant a permission; Bukkit also counts operator status and
			// plugin.yml defaults.
			return permissions.getOrDefault(name, Set.of()).contains(permission);
		}

		public String getName() {
			return name;
		}

		public void kickPlayer(String message) {
			// No quit or kick event is fired, unlike Bukkit.
			online.remove(name);
			print("[kick] " + name + ": " + message);
		}

		public void setBanned(boolean banned) {
			if (banned) {
				bannedNames.add(name);
			} else {
				bannedNames.remove(name);
			}
		}

		public InetSocketAddress getAddress() {
			return address;
		}
	}
}
