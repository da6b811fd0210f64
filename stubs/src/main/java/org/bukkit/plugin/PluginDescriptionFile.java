// Stand-in for Bukkit's PluginDescriptionFile: the name, version, author and website of plugin.yml.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

public class PluginDescriptionFile {
	private final Map<?, ?> yaml;

	public PluginDescriptionFile(Map<?, ?> yaml) {
		this.yaml = yaml;
	}

	public String getName() {
		return String.valueOf(yaml.get("name"));
	}

	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}

	public List<String> getAuthors() {
		// Bukkit also reads the authors list; this stub reads only author.
		return yaml.containsKey("author") ? List.of(String.valueOf(yaml.get("author"))) : List.of();
	}

	public String getWebsite() {
		return (String) yaml.get("website");
	}
}
