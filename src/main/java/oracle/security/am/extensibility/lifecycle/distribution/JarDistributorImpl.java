/*
 * Distributes a serializable payload through a shared SearchableMap, using one namespace from
 * configuration and three keys derived from it for the data, the context and the version. A class
 * initializer builds the single instance. distribute writes to the map while holding a map lock on
 * the version key. Listeners are registered on that same version key through
 * JarDistributionListenerWrapper. The getCurrent methods read back whatever is stored, and the
 * wrapper and JarDistributionListenerImpl use them to fetch the latest payload.
 */
package oracle.security.am.extensibility.lifecycle.distribution;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Logger;

import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.admin.config.util.GenericFactory;
import oracle.security.am.admin.config.util.MapUtil;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.foundation.distributor.Distributable;
import oracle.security.am.foundation.distributor.DistributionListener;
import oracle.security.am.foundation.distributor.Distributor;
import oracle.security.am.foundation.distributor.exceptions.DistributionRuntimeException;
import oracle.security.am.foundation.distributor.exceptions.StaleDataException;
import oracle.security.am.foundation.map.SearchableMap;
import oracle.security.am.foundation.map.resource.LoggingResourceBundle;

/**
 * Implementing Jar Deployment distributor class.
 */

public class JarDistributorImpl implements Distributor {

	private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
	private static final String CLASS_NAME = JarDistributorImpl.class.getName();

	private SearchableMap map;
	private String namespace;
	private String lockNamespace;
	private String versionNamespace;
	private String dataNameSpace;
	private static JarDistributorImpl instance = null;

	static {
		// Two lookups happen here: the Extensibility profile names the distributor type under
		// JarDistributor, and that name selects the settings entry under
		// DistributorImplementations that init receives.
		final ConfigurationStore store = ConfigurationStoreFactory
				.getSingletonInstance();
		Map<String, Object> settings = store
				.getConfiguration("/DeployedComponent/Server/NGAMServer/Profile/Extensibility");

		String distributorType = (String) settings.get("JarDistributor");

		settings = (Map<String, Object>) store.getConfiguration(
				"/DeployedComponent/Server/NGAMServer/Profile/DistributorImplementations").get(distributorType);
		instance = new JarDistributorImpl(settings);
	}

	private JarDistributorImpl(Map<String, Object> settings){
		init(settings);
	}

	public static JarDistributorImpl getSingletonInstance() {
		return instance;
	}

	/**
	 * This function is called when an instance of this class is created the
	 * first time in order to initialize the internal class variables with the
	 * values from the settings map received.
	 * 
	 * @param settings
	 *            Map of settings used to get the namespace and to get an
	 *            instance of the map factory.
	 */
	@SuppressWarnings("unchecked")
	public void init(Map<String, Object> settings) {
		MapUtil util = new MapUtil(settings);

		this.namespace = util.getStringValue(new String[] { "Namespace" });
		// This key holds the distributable's context; distribute locks the version key, not this
		// one.
		this.lockNamespace = this.namespace + ".Lock";
		this.versionNamespace = this.namespace + ".Version";
		this.dataNameSpace = this.namespace + ".Data";

		this.namespace.intern();
		this.lockNamespace.intern();
		this.versionNamespace.intern();
		this.dataNameSpace.intern();

		// The map implementation is selected by the JarDistributorMap entry under
		// MapImplementations and is built with no constructor arguments.
		this.map = (SearchableMap) GenericFactory
				.getInstance(
						"JarDistributorMap",
						"/DeployedComponent/Server/NGAMServer/Profile/MapImplementations",
						new Object[0]);
	}

	public void distribute(Distributable distributable)
			throws StaleDataException, DistributionRuntimeException {
		final String METHOD_NAME = "distribute";
		LOGGER.entering(CLASS_NAME, METHOD_NAME, distributable);

		boolean isObjLocked = false;
		int lockPollCount = 0;
		// Tries to lock the version key up to LOCK_POLL_NUMBER times, each attempt waiting up to
		// LOCK_WAIT_TIME; a failed attempt only increments the counter and tries again.
		while (lockPollCount < PluginConstants.LOCK_POLL_NUMBER) {
			isObjLocked = this.map.lock(this.versionNamespace,
					PluginConstants.LOCK_WAIT_TIME);
			if (!isObjLocked) {
				lockPollCount++;
				continue;
			}
			int callingVersion = distributable.getVersion();
			Object obj = this.map.get(this.versionNamespace);
			int distVersion = 0;
			if (obj != null)
				distVersion = ((Integer) obj).intValue();

			/*
			 * Write the new data, switch the context and update the version.
			 */
			this.map.put(this.dataNameSpace, distributable.getData());
			this.map.put(this.lockNamespace, distributable.getContext());
			// The version is written last because listeners are registered on the version key and
			// read the data and context when notified, so both must already be stored.
			this.map.put(this.versionNamespace, Integer.valueOf(callingVersion));
			this.map.unlock(this.versionNamespace);
			// Breaking out leaves isObjLocked true, so the check below throws only when every
			// attempt failed.
			break;
		}
		// For example, with LOCK_POLL_NUMBER of 3, three failed lock calls leave lockPollCount at
		// 3 and isObjLocked false, which raises the OAMSSA-04019 error.
		if ((!isObjLocked)
				&& (lockPollCount == PluginConstants.LOCK_POLL_NUMBER)) {
			String message = LoggingResourceBundle.get("OAMSSA-04019");
			DistributionRuntimeException e = new DistributionRuntimeException(
					message);
			LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
			throw e;
		}
		LOGGER.exiting(CLASS_NAME, METHOD_NAME);

	}

	public void addDistributionListener(DistributionListener listener) {
		JarDistributionListenerWrapper wrapper = new JarDistributionListenerWrapper(
				listener, this);
		// Each call adds a new wrapper around the listener on the version key, so writes to that
		// key trigger its create or update handlers.
		this.map.addMapListener(wrapper, this.versionNamespace);

	}

	public void removeDistributionListener(DistributionListener listener) {

		JarDistributionListenerWrapper wrapper = new JarDistributionListenerWrapper(
				listener, this);
		this.map.removeMapListener(wrapper, this.versionNamespace);

	}

	public int getCurrentVersion() {
		Object obj = this.map.get(this.versionNamespace);
		// A version that was never written reads as 0.
		return obj != null ? ((Integer) obj).intValue() : 0;
	}

	public String getCurrentContext() {
		return (String) this.map.get(this.lockNamespace);
	}

	public Serializable getCurrentObject() throws DistributionRuntimeException {
		return (Serializable) this.map.get(this.dataNameSpace);
	}

}
