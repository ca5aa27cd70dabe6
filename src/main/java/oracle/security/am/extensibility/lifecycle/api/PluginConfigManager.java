package oracle.security.am.extensibility.lifecycle.api;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.common.audit.AuditHandler;
import oracle.security.am.common.audit.events.EventPluginCreation;
import oracle.security.am.common.audit.events.EventPluginDeletion;
import oracle.security.am.common.audit.events.EventPluginModification;
import oracle.security.am.common.dap.exceptions.CryptoException;
import oracle.security.am.common.diagnostic.DiagnosticException;
import oracle.security.am.common.diagnostic.DiagnosticUtil;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.Commands;
import oracle.security.am.extensibility.lifecycle.Plugin;
import oracle.security.am.extensibility.lifecycle.States;
import oracle.security.am.extensibility.lifecycle.dependency.LifecycleDependencyFactory;
import oracle.security.am.extensibility.lifecycle.resource.LoggingResourceBundle;
import oracle.security.am.extensibility.lifecycle.utils.AdminUtil;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;
import oracle.security.am.extensibility.lifecycle.utils.XMLHandler;
import oracle.security.am.plugin.diagnostic.PluginDiagnosticConfigMediator;
import oracle.security.am.plugin.diagnostic.PluginEventType;
import oracle.security.am.plugin.diagnostic.PluginPhaseEvent;
import oracle.security.am.plugin.diagnostic.PluginPhaseEventCollector;
import oracle.security.jps.service.audit.AuditContext;
import oracle.security.jps.service.audit.AuditEvent;

import org.xml.sax.SAXException;

/**
 * This is the Java API for the Plugin Lifecycle system. All members are
 * static. Manages the plugin configuration kept in the configuration store
 * and exposes the APIs required to configure the Plugins.
 * 
 * The Plugins are organized as a Hash Map with unique keys for every Plugin.
 * 
 */
public class PluginConfigManager {
	private static final String CLASS_NAME = PluginConfigManager.class
			.getName();

	/**
	 * This is the main data member containing the Plugin configuration and is
	 * implemented as a Linked Hash Map with Plugin Name as key and Plugin
	 * itself as the Value.
	 */
	private static Map<String, Object> pluginsTable = new LinkedHashMap<String, Object>();

	// x-path information for storing in configuration store.
	private static final String plugins_basexpath = "/DeployedComponent/Server/NGAMServer/Profile/Extensibility/Plugins";

	/**
	 * Guards pluginsTable for every read and write in this class. It is fair, so waiting threads
	 * get the lock roughly in arrival order. A thread holding only the read lock can never take
	 * the write lock, so nothing that locks for reading may run after the read lock is taken and
	 * before the write lock is taken on the same thread. Read locks re-enter freely:
	 * getNextStatus, getPluginInfo and listPluginNames nest them.
	 */
	private static final ReentrantReadWriteLock pluginsReadWriteLock = new ReentrantReadWriteLock(
			true);

	private static final Lock pluginsReadLock = pluginsReadWriteLock
			.readLock();

	private static final Lock pluginsWriteLock = pluginsReadWriteLock
			.writeLock();

	// Logging related information
	private static final Logger LOGGER = OAMLogger
			.getLogger(Component.EPL);

	// Audit related information
	private static AuditContext auditContext = new AuditContext();

	private static AuditHandler auditHandler = AuditHandler.getInstance();

	/**
	 * Upload start times keyed by plugin name, as returned by digUtil.startEvent in uploadPlugin.
	 * updatePluginStatus reads the time back so that later phase events for a plugin are measured
	 * from its upload.
	 */
	public static Map<String, Long> hm = Collections.synchronizedMap(new HashMap<String, Long>());
	private static DiagnosticUtil digUtil= null;

	static {
		// The table is loaded before diagnostics are set up. A DiagnosticException is only logged
		// at FINE, so class loading still succeeds and digUtil stays null: the jobs then run
		// without phase events.
		loadPlugins();
		try {
			digUtil = DiagnosticUtil.getInstance(new PluginDiagnosticConfigMediator());
		} catch (DiagnosticException e) {
			LOGGER.log(Level.FINE, "Error while intilizing PluginDiagnostics",e);
		}
	}

