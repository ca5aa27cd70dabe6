/*
 * Builds one admin-server domain per test JVM and provides the helpers the tests share. start
 * loads the shipped configuration from the class path, shortens the extensibility waits, gives
 * oam_server1 a free port and adds oam_server2 one port above it, writes CONFIG under BASE, sets
 * the system properties that point servers at that file and name the cluster, and starts this JVM
 * as AdminServer. plugin writes bundle jars whose activator is compiled once from source. upload
 * and awaitStatus sleep just over a second after each step, because command dates are kept to the
 * second and the latest-command rule compares them.
 */
package oracle.security.am.extensibility.lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.security.am.extensibility.lifecycle.api.PluginConfigManager;
import oracle.security.am.host.ManagedServer;

/**
 * The test JVM is the admin server of a domain of its own under target/: a shared configuration
 * file made from the shipped settings with short timeouts, managed servers oam_server1 (on a free
 * port) and oam_server2 (never started), and a Hazelcast cluster of its own.
 */
public class TestDomain {

    /**
     * The process id in the name gives each run its own directory. The path is absolute, so the
     * child process gets a full path.
     */
    public static final File BASE = new File("target/test-domain-" + ProcessHandle.current().pid()).getAbsoluteFile();
    public static final File CONFIG = new File(BASE, "oam-config.json");
    /**
     * Set by start. The child reads it indirectly through the oam_server1 port in CONFIG.
     */
    public static int managedPort;
    private static File activatorClasses;
    /**
     * Guarded by the synchronized start and set only after a successful start, so a failed start
     * is tried again on the next call.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> root;
        try (InputStream in = TestDomain.class.getResourceAsStream("/oam-config.json")) {
            // Read as a LinkedHashMap so that key order is kept when the file is written back.
            root = mapper.readValue(in, LinkedHashMap.class);
        }
        Map<String, Object> server = path(root, "DeployedComponent", "Server", "NGAMServer");
        Map<String, Object> extensibility = path(server, "Profile", "Extensibility");
        // Small timeout and lock values so that waits inside the lifecycle code end quickly in
        // tests.
        extensibility.put("timeout_interval", 500);
        extensibility.put("timeout_poll_number", 10);
        extensibility.put("lock_poll_number", 3);
        extensibility.put("lock_wait_time", 200);
        // Port 0 asks the OS for a free port, and the socket is closed at once. The port is only
        // free at that moment, not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            managedPort = socket.getLocalPort();
        }
        Map<String, Object> instances = path(server, "Instance");
        path(instances, "oam_server1").put("port", String.valueOf(managedPort));
        // oam_server2 is listed as a server but never started, and its port is not checked for
        // being free.
        instances.put("oam_server2", Map.of("OAMServer", true, "host", "localhost", "port", String.valueOf(managedPort + 1)));
        BASE.mkdirs();
        // Written before the properties are set and the admin server starts, so everything reads
        // this file.
        mapper.writeValue(CONFIG, root);
        System.setProperty("oam.config.file", CONFIG.getPath());
        // A cluster name per process keeps separate runs from joining each other's cluster.
        System.setProperty("oam.cluster.name", "epl-test-" + ProcessHandle.current().pid());
        ManagedServer.start("AdminServer", new File(BASE, "AdminServer").getPath());
        started = true;
    }

    /**
     * Walks nested maps by key and returns the live inner map, so start edits root in place. A
     * missing last key returns null; a missing middle key throws NullPointerException on the next
     * lookup.
     */
    static Map<String, Object> path(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            map = (Map<String, Object>) map.get(key);
        }
        return map;
    }

    public static Map<String, Object> context() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("initiator", "tester");
        // Each call takes the current time, so commands issued a second apart get different dates.
        context.put("initiateDate", new Date());
        return context;
    }

    /**
     * Uploads dir/name.jar and waits a second, so the next command's date differs.
     */
    public static void upload(String name, File dir) throws Exception {
        PluginConfigManager.uploadPlugin(name, dir.getPath(), context());
        // 1100 ms is just over the one-second resolution of command dates.
        Thread.sleep(1100);
    }

    public static String status(String plugin) {
        return (String) PluginConfigManager.getPluginInfo(plugin).get("status");
    }

    /**
     * Waits up to 20 s for the plugin's status; commands a second apart keep their dates apart.
     */
    public static void awaitStatus(String plugin, String status) throws Exception {
        await(() -> status.equals(status(plugin)));
        Thread.sleep(1100);
    }

    public static void await(BooleanSupplier condition) throws Exception {
        await(condition, 20000);
    }

    /**
     * Checks the condition, then every 100 ms, and throws AssertionError once the deadline has
     * passed. A condition that is already true returns without sleeping.
     */
    public static void await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    public static String descriptor(String params) {
        return "<Plugin type=\"Authentication\"><author>Jane</author><email>jane@example.com</email>"
            + "<creationDate>09:00:00 2026-12-01</creationDate><description>Test plugin</description>"
            + "<configuration>" + params + "</configuration></Plugin>";
    }

    /**
     * The sensitive element is written only when the flag is true.
     */
    public static String param(String name, String type, int length, boolean sensitive, String value) {
        return "<AttributeValuePair><Attribute type=\"" + type + "\" length=\"" + length + "\">" + name
            + "</Attribute><mandatory>true</mandatory><instanceOverride>false</instanceOverride>"
            + "<globalUIOverride>true</globalUIOverride>" + (sensitive ? "<sensitive>true</sensitive>" : "")
            + "<value>" + value + "</value></AttributeValuePair>";
    }

    public static File plugin(String name, String version) throws Exception {
        // Jar name and symbolic name are the same. The plugin has two string parameters, the
        // second one sensitive.
        return plugin(name, name, version, "testplugin.Activator",
                      descriptor(param("greeting", "string", 20, false, "hello") + param("secret", "string", 40, true, "s3cret")));
    }

    /**
     * Writes dir/jarName.jar: a bundle whose activator, testplugin.Activator, creates the file
     * SYMBOLICNAME.started in its server's domain on start and deletes it on stop.
     */
    public static File plugin(String jarName, String symbolicName, String version, String activator,
                              String descriptor) throws Exception {
        // A new temporary directory for each jar, so repeated uploads of the same name never
        // overwrite each other. upload is given this directory.
        File dir = Files.createTempDirectory(BASE.toPath(), "upload").toFile();
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Headers that mark the jar as an OSGi bundle. Importing org.osgi.framework lets the
        // activator's BundleActivator type resolve.
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", symbolicName);
        attributes.putValue("Bundle-Version", version);
        attributes.putValue("Bundle-Activator", activator);
        attributes.putValue("Import-Package", "org.osgi.framework");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(dir, jarName + ".jar").toPath()), manifest)) {
            // With a null descriptor, the jar holds no jarName.xml entry.
            if (descriptor != null) {
                jar.putNextEntry(new JarEntry(jarName + ".xml"));
                jar.write(descriptor.getBytes(StandardCharsets.UTF_8));
            }
            jar.putNextEntry(new JarEntry("testplugin/Activator.class"));
            // Always packs testplugin/Activator, even when the manifest names a different
            // activator class.
            jar.write(Files.readAllBytes(new File(activatorClasses(), "testplugin/Activator.class").toPath()));
        }
        return dir;
    }

    /**
     * Compiles the activator on the first call only and caches the output directory. synchronized
     * keeps two threads from compiling at the same time.
     */
    private static synchronized File activatorClasses() throws Exception {
        if (activatorClasses == null) {
            activatorClasses = new File(BASE, "activator");
            File source = new File(activatorClasses, "testplugin/Activator.java");
            source.getParentFile().mkdirs();
            Files.writeString(source.toPath(), "package testplugin;\n"
                + "import java.io.File;\n"
                + "import org.osgi.framework.*;\n"
                + "public class Activator implements BundleActivator {\n"
                + "  File marker(BundleContext c) { return new File(System.getProperty(\"domain.home\"), c.getBundle().getSymbolicName() + \".started\"); }\n"
                + "  public void start(BundleContext c) throws Exception { marker(c).createNewFile(); }\n"
                + "  public void stop(BundleContext c) { marker(c).delete(); }\n"
                + "}\n");
            ByteArrayOutputStream errors = new ByteArrayOutputStream();
            // Compiles with the test class path, which must provide the OSGi framework API. A
            // nonzero result means compilation failed.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-cp", System.getProperty("java.class.path"),
                                                         "-d", activatorClasses.getPath(), source.getPath()) != 0) {
                // The compiler's diagnostics become the exception message.
                throw new IllegalStateException(errors.toString());
            }
        }
        return activatorClasses;
    }
}
