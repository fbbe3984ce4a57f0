// Stand-in for the Spigot server's org.bukkit.plugin.java.JavaPlugin: only the members this project calls.
// A real server supplies the class; rendavia.jar leaves it out.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
	private FileConfiguration config;

	public void onEnable() {
	}

	public void onDisable() {
	}

	/**
	 * Loaded once: the config.yml in the plugin's jar, overlaid by a config.yml in the working
	 * directory when there is one, as a server lays the plugin folder's file over the jar's.
	 */
	public synchronized FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration(read(getClass().getResourceAsStream("/config.yml")), null);
			File file = new File("config.yml");
			if (file.isFile()) {
				try {
					config = new FileConfiguration(read(new FileInputStream(file)), config);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return config;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> read(InputStream in) {
		if (in == null) {
			return null;
		}
		try (InputStream yaml = in) {
			return (Map<String, Object>) new Yaml().load(yaml);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
