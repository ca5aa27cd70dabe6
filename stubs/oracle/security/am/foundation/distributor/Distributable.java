package oracle.security.am.foundation.distributor;

import java.io.Serializable;

/**
 * Stand-in for the host's distributable type: data handed to every node with a context and a
 * version.
 */
public interface Distributable {

    String getContext();

    Serializable getData();

    int getVersion();
}
