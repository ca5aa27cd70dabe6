package oracle.security.am.foundation.distributor;

/**
 * Stand-in for the host's distribution listener type.
 */
public interface DistributionListener {

    void receiveDistribution(Distributable distributable);
}
