package oracle.security.am.foundation.distributor;

import oracle.security.am.foundation.distributor.exceptions.DistributionRuntimeException;
import oracle.security.am.foundation.distributor.exceptions.StaleDataException;

/**
 * Stand-in for the host's distributor type.
 */
public interface Distributor {

    void distribute(Distributable distributable) throws StaleDataException, DistributionRuntimeException;

    void addDistributionListener(DistributionListener listener);

    void removeDistributionListener(DistributionListener listener);
}
