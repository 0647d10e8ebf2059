// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** An empty configuration, with a warning, when the file can't be read. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            if (revive(new Yaml().load(in)) instanceof Map<?, ?> map) {
                config.data.putAll((Map<String, Object>) map);
            }
        } catch (Exception e) {
            Logger.getLogger("YamlConfiguration").warning("Cannot load " + file + ": " + e);
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(plain(data)));
    }

    /** Maps that name a class under "==" become that class's objects again. */
    private static Object revive(Object value) throws ReflectiveOperationException {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), revive(entry.getValue()));
            }
            Object type = copy.remove("==");
            // Only a full class name with a static deserialize(Map) is accepted; Bukkit also
            // resolves registered aliases and falls back to valueOf(Map) or a Map constructor.
            return type == null ? copy : Class.forName(type.toString()).getMethod("deserialize", Map.class).invoke(null, copy);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object item : list) {
                copy.add(revive(item));
            }
            return copy;
        }
        return value;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", serializable.getClass().getName());
            map.putAll(serializable.serialize());
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(key, plain(item)));
            return copy;
        }
        if (value instanceof Collection<?> collection) {
            return collection.stream().map(YamlConfiguration::plain).toList();
        }
        return value;
    }
}
