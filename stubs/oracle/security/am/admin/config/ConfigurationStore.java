package oracle.security.am.admin.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host's configuration store. The configuration is one tree of nested maps kept
 * in one JSON file that every server of the domain shares; it is first filled from the settings
 * shipped with the main code (oam-config.json on the class path). Nodes are addressed by path,
 * the leading "/" optional. applyUpdates replaces one node, saves the file atomically and then
 * tells the listeners, outside this store's lock.
 */
public class ConfigurationStore {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SHIPPED_SETTINGS = "/oam-config.json";

    private final File file;
    private final List<ConfigurationChangeListener> listeners =
        new CopyOnWriteArrayList<ConfigurationChangeListener>();

    ConfigurationStore(File file) {
        this.file = file;
    }

    /**
     * Returns a fresh copy of the node at the path, or null when there is none.
     */
    public synchronized Map<String, Object> getConfiguration(String xpath) {
        Object node = read();
        for (String part : split(xpath)) {
            node = node instanceof Map ? ((Map) node).get(part) : null;
        }
        return node instanceof Map ? (Map<String, Object>) node : null;
    }

    public void applyUpdates(String xpath, Map<String, Object> map) {
        Map<String, Object> root;
        synchronized (this) {
            root = read();
            Map<String, Object> parent = root;
            String[] parts = split(xpath);
            for (int i = 0; i < parts.length - 1; i++) {
                parent = (Map<String, Object>) parent.computeIfAbsent(parts[i], k -> new LinkedHashMap<String, Object>());
            }
            parent.put(parts[parts.length - 1], map);
            write(root);
            root = read();
        }
        ConfigurationChangeEvent event = new ConfigurationChangeEvent(root);
        for (ConfigurationChangeListener listener : listeners) {
            listener.configurationChanged(event);
        }
    }

    public void addChangeListener(ConfigurationChangeListener listener) {
        listeners.add(listener);
    }

    private static String[] split(String xpath) {
        return xpath.replaceFirst("^/", "").split("/");
    }

    private Map<String, Object> read() {
        try {
            if (!file.exists()) {
                try (InputStream in = ConfigurationStore.class.getResourceAsStream(SHIPPED_SETTINGS)) {
                    write(MAPPER.readValue(in, LinkedHashMap.class));
                }
            }
            return MAPPER.readValue(file, LinkedHashMap.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(Map<String, Object> root) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            File temp = File.createTempFile(file.getName(), ".tmp", parent);
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temp, root);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