	/**
	 * Loads the already existing Plugin configuration from the configuration
	 * store, or initializes an empty configuration if none is found.
	 * 
	 */
	public static void loadPlugins() {
		final String METHOD_NAME = "loadPlugins";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, "loadPlugins");
		}
		ConfigurationStore configStore = ConfigurationStoreFactory
				.getSingletonInstance();
		Map<String, Object> configuration = configStore
				.getConfiguration(plugins_basexpath);
		
		// The store is read without the lock. Only the reference swap happens under the write
		// lock, so readers see either the whole old table or the whole new one.
		pluginsWriteLock.lock();
		// A missing or empty configuration both give an empty table, so later lookups report
		// unknown plugins instead of failing on null.
		if (configuration == null || configuration.isEmpty()) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Configuration found null. Setting empty Map.");
				
			}
			pluginsTable = new LinkedHashMap<String, Object>();
		} else {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Configuration found. Setting the Map.");
			}
			pluginsTable = CommonUtilities.deepClone(configuration);
		}
		pluginsWriteLock.unlock();
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "loadPlugins");
		}
	}

	/**
	 * Updates the lifecycle status of the Plugin. If the given status is not
	 * one of the possible next states of the Plugin, an Exception is thrown.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * @param status
	 *            The new status of the plugin.
	 * @param pluginContext
	 *            A Key Value Map containing plugin status related data used to
	 *            properly track status of plugin system.
	 * @throws IllegalArgumentException
	 */
	public static void updatePluginStatus(String pluginName, String status,
			Map<String, Object> pluginContext) throws IllegalArgumentException {

		final String METHOD_NAME = "updatePluginStatus";
		if (LOGGER.isLoggable(Level.FINER)) {
			Object[] params = new Object[] { pluginName, status, pluginContext };
			LOGGER.entering(CLASS_NAME, "updatePluginStatus", params);
		}
		// The status is first matched case-insensitively against the nine lifecycle states.
		// Anything else, including null, is rejected with OAM-21901 before the other arguments are
		// checked.
		boolean validStatus = false;
		if (status != null
				&& ((status.equalsIgnoreCase(States.UPLOADED.getName()))
						|| (status.equalsIgnoreCase(States.DISTRIBUTED
								.getName()))
						|| (status.equalsIgnoreCase(States.DISTRIBUTE_FAILED
								.getName()))
						|| (status.equalsIgnoreCase(States.ACTIVATED.getName()))
						|| (status.equalsIgnoreCase(States.ACTIVATE_FAILED
								.getName()))
						|| (status.equalsIgnoreCase(States.DEACTIVATED
								.getName()))
						|| (status.equalsIgnoreCase(States.DEACTIVATE_FAILED
								.getName()))
						|| (status.equalsIgnoreCase(States.REMOVED.getName())) || (status
							.equalsIgnoreCase(States.REMOVE_FAILED.getName())))) {
			validStatus = true;
		}
		if (!validStatus) {
			IllegalArgumentException e = new IllegalArgumentException(
					"OAM-21901:");
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "updatePluginStatus", e);
			}
			throw e;
		}
		isNullOrEmpty(pluginName, "OAM-21904:");
		isNullOrEmpty(pluginContext, "OAM-21917:");
		Date date = (Date) pluginContext.get("initiateDate");
		isNullOrEmpty(date, "OAM-21902:");
		
		// This call takes the read lock itself, so it must stay ahead of the write lock below. The
		// contains check is case-sensitive, so the status must match a state name exactly here
		// even though the check above ignored case. System plugins have no next states, so every
		// status update on them fails with OAM-21923.
		List<String> nextStates = getNextStatus(pluginName);
		if(!nextStates.contains(status)){
			IllegalArgumentException e = new IllegalArgumentException(
					"OAM-21923:");
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "updatePluginStatus", e);
			}
			throw e;
		}

		pluginsWriteLock.lock();
		try {
			Map<String, Object> oldPluginSettings = (Map<String, Object>) pluginsTable
					.get(pluginName);

			isNullOrEmpty(oldPluginSettings,
					"OAM-21909: : " + pluginName);

			// This is the same map object held in the table, so the status changes below take
			// effect in place. The put calls only store the same objects back.
			Map<String, Object> newPluginSettings = oldPluginSettings;
			Map<String,Object> statusData = (Map<String,Object>)newPluginSettings.get("statusData");
			Map<String,Object> statusMap = (Map<String,Object>)statusData.get("status");
			statusMap.put("value", status);
			// updateDate comes from the caller's initiateDate, not from the current time.
			statusMap.put("updateDate", CommonUtilities.format(date));
			statusData.put("status", statusMap);
			newPluginSettings.put("statusData", statusData);

			pluginsTable.put(pluginName, newPluginSettings);
			ConfigurationStore configStore = ConfigurationStoreFactory
					.getSingletonInstance();
			// The whole table is written to the store, not just this plugin's entry.
			configStore.applyUpdates(plugins_basexpath, pluginsTable);
			
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Status updated for plugin: "
						+ pluginName);
			}

			// Only success states are audited below. Failure states are persisted but produce no
			// audit or phase event, and DEACTIVATED is audited without a phase event.
			// Deactivation records no start time, and a plugin whose command began before this
			// server started has none either: its phase event is skipped.
			Long startTime = hm.get(pluginName);
			if (status.equalsIgnoreCase(States.DISTRIBUTED.getName())) {
				// Audit code

				AuditEvent event = createAuditEvent(
						PluginEventType.DISTRIBUTE_PLUGIN_SUCCESS, pluginName,pluginContext);

				auditHandler.log(event);

				// Diagnostics code

				if (digUtil != null && startTime != null) {
					digUtil.grabPhaseEvent(new PluginPhaseEvent(
							PluginPhaseEventCollector.DISTRIBUTION),
							"AUTHN:" + pluginName,startTime);
				}
			}
			if (status.equalsIgnoreCase(States.ACTIVATED.getName())) {
				// Audit code
				AuditEvent event = createAuditEvent(
						PluginEventType.ACTIVATE_PLUGIN_SUCCESS, pluginName,pluginContext);

				auditHandler.log(event);

				// Diagnostics code
				if (digUtil != null && startTime != null) {
					digUtil.grabPhaseEvent(new PluginPhaseEvent(
							PluginPhaseEventCollector.ACTIVATION), "AUTHN:"
							+ pluginName,startTime);
				}
			}
			if (status.equalsIgnoreCase(States.DEACTIVATED.getName())) {
				// Audit code
				AuditEvent event = createAuditEvent(
						PluginEventType.DEACTIVATE_PLUGIN_SUCCESS, pluginName,pluginContext);
				auditHandler.log(event);
			}
			if (status.equalsIgnoreCase(States.REMOVED.getName())) {
				// Audit code
				AuditEvent event = createAuditEvent(
						PluginEventType.DELETE_PLUGIN_SUCCESS, pluginName,pluginContext);

				auditHandler.log(event);

				// Diagnostics code
				if (digUtil != null && startTime != null) {
					digUtil.grabPhaseEvent(new PluginPhaseEvent(
							PluginPhaseEventCollector.REMOVED), "AUTHN:"
							+ pluginName,startTime);
				}
			}

		} finally {
			pluginsWriteLock.unlock();
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "updatePluginStatus");
		}
	}

	/**
	 * This method validates a plugin with a perticular version or with no
	 * version. This function also checks for the current status of plugin. For
	 * an invalid plugin, an exception is thrown.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * @param jar
	 *            The jar file of plugin which is checked against the name given
	 *            in the pluginName parameter.
	 * @return True if the plugin is Valid else False
	 * @throws IllegalArgumentException
	 * @throws InvalidNameException
	 * @throws SAXException
	 * @throws UnsupportedOperationException
	 * @throws ParserConfigurationException
	 * @throws FactoryConfigurationError
	 * @throws Exception
	 */
	private static boolean validatePlugin(String pluginName, JarFile jar)
			throws IllegalArgumentException, InvalidNameException,
			SAXException, UnsupportedOperationException,
			ParserConfigurationException, FactoryConfigurationError, Exception {
		final String METHOD_NAME = "validatePlugin";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, "validatePlugin");
		}
		boolean valid = false;
		// Element 0 is the service name declared inside the jar and element 1 its version string.
		String[] serviceNameAndVersion = XMLHandler.getNameAndVersion(jar, pluginName);
		String serviceName = serviceNameAndVersion[0];
		String newVersion = serviceNameAndVersion[1];

		// The name declared in the jar must equal pluginName exactly, case included.
		if (serviceName.equals(pluginName) == false) {
			InvalidNameException e = new InvalidNameException(
					"OAM-21903:");
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "validatePlugin", e);
			}
			throw e;
		}

		pluginsReadLock.lock();
		try {
			Map<String,Object> currentPlugin =(Map<String,Object>) pluginsTable.get(pluginName);
			// Upload rules: an unknown name or a REMOVED plugin is accepted. An UPLOADED plugin is
			// accepted only with a strictly higher integer version. Any other state is refused
			// with OAM-21922.
			if (currentPlugin == null) {
				valid = true;
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Plugin is new. Allowing upload.");
				}
			} else {
				Map<String,Object> statusData = (Map<String,Object>)currentPlugin.get("statusData");
				String status = (String) (((Map<String,Object>)statusData.get("status")).get("value"));
				if (status.equals(States.REMOVED.getName())) {
					valid = true;
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE,
								"Removed plugin Found. Allowing upload.");
					}
				} else if (status.equals(States.UPLOADED.getName())) {
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(
								Level.FINE,
								"A plugin with same name is already uploaded. Checking version...");
					}
					// The stored version is kept as an Integer; only the part of the new version
					// before the first dot is compared with it.
					int currentVersion = ((Integer) currentPlugin
							.get("version")).intValue();
					int version = -1;
					try {
						// Example: with stored version 2, "3" and "3.1" give 3 and are accepted,
						// while "2.9" gives 2 and fails with OAM-21920. "abc" has no dot and fails
						// with OAM-21915. "x.1" has a dot, so the second parseInt throws
						// NumberFormatException to the caller.
						version = Integer.parseInt(newVersion);
					} catch (NumberFormatException e) {
						// check if version is in xx.xx
						// format
						int index = newVersion.indexOf(".");
						if (index == -1) {
							IllegalArgumentException ex = new IllegalArgumentException(
									"OAM-21915:");
							if (LOGGER.isLoggable(Level.FINER)) {
								LOGGER.throwing(CLASS_NAME, "validatePlugin",
										ex);
							}
							throw ex;
						}
						newVersion = newVersion.substring(0, index);
						version = Integer.parseInt(newVersion);
					}
					if (version <= currentVersion) {
						IllegalArgumentException ex = new IllegalArgumentException(
								"OAM-21920:");
						if (LOGGER.isLoggable(Level.FINER)) {
							LOGGER.throwing(CLASS_NAME, "validatePlugin", ex);
						}
						throw ex;
					} else {
						valid = true;
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.log(
											Level.FINE,
											"Newer version of an uploaded plugin Found. Allowing upload.");
						}
					}
				} else {
					UnsupportedOperationException e = new UnsupportedOperationException(
							"OAM-21922:");
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.throwing(CLASS_NAME, "validatePlugin", e);
					}
					throw e;
				}
			}

		} finally {
			pluginsReadLock.unlock();
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "validatePlugin");
		}
		return valid;
	}

	/**
	 * Uploads a Plugin whose jar file is found in the directory given in the
	 * uploadPath parameter. This method extracts the plugin information,
	 * performs validation checks, copies the plugin jar file into the plugin
	 * repository and creates a configuration entry for it.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * @param uploadPath
	 *            The directory containing the Plugin jar file.
	 * @param pluginContext
	 *            A Key Value Map containing plugin status related data used to
	 *            properly track status of plugin system.
	 * @throws IllegalArgumentException
	 * @throws InvalidNameException
	 * @throws IOException
	 * @throws SAXException
	 * @throws UnsupportedOperationException
	 * @throws Exception
	 */
	public static void uploadPlugin(String pluginName, String uploadPath,
			Map<String, Object> pluginContext)
			throws IllegalArgumentException, InvalidNameException, IOException,
			SAXException, UnsupportedOperationException, Exception {
		final String METHOD_NAME = "uploadPlugin";
		if (LOGGER.isLoggable(Level.FINER)) {
			Object[] params = new Object[] { pluginName, uploadPath,
					pluginContext };
			LOGGER.entering(CLASS_NAME, "uploadPlugin", params);
		}

		// The start time is stored before any argument check, so hm gets an entry even for an
		// upload that fails later.
		long startTime = 0;
		if (digUtil != null) {
			startTime = digUtil.startEvent(PluginPhaseEventCollector.UPLOAD);
			hm.put(pluginName, startTime);
		}

		isNullOrEmpty(pluginName, "OAM-21904:");
		isNullOrEmpty(uploadPath, "OAM-21918:");
		// The jar must be named after the plugin inside uploadPath. For example, plugin "Sample"
		// is read from uploadPath/Sample.jar.
		String jarName = pluginName + ".jar";
		// Can throw IOException
		File file = new File(CommonUtilities.makeQualifiedName(uploadPath,
				jarName));
		JarFile jar = null;
		try {
			jar = new JarFile(file);
		} catch (IOException e) {
			IOException e1 = new IOException(
					"OAM-21905:", e);
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "uploadPlugin", e1);
			}
			throw e1;
		}
		isNullOrEmpty(pluginContext, "OAM-21917:");
		String initiator = (String) pluginContext.get("initiator");
		isNullOrEmpty(initiator, "OAM-21906:");
		Date date = (Date) pluginContext.get("initiateDate");
		isNullOrEmpty(date, "OAM-21902:");

		boolean valid = validatePlugin(pluginName, jar);
		if (!valid) {
			Exception e = new Exception(
					"OAM-21908:");
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "uploadPlugin", e);
			}
			throw e;
		}

		// Generate checksum  for uploaded file 
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE,
					"Valid Jar File. Copying to an internal location.");
		}
			
		String checksum = "";		
		try {
			// The checksum is taken from the uploaded file before it is copied. It is added to the
			// caller's pluginContext, which extractPlugin receives afterwards.
			checksum = CommonUtilities.getFileChecksum(file.getPath());			
		}
		catch(Exception e){	
			CryptoException ce = new CryptoException(LoggingResourceBundle.get("OAMSSA-84001"),e);
	        if (LOGGER.isLoggable(Level.SEVERE)) {
	            LOGGER.log(Level.SEVERE, ce.getLocalizedMessage());
	        }
	        if (LOGGER.isLoggable(Level.FINE)) {
	            LOGGER.log(Level.FINE, ce.getLocalizedMessage(),e);
	        }
	        throw ce;
		}
     
		// add checksum to pluginContext map
		pluginContext.put("checksum", checksum);
		
		// A missing repository path setting surfaces as the IllegalArgumentException thrown by
		// getDirPath.
		String repositoryPath;
		// Can throw IllegalArgumentException
		try {
			repositoryPath = CommonUtilities
					.getDirPath("PluginRepositoryPath");
		} catch (IllegalArgumentException e) {
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "uploadPlugin", e);
			}
			throw e;
		}
		// Can throw IOException

		try {
			// A copy failure is reported as IllegalArgumentException carrying the source path. In
			// that case no configuration entry is created, because the entry is written only after
			// the copy.
			CommonUtilities.copyJar(jarName, jarName, uploadPath,
					repositoryPath);
		} catch (IOException e) {
			IllegalArgumentException ex = new IllegalArgumentException(
					"OAM-21907:: "
							+ file.getPath(), e);
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "uploadPlugin", ex);
			}
			throw ex;
		}
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE,
					"File uploaded. Proceeding to create a configuration Entry.");
		}

		// The plugin is built from the jar and from pluginContext, which by now also holds
		// "checksum".
		Plugin pluginInit = XMLHandler.extractPlugin(jar, pluginName, pluginContext);

		pluginsWriteLock.lock();
		try {
			// An existing entry under the same name, such as a REMOVED or older UPLOADED one, is
			// replaced. The full table is then persisted.
			pluginsTable.put(pluginName, pluginInit.toMap());
			ConfigurationStore configStore = ConfigurationStoreFactory.getSingletonInstance();
			configStore.applyUpdates(plugins_basexpath, pluginsTable);
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Entry created for plugin: " + pluginName);
			}
		} finally {
			pluginsWriteLock.unlock();
		}
		// Audit code
		AuditEvent event = createAuditEvent(
				PluginEventType.CREATE_PLUGIN_SUCCESS, pluginName,pluginContext);

		auditHandler.log(event);

		// Diagnostics code
		if (digUtil != null) {
			digUtil.grabPhaseEvent(new PluginPhaseEvent(
					PluginPhaseEventCollector.UPLOAD), "AUTHN:" + pluginName,startTime);
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "uploadPlugin");
		}
	}

	/**
	 * Returns the short information of all the plugins, keyed by plugin name.
	 * 
	 * @return The map containing plugin name and their description in a Key,
	 *         Value Pair.
	 */
	public static Map<String, Object> listPluginNames() {
		final String METHOD_NAME = "listPluginNames";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, "listPluginNames");
		}
		// A LinkedHashMap keeps the result in the same order as pluginsTable.
		Map<String, Object> pluginShortTable = new LinkedHashMap<String, Object>();

		pluginsReadLock.lock();
		try {
			Plugin plugin;
			for (Iterator<String> i = pluginsTable.keySet().iterator(); i
					.hasNext();) {
				String pluginName = i.next();
				Map<String, Object> pluginSettings = (Map<String, Object>) pluginsTable
						.get(pluginName);
				try {
					// If strict parsing of the stored settings fails, the error is logged and the
					// one-argument constructor is used instead.
					plugin = new Plugin(pluginSettings, false);
				} catch (ParseException e) {
					ParseException pe = new ParseException(
							LoggingResourceBundle.get("OAMSSA-84015"),
							e.getErrorOffset());
					if (LOGGER.isLoggable(Level.SEVERE)) {
						LOGGER.log(Level.SEVERE, pe.getLocalizedMessage());
					}
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, pe.getLocalizedMessage(), e);
					}
					plugin = new Plugin(pluginSettings);
				}
				Map<String, Object> pluginMap;
				try {
					pluginMap = plugin.getShortMap();
					pluginShortTable.put(pluginName, pluginMap);
				} catch (ParseException e) {
					ParseException pe = new ParseException(
							LoggingResourceBundle.get("OAMSSA-84015"),
							e.getErrorOffset());
					if (LOGGER.isLoggable(Level.SEVERE)) {
						LOGGER.log(Level.SEVERE, pe.getLocalizedMessage());
					}
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, pe.getLocalizedMessage(), e);
					}
				}
			}
		} finally {
			pluginsReadLock.unlock();
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "listPluginNames");
		}
		return pluginShortTable;
	}

	/**
	 * Validates and saves new values for the configurable parameters of the
	 * Plugin.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * @param newParams
	 *            The new parameter values keyed by parameter name.
	 * @throws IllegalArgumentException
	 */
	public static void savePluginParameters(String pluginName,
			Map<String, Object> newParams) throws IllegalArgumentException {
		final String METHOD_NAME = "savePluginParameters";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, "savePluginParameters");
		}
		// newParams must be non-null, but it may be empty. An empty map still rewrites and
		// persists the plugin.
		isNullOrEmpty(pluginName, "OAM-21904:");
		isNullOrEmpty(newParams, "OAM-21919:");

		pluginsWriteLock.lock();
		try {
			Map<String, Object> oldPluginSettings = (Map<String, Object>) pluginsTable
					.get(pluginName);
			isNullOrEmpty(oldPluginSettings,
					"OAM-21909:");
			Plugin plugin;
			try {
				plugin = new Plugin(oldPluginSettings, false);
			} catch (ParseException e) {
				ParseException pe = new ParseException(
						LoggingResourceBundle.get("OAMSSA-84015"),
						e.getErrorOffset());
				if (LOGGER.isLoggable(Level.SEVERE)) {
					LOGGER.log(Level.SEVERE, pe.getLocalizedMessage());
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, pe.getLocalizedMessage(), e);
				}
				plugin = new Plugin(oldPluginSettings);
			}
			// oldParamNames keeps the order of oldParams, so indexOf on a name gives the position
			// of the matching parameter map.
			ArrayList oldParams = plugin.getParameters();
			ArrayList<String> oldParamNames = new ArrayList<String>();
			String name;
			for (Iterator oldIter = oldParams.iterator(); oldIter
					.hasNext();) {
				Map<String, Object> param = (Map<String, Object>) oldIter.next();
				name = ((String) (param.get("name")));
				oldParamNames.add(name);
			}

			String paramName;

			for (Iterator<String> newIter = newParams.keySet().iterator(); newIter
					.hasNext();) {
				// Validating Parameters
				paramName = newIter.next();
				// Every key must name a declared parameter. The first unknown name stops the call
				// with OAM-21913, and nothing is persisted.
				if (oldParamNames.contains(paramName)) {
					Map<String, Object> param = (Map<String, Object>) oldParams
							.get(oldParamNames.indexOf(paramName));
					String type = (String) param.get("type");
					int length = ((Integer) param.get("length")).intValue();
					// Values must be Strings. A value containing '<' or longer than the declared
					// length is rejected. For example, with length 5, "abcde" passes and "abcdef"
					// fails with OAM-21921.
					String value = (String) newParams.get(paramName);
					// Values containing '<' or longer than the allowed length are rejected
					if ((value.indexOf("<") == -1) && (value.length() <= length)) {
						
						// Checking the type, if mismatch found, throw
						// Exception.
						if (type.equalsIgnoreCase("boolean")) {
							// Boolean values must be exactly "true" or "false", in lower case.
							if (value.equals("true")
									|| value.equals("false")) {
							} else {
								IllegalArgumentException e = new IllegalArgumentException(
										"OAM-21910:: " + paramName);
								if (LOGGER.isLoggable(Level.FINER)) {
									LOGGER.throwing(CLASS_NAME,
											"savePluginParameters", e);
								}
								throw e;
							}
						} else if (type.equalsIgnoreCase("int")
								|| type.equalsIgnoreCase("integer")) {
							try {
								// Integers must fit in int. For example, "2147483647" passes and
								// "2147483648" fails with OAM-21911.
								Integer.parseInt(value);
							} catch (NumberFormatException ex) {
								IllegalArgumentException e = new IllegalArgumentException(
										"OAM-21911:: " + paramName);
								if (LOGGER.isLoggable(Level.FINER)) {
									LOGGER.throwing(CLASS_NAME,
											"savePluginParameters", e);
								}
								throw e;
							}
						} else if (type.equalsIgnoreCase("decimal")) {
							try {
								// BigDecimal syntax is accepted here, so "1e3" and "-0.5" pass.
								// Types other than boolean, int, integer and decimal are not
								// checked.
								new BigDecimal(value);
							} catch (NumberFormatException ex) {
								IllegalArgumentException e = new IllegalArgumentException(
										"OAM-21912:: " + paramName);
								if (LOGGER.isLoggable(Level.FINER)) {
									LOGGER.throwing(CLASS_NAME,
											"savePluginParameters", e);
								}
								throw e;
							}
						}
						
						// For sensitive parameters the new value is encrypted from its UTF-8
						// bytes. Any failure in this block becomes OAM-21926 naming the parameter.
						Boolean bool = ((Boolean)(param.get("sensitive")));
						if ( (bool != null) && (bool.equals(Boolean.TRUE)) )   {
							String oldValue = (String) param.get("value");
							try {
								if (oldValue == null && value.length() == 0){
									
									;
								}
								else {
									//encrypting the value and then compare with old encrypted
									//if the value changed then save the encrypted data
									String newEncryptedValue = LifecycleDependencyFactory.getDependencyManager().encryptSensitiveData(value.getBytes("UTF-8"));
									if(newEncryptedValue.equals(oldValue)){
										;
									}
									else {
										value = newEncryptedValue;
									}
								}
							}
							catch (Exception e){
								IllegalArgumentException ie = new IllegalArgumentException("OAM-21926:" + paramName);
								if (LOGGER.isLoggable(Level.FINER)) {
									LOGGER.throwing(CLASS_NAME, "savePluginParameters", ie);
								}
								throw ie;
							}
						}

						param.put("value", value);
						oldParams.set(oldParams.indexOf(param), param);
						
					} else {
						IllegalArgumentException e = new IllegalArgumentException(
								"OAM-21921: given for: " + paramName);
						if (LOGGER.isLoggable(Level.FINER)) {
							LOGGER.throwing(CLASS_NAME,
									"savePluginParameters", e);
						}
						throw e;

					}

				} else {
					IllegalArgumentException e = new IllegalArgumentException(
							"OAM-21913: " + paramName);
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.throwing(CLASS_NAME, "savePluginParameters", e);
					}
					throw e;
				}
			}

			// The updated list is written back into the Plugin, the Plugin is turned into a map
			// again to replace the table entry, and then the whole table is persisted.
			plugin.setParameters(oldParams);
			pluginsTable.put(pluginName, plugin.toMap());
			
			ConfigurationStore configStore = ConfigurationStoreFactory.getSingletonInstance();
			configStore.applyUpdates(plugins_basexpath, pluginsTable);
			
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Parameters updated for plugin: "
						+ pluginName);
			}
		} finally {
			pluginsWriteLock.unlock();
		}
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "savePluginParameters");
		}
	}

	/**
	 * This method retrieves the information about all the configurable
	 * parameters of the Plugin whose name is passed in the pluginName attribute.
	 * Sensitive values are returned decrypted.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * @param pluginContext
	 *            A Key Value Map containing plugin status related data used to
	 *            properly track status of plugin system.
	 * @return The list of parameters, each as a map of its values
	 * @throws IllegalArgumentException
	 */
	public static ArrayList<LinkedHashMap<String, Object>> listPluginParameters(
			String pluginName, Map<String, Object> pluginContext)
			throws IllegalArgumentException {
		final String METHOD_NAME = "listPluginParameters";
		if (LOGGER.isLoggable(Level.FINER)) {
			Object[] params = new Object[] { pluginName, pluginContext };
			LOGGER.entering(CLASS_NAME, "listPluginParameters", params);
		}
		isNullOrEmpty(pluginName, "OAM-21904:");
		// pluginContext must be non-null, but nothing in it is read here.
		isNullOrEmpty(pluginContext, "OAM-21917:");
		Plugin plugin = null;

		pluginsReadLock.lock();
		ArrayList<LinkedHashMap<String, Object>> params;
		try {
			Map<String, Object> pluginSettings = (Map<String, Object>) pluginsTable
					.get(pluginName);
			isNullOrEmpty(pluginSettings, "OAM-21909:");
			
			try {
				plugin = new Plugin(pluginSettings, false);
			} catch (ParseException e) {
				ParseException pe = new ParseException(
						LoggingResourceBundle.get("OAMSSA-84015"),
						e.getErrorOffset());
				if (LOGGER.isLoggable(Level.SEVERE)) {
					LOGGER.log(Level.SEVERE, pe.getLocalizedMessage());
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, pe.getLocalizedMessage(), e);
				}
				plugin = new Plugin(pluginSettings);
			}

			params = plugin
					.getParameters();
			// This runs while the read lock is still held. Sensitive values in the returned list
			// are replaced by their decrypted form.
			replaceEncryptedParams(params);
		} finally {
			pluginsReadLock.unlock();
		}
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "listPluginParameters");
		}
		return params;
	}
		
	/**
	 * Replaces each sensitive parameter's value with its decrypted form, changing the given maps
	 * in place. Any failure aborts the whole list with OAM-21927, naming the last sensitive
	 * parameter reached.
	 */
	private static void replaceEncryptedParams(
			ArrayList<LinkedHashMap<String, Object>> params) {
		
		String paramName = "";
		final String METHOD_NAME = "replaceEncryptedParams";

		try {
			LinkedHashMap<String, Object> map = null;
					
			for (int c = 0; c < params.size(); c++) {
				map = params.get(c);
				//Checking if the sensitive key is present
				if (map.get("sensitive") != null) {
					// "sensitive" must be stored as a Boolean. Any other type fails the cast and
					// is reported as OAM-21927.
					String sensitive = ((Boolean)(map.get("sensitive"))).toString();
					paramName = (String)map.get("name");
					if (sensitive != null && sensitive.equals("true")) {
						String encryptedValue = (String)map.get("value");
						if (encryptedValue == null || encryptedValue.length() == 0) {
							//value is not present, keep as it is
							;
						}
						else {
							//decrypt the value and then replace
							String decryptedValue = LifecycleDependencyFactory.getDependencyManager().decryptSensitiveData(encryptedValue);
							map.put("value", decryptedValue);
						}
					}
				}
			}

		} catch (Exception e) {
			IllegalArgumentException ie = new IllegalArgumentException("OAM-21927:" + paramName);
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, METHOD_NAME, ie);
			}
			throw ie;
		}
		
	}

	/**
	 * This method is used to retrieve the information about the status of a
	 * plugin on the Managed Server Instances.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * @return The map containing the Managed Server name and its Plugin
	 *         status as key, value pairs
	 * @throws IllegalArgumentException
	 * @throws PluginStateException
	 */

	public static Map<String, String> listManagedServerInstancesStatus(
			String pluginName) throws IllegalArgumentException,
			PluginStateException {
		final String METHOD_NAME = "listManagedServerInstancesStatus";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, "listManagedServerInstancesStatus");
		}
		isNullOrEmpty(pluginName, "OAM-21904:");

		Map<String, String> computedStatusMap;
		pluginsReadLock.lock();
		try {
			// Instance states are judged against the plugin's latest command. This also takes the
			// read lock again, which is allowed because the lock is reentrant.
			String cmdName = getLatestCommand(pluginName);
			Commands cmd = Commands.getCommand(cmdName);
			ArrayList<String> validPrevList = Commands.getPrevList(cmd);
			String succStateStr = cmd.getSuccessState();
			String failStateStr = cmd.getFailureState();
			String progStateStr = cmd.getProgressState();

			Map<String, String> internalStatusMap = AdminUtil
					.getCurrentNodePluginStatus(pluginName);
			// computedStatusMap is the same map as internalStatusMap. Replacing values for
			// existing keys while iterating is not a structural change, so the iteration is not
			// disturbed.
			computedStatusMap = internalStatusMap;
			for (Iterator<String> i = internalStatusMap.keySet().iterator(); i
					.hasNext();) {
				String instanceName = i.next();
				String internalStatus = internalStatusMap
						.get(instanceName);
				// An instance already in the command's success or failure state, or DOWN, keeps
				// its status. These three comparisons ignore case.
				if (internalStatus.equalsIgnoreCase(failStateStr)
						|| internalStatus.equalsIgnoreCase(succStateStr)
						|| internalStatus
								.equalsIgnoreCase(States.DOWN.getName())) {
					continue;
				}
				// An instance still in a state allowed before the command is reported as the
				// command's progress state. Any other state stops the call with
				// PluginStateException. This lookup is case-sensitive.
				if (validPrevList.contains(internalStatus)) {
					computedStatusMap.put(instanceName, progStateStr);
				} else {
					PluginStateException e = new PluginStateException(
							LoggingResourceBundle.get("OAMSSA-84013"));
					if (LOGGER.isLoggable(Level.SEVERE)) {
						LOGGER.log(Level.SEVERE, e.getLocalizedMessage());
					}
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, e.getLocalizedMessage());
					}
					throw e;
				}
			}
		} catch (ParseException e) {
			ParseException pe = new ParseException(
					LoggingResourceBundle.get("OAMSSA-84015"),
					e.getErrorOffset());
			if (LOGGER.isLoggable(Level.SEVERE)) {
				LOGGER.log(Level.SEVERE, pe.getLocalizedMessage());
			}
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, pe.getLocalizedMessage(), e);
			}
			// If the latest command cannot be parsed, the error is logged and null is returned
			// instead of a map.
			return null;
		} finally {
			pluginsReadLock.unlock();
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "listManagedServerInstancesStatus");
		}
		return computedStatusMap;
	}

	
	public static void updatePluginFlag(String pluginName, String flagName,
			Map<String, Object> pluginContext) throws IllegalArgumentException {

		final String METHOD_NAME = "updatePluginFlag";
		if (LOGGER.isLoggable(Level.FINER)) {
			Object[] params = new Object[] { pluginName, flagName, pluginContext };
			LOGGER.entering(CLASS_NAME, "updatePluginFlag", params);
		}
		boolean validFlag = false;
		// The flag name is matched case-insensitively against the five command names, but the
		// stateFlags lookup below uses the given spelling.
		if (flagName != null
				&& ((flagName.equalsIgnoreCase(Commands.UPLOAD.getName()))
						|| (flagName.equalsIgnoreCase(Commands.DISTRIBUTE
								.getName()))
						|| (flagName.equalsIgnoreCase(Commands.ACTIVATE
								.getName()))
						|| (flagName.equalsIgnoreCase(Commands.DEACTIVATE
								.getName())) || (flagName
									.equalsIgnoreCase(Commands.REMOVE.getName())))) {
			validFlag = true;
		}
		if (!validFlag) {
			IllegalArgumentException e = new IllegalArgumentException(
					"OAM-21914:");
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "updatePluginFlag", e);
			}
			throw e;
		}
		isNullOrEmpty(pluginName, "OAM-21904:");
		isNullOrEmpty(pluginContext, "OAM-21917:");
		Date date = (Date) pluginContext.get("initiateDate");
		isNullOrEmpty(date, "OAM-21902:");

		String initiator = (String) pluginContext.get("initiator");
		isNullOrEmpty(initiator, "OAM-21906:");

		pluginsWriteLock.lock();
		try {
			Map<String, Object> oldPluginSettings = (Map<String, Object>) pluginsTable
					.get(pluginName);
			isNullOrEmpty(oldPluginSettings, "OAM-21909:");
			Map<String, Object> newPluginSettings = oldPluginSettings;
			Map<String, Object> statusData = (Map<String, Object>) oldPluginSettings.get("statusData");	 
			if (initiator != null) {
				// The initiator of the latest flagged command replaces the previously stored one.
				statusData.put("initiator", initiator);
			}
			Map<String, Object> stateFlags = (Map<String, Object>) statusData.get("stateFlags");
			Map<String, Object> flag = (Map<String, Object>) stateFlags.get(flagName);
			// Stores when this command was started, taken from the caller's initiateDate.
			flag.put("initiateDate", CommonUtilities.format(date));
			stateFlags.put(flagName, flag);
			statusData.put("stateFlags",stateFlags);
			newPluginSettings.put("statusData", statusData);
			 
			pluginsTable.put(pluginName, newPluginSettings);
			ConfigurationStore configStore = ConfigurationStoreFactory.getSingletonInstance();
			configStore.applyUpdates(plugins_basexpath, pluginsTable);
			
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Flag " + flagName
						+ " updated for plugin: " + pluginName);
			}
		} finally {
			pluginsWriteLock.unlock();
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "updatePluginFlag");
		}

	}

	/***
	 * Returns the names of the commands that can be run next on the plugin,
	 * given its current status. System plugins have no next commands.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * 
	 * @return list of command names
	 */
	public static List<String> getNextCommands(String pluginName)
			throws IllegalArgumentException {

		final String METHOD_NAME = "getNextCommands";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, "getNextCommands");
		}

		isNullOrEmpty(pluginName, "OAM-21904:");

		List<String> cmdList = new ArrayList<String>();
		pluginsReadLock.lock();
		try {
			Map<String, Object> map = getPluginInfo(pluginName);

			// System plugins get no commands, Custom plugins get the commands allowed from their
			// current state, and any other source also gets an empty list.
			String source = (String) map.get("source");
			if (source.equals("System")) {
				// The early return still releases the lock through finally, but the exit log entry
				// is skipped.
				return cmdList;
			} else if (source.equals("Custom")) {
				String status = (String) map.get("status");
				States state = States.getState(status);
				List<Commands> list = States.getCList(state);
				cmdList = new ArrayList<String>();
				for (int count = 0; count < list.size(); count++) {
					cmdList.add((list.get(count)).getName());
				}
			}
		} finally {
			pluginsReadLock.unlock();
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "getNextCommands");
		}
		return cmdList;
	}

	/***
	 * getNextStatus gives the possible success as well as possbile failure status
	 * that one can get back after the operation is performed. This list can be 
	 * used by any function to verify the status after an api is invoked.
	 * 
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * 
	 * @return list of possible status
	 */
	public static List<String> getNextStatus(String pluginName)
					throws IllegalArgumentException{
		
		// For each allowed command, its success state is added first and then its failure state.
		// For example, two commands give four entries, and duplicates are kept.
		List<String> stateList = new ArrayList<String>();
		pluginsReadLock.lock();
		try {
			Map<String, Object> map = getPluginInfo(pluginName);
			String source = (String)map.get("source");
			if (!source.equals("System")) {
				//check the state machine for possible states to reach given the current status
				String status = (String)map.get("status");
				States state = States.getState(status);
				List<Commands> list = States.getCList(state);
				
				//add only the failure and the success states in the stateList
				for (int count=0; count < list.size(); count++) {
					stateList.add(list.get(count).getSuccessState());
					stateList.add(list.get(count).getFailureState());
				}	
			}
		} finally {
			pluginsReadLock.unlock();
		}
		
		return stateList;
	}

	/**
	 * This method returns the information of the Plugin whose name is passed in
	 * the pluginName parameter.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * @return A Map containing the short information about the Plugin
	 * @throws IllegalArgumentException
	 */
	public static Map<String, Object> getPluginInfo(String pluginName)
			throws IllegalArgumentException {

		final String METHOD_NAME = "getNextCommands";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, "getNextCommands");
		}

		isNullOrEmpty(pluginName, "OAM-21904:");

		Map<String, Object> info = new LinkedHashMap<String, Object>();
		pluginsReadLock.lock();
		try {
			// The plugin is looked up in the full short table, so only plugins whose short map
			// could be built are found. The result is the short map: "source", "status" and the
			// other summary fields.
			Map<String, Object> map = listPluginNames();
			if (!((map.containsKey(pluginName)))) {
				IllegalArgumentException e = new IllegalArgumentException(
						"OAM-21909:");
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.throwing(CLASS_NAME, "getNextCommands", e);
				}
				throw e;
			}
			info = (Map<String, Object>) map.get(pluginName);
		} finally {
			pluginsReadLock.unlock();
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "getNextCommands");
		}
		return info;
	}

	/**
	 * This method returns the name of the latest command invoked on a particular
	 * Plugin.
	 * 
	 * @param pluginName
	 *            The unique Name of the Plugin. This is an identifier for a
	 *            Plugin.
	 * @return The String containing the latest command.
	 * @throws IllegalArgumentException
	 */
	public static String getLatestCommand(String pluginName)
			throws IllegalArgumentException, ParseException {

		final String METHOD_NAME = "getLatestCommand";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, "getLatestCommand");
		}

		isNullOrEmpty(pluginName, "OAM-21904:");
		String cmd = null;
		pluginsReadLock.lock();
		try {
			Map<String, Object> pluginSettings = (Map<String, Object>) pluginsTable
					.get(pluginName);
			isNullOrEmpty(pluginSettings,
					"OAM-21909:");
			// Only the strict parse is used here, with no fallback. A ParseException is rethrown
			// with a localized message that keeps the original error offset.
			Plugin plugin = new Plugin(pluginSettings, false);
			cmd = plugin.getLatestCmd();
		} catch (ParseException e) {
			ParseException pe = new ParseException(
					LoggingResourceBundle.get("OAMSSA-84015"),
					e.getErrorOffset());
			if (LOGGER.isLoggable(Level.SEVERE)) {
				LOGGER.log(Level.SEVERE, pe.getLocalizedMessage());
			}
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, pe.getLocalizedMessage(), e);
			}
			throw pe;
		} finally {
			pluginsReadLock.unlock();
		}
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, "getLatestCommand");
		}
		return cmd;
	}

	/**
	 * Throws an IllegalArgumentException is a Null or Empty object is passed.
	 * 
	 * @param object
	 * @param code
	 * @throws IllegalArgumentException
	 */
	static void isNullOrEmpty(Object object, String code)
			throws IllegalArgumentException {
		final String METHOD_NAME = "isNullOrEmpty";
		if ((object == null)) {
			IllegalArgumentException e = new IllegalArgumentException(code);
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.throwing(CLASS_NAME, "isNullOrEmpty", e);
			}
			throw e;
		}

		if ((object.getClass().getName().equals("java.lang.String"))) {
			String str = (String) object;
			if (str.equals("")) {
				IllegalArgumentException e = new IllegalArgumentException(code);
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.throwing(CLASS_NAME, "isNullOrEmpty", e);
				}
				throw e;
			}
		}
	}

	static AuditContext getAuditContext() {
		return auditContext;
	}

	/**
	 * Builds the audit event for one of the five success types, or returns null for any other
	 * type. The details text looks like "Name: Sample, Initiator: user1, Initiate Date: " followed
	 * by the date's toString(). A part is left out when its pluginContext entry is missing.
	 */
	public static AuditEvent createAuditEvent(PluginEventType type,
			String pluginName,Map<String,Object> pluginContext ) {
		// This additional information is included in the audit event.
		StringBuilder pluginInfoBuilder = new StringBuilder();

		// The additional information is constructed as follows:
		// Name: <plugin name>, Initiator: <initiator>, Initiate Date:
		// <initiation date>

		pluginInfoBuilder.append("Name: ").append(pluginName);

		if(pluginContext != null && pluginContext.size() > 0){
			
			Object initiator = pluginContext.get("initiator");
			if(initiator != null){
				pluginInfoBuilder.append(", Initiator: ").append(initiator.toString());
			}
			Object initiateDate = pluginContext.get("initiateDate");
			if(initiateDate != null){
				pluginInfoBuilder.append(", Initiate Date: ").append(initiateDate.toString());
			}
		}

		String additionalInfo = pluginInfoBuilder.toString();
		switch (type) {
		case CREATE_PLUGIN_SUCCESS: {
			// Creation and deletion use their own event classes, while distribute, activate and
			// deactivate share EventPluginModification. Every event carries the same audit context
			// and is marked successful.
			EventPluginCreation event = new EventPluginCreation(
					getAuditContext(), true, null, null, null);

			event.setServiceIdentifier(pluginName);

			// The additional information is set as the new settings.
			event.setNewSettings(additionalInfo);

			event.setServiceOperation("PluginCreationSuccess");

			return event;
		}
		case DISTRIBUTE_PLUGIN_SUCCESS: {
			EventPluginModification event = new EventPluginModification(
					getAuditContext(), true, null, null, null);

			event.setServiceIdentifier(pluginName);

			// The additional information is set as the new settings.
			event.setNewSettings(additionalInfo);

			event.setServiceOperation("PluginDistributionSuccess");

			return event;
		}
		case ACTIVATE_PLUGIN_SUCCESS: {
			EventPluginModification event = new EventPluginModification(
					getAuditContext(), true, null, null, null);

			event.setServiceIdentifier(pluginName);

			// The additional information is set as the new settings.
			event.setNewSettings(additionalInfo);

			event.setServiceOperation("PluginActivationSuccess");

			return event;
		}
		case DEACTIVATE_PLUGIN_SUCCESS: {
			EventPluginModification event = new EventPluginModification(
					getAuditContext(), true, null, null, null);

			event.setServiceIdentifier(pluginName);

			// The additional information is set as the new settings.
			event.setNewSettings(additionalInfo);

			event.setServiceOperation("PluginDeactivationSuccess");

			return event;
		}
		case DELETE_PLUGIN_SUCCESS: {
			EventPluginDeletion event = new EventPluginDeletion(
					getAuditContext(), true, null, null, null);

			event.setServiceIdentifier(pluginName);

			// The additional information is set as the new settings.
			event.setNewSettings(additionalInfo);

			event.setServiceOperation("PluginDeletionSuccess");

			return event;
		}
		default:
			return null;
		}
	}

}
