/*
 * Adapts a DistributionListener to map events on the distributor's version key. On a create or
 * update event it builds a JarDistributable from the distributor's current context, version and
 * data, then passes it to the wrapped listener. Delete and read events are ignored. Identity
 * follows the wrapped listener, so a wrapper built again for the same listener compares equal to
 * an earlier one.
 */
package oracle.security.am.extensibility.lifecycle.distribution;

import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.foundation.distributor.DistributionListener;
import oracle.security.am.foundation.map.events.MapEvent;
import oracle.security.am.foundation.map.events.MapEventListener;

/**
 * Wrapper class for DistributionListener for the Distributor map Listener public class
 * 
 */
public class JarDistributionListenerWrapper implements MapEventListener {
	private static long serialVersionUID = 1;
	private static final String CLASS_NAME = JarDistributionListenerWrapper.class.getName();
	private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);

	private DistributionListener listener;
	private JarDistributorImpl distImpl;

	public JarDistributionListenerWrapper(DistributionListener aListener, JarDistributorImpl theDistImpl) {
		super();
		this.listener = aListener;
		this.distImpl = theDistImpl;
	}

	public void objectCreated(MapEvent aMapEvent) {
		
		final String METHOD_NAME = "objectCreated";
		LOGGER.entering(CLASS_NAME, METHOD_NAME);
		
		// Context, version and data are read from the distributor when the event arrives, not
		// taken from the event itself.
		this.listener.receiveDistribution(new JarDistributable(this.distImpl.getCurrentContext(), this.distImpl.getCurrentVersion(),
				this.distImpl.getCurrentObject()));
		
		LOGGER.exiting(CLASS_NAME, METHOD_NAME);

	}

	public void objectDeleted(MapEvent aMapEvent) {

	}

	public void objectRead(MapEvent aMapEvent) {

	}

	public void objectUpdated(MapEvent aMapEvent) {
		
		final String METHOD_NAME = "objectUpdated";
		LOGGER.entering(CLASS_NAME, METHOD_NAME);
		
		this.listener.receiveDistribution(new JarDistributable(this.distImpl.getCurrentContext(), this.distImpl.getCurrentVersion(),
				this.distImpl.getCurrentObject()));
		
		LOGGER.exiting(CLASS_NAME, METHOD_NAME);

	}

	@Override
	public int hashCode(){
		return this.listener.hashCode();
	}

	@Override
	public String toString(){
		return this.listener.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality delegates to the wrapped listener. As a result, the fresh wrapper built in
		// removeDistributionListener equals the one built in addDistributionListener for the same
		// listener.
		if (obj instanceof JarDistributionListenerWrapper) {
			return this.listener.equals(((JarDistributionListenerWrapper) obj).getDistributionListener());
		}
		return false;
	}

	public DistributionListener getDistributionListener() {
		return this.listener;
	}
	
}
