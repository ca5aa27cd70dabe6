package oracle.security.am.lifecycle.config;

import oracle.security.am.foundation.distributor.Distributable;
import oracle.security.am.foundation.distributor.DistributionListener;

/**
 * Stand-in for the host's own distribution listener, which applies distributed server
 * configuration; this component only names the class, and the stand-in receives nothing.
 */
public class DistributionListenerImpl implements DistributionListener {

    public void receiveDistribution(Distributable distributable) {
    }
}
