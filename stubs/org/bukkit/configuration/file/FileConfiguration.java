// Stand-in for the Spigot server's org.bukkit.configuration.file.FileConfiguration: only the members
// this project calls. A real server supplies the class; rendavia.jar leaves it out.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * YAML sections as nested maps, read on dotted paths such as "reversebind.bindchooseprefer". A path
 * this configuration lacks is read from its defaults.
 */
public class FileConfiguration {
	private final Map<String, Object> root;
	private final FileConfiguration defaults;

	public FileConfiguration(Map<String, Object> root, FileConfiguration defaults) {
		this.root = root != null ? root : new LinkedHashMap<String, Object>();
		this.defaults = defaults;
	}

	private Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public String getString(String path) {
		Object value = get(path);
		return value != null ? value.toString() : null;
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = section.get(keys[i]);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				section.put(keys[i], child);
			}
			section = (Map<String, Object>) child;
		}
		section.put(keys[keys.length - 1], value);
	}
}
