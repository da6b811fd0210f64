// Stand-in for Bukkit's YAML configuration: dotted paths into nested sections, with defaults behind them.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final Options options = new Options();

	public class Options {
		private String header;
		private boolean copyDefaults;

		public Options header(String header) {
			this.header = header;
			return this;
		}

		public Options copyDefaults(boolean copyDefaults) {
			this.copyDefaults = copyDefaults;
			return this;
		}
	}

	public Options options() {
		return options;
	}

	public void addDefault(String path, Object value) {
		set(defaults, path, value);
	}

	/**
	 * A value that is set but is not a Boolean gives false here, while Bukkit falls back to the
	 * default for that path.
	 */
	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	/**
	 * A set value that is not a number gives 0 here, whereas Bukkit returns the default's number.
	 */
	public int getInt(String path) {
		return get(path) instanceof Number n ? n.intValue() : 0;
	}

	public long getLong(String path) {
		return get(path) instanceof Number n ? n.longValue() : 0;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public List<?> getList(String path) {
		return get(path) instanceof List<?> list ? list : null;
	}

	public void load(File file) throws IOException {
		// A missing file is skipped silently here, whereas Bukkit's load throws
		// FileNotFoundException.
		if (file.exists()) {
			try (Reader in = new FileReader(file)) {
				if (new Yaml().load(in) instanceof Map<?, ?> loaded) {
					merge(values, loaded);
				}
			}
		}
	}

	/** Writes the header as comments, then the values; with copyDefaults the defaults fill what the values lack. */
	public void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		Map<String, Object> data = new LinkedHashMap<>();
		if (options.copyDefaults) {
			merge(data, defaults);
		}
		merge(data, values);
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file)) {
			if (options.header != null) {
				out.write("# " + options.header.replace("\n", "\n# ") + "\n\n");
			}
			new Yaml(dumper).dump(data, out);
		}
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Map<?, ?> section, String path) {
		Object value = section;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map<?, ?> map)) {
				return null;
			}
			value = map.get(key);
		}
		return value;
	}

	/** A child under a plain value replaces that value with a section. */
	@SuppressWarnings("unchecked")
	private static void set(Map<String, Object> section, String path, Object value) {
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(section.get(keys[i]) instanceof Map)) {
				section.put(keys[i], new LinkedHashMap<String, Object>());
			}
			section = (Map<String, Object>) section.get(keys[i]);
		}
		section.put(keys[keys.length - 1], value);
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> into, Map<?, ?> from) {
		for (Map.Entry<?, ?> entry : from.entrySet()) {
			String key = String.valueOf(entry.getKey());
			if (entry.getValue() instanceof Map<?, ?> child) {
				if (!(into.get(key) instanceof Map)) {
					into.put(key, new LinkedHashMap<String, Object>());
				}
				merge((Map<String, Object>) into.get(key), child);
			} else {
				into.put(key, entry.getValue());
			}
		}
	}
}
