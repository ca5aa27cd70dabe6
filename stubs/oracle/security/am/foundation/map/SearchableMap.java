package oracle.security.am.foundation.map;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import oracle.security.am.foundation.map.events.MapEvent;
import oracle.security.am.foundation.map.events.MapEventListener;

/**
 * Stand-in for the host's cluster-wide map: a Hazelcast IMap named by the setting "MapName",
 * shared by the admin and managed server processes. The members join over 127.0.0.1 only, in the
 * cluster named by the system property oam.cluster.name.
 */
public class SearchableMap {

    private static HazelcastInstance hazelcast;

    private final IMap<String, Object> map;
    private final Map<List<Object>, UUID> registrations = new ConcurrentHashMap<List<Object>, UUID>();

    public SearchableMap(Map<String, Object> settings) {
        this.map = hazelcast().getMap((String) settings.get("MapName"));
    }

    private static synchronized HazelcastInstance hazelcast() {
        if (hazelcast == null) {
            Config config = new Config();
            config.setClusterName(System.getProperty("oam.cluster.name", "oam"));
            config.setProperty("hazelcast.phone.home.enabled", "false");
            config.setProperty("hazelcast.socket.bind.any", "false");
            config.setProperty("hazelcast.logging.type", "jdk");
            NetworkConfig network = config.getNetworkConfig();
            network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
            JoinConfig join = network.getJoin();
            join.getMulticastConfig().setEnabled(false);
            join.getAutoDetectionConfig().setEnabled(false);
            join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
            hazelcast = Hazelcast.newHazelcastInstance(config);
        }
        return hazelcast;
    }

    public boolean lock(String key, long waitMs) {
        try {
            return map.tryLock(key, waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock(String key) {
        map.unlock(key);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.set(key, value);
    }

    /**
     * The listener hears of every put to the key, each event carrying the value that was put.
     */
    public void addMapListener(MapEventListener listener, String key) {
        registrations.put(List.of(listener, key), map.addEntryListener(new Adapter(listener), key, true));
    }

    public void removeMapListener(MapEventListener listener, String key) {
        UUID id = registrations.remove(List.of(listener, key));
        if (id != null) {
            map.removeEntryListener(id);
        }
    }

    private static class Adapter implements EntryAddedListener<String, Object>,
        EntryUpdatedListener<String, Object>, EntryRemovedListener<String, Object> {

        private final MapEventListener listener;

        Adapter(MapEventListener listener) {
            this.listener = listener;
        }

        public void entryAdded(EntryEvent<String, Object> event) {
            listener.objectCreated(new MapEvent(event.getKey(), event.getValue()));
        }

        public void entryUpdated(EntryEvent<String, Object> event) {
            listener.objectUpdated(new MapEvent(event.getKey(), event.getValue()));
        }

        public void entryRemoved(EntryEvent<String, Object> event) {
            listener.objectDeleted(new MapEvent(event.getKey(), event.getOldValue()));
        }
    }
}
