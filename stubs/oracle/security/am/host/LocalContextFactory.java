package oracle.security.am.host;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the host server's JNDI: a read-only context in which only lookup by name works,
 * with the server's TimerManager bound at java:comp/env/tm/TimerManager. jndi.properties names
 * this factory.
 */
public class LocalContextFactory implements InitialContextFactory {

    private static final Map<String, Object> BINDINGS =
        Map.of("java:comp/env/tm/TimerManager", ExecutorTimerManager.create());

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(LocalContextFactory.class.getClassLoader(), new Class<?>[] { Context.class },
            (proxy, method, args) -> {
                if (method.getName().equals("close")) {
                    return null;
                }
                if (!method.getName().equals("lookup")) {
                    throw new OperationNotSupportedException(method.getName());
                }
                Object bound = BINDINGS.get(String.valueOf(args[0]));
                if (bound == null) {
                    throw new NameNotFoundException(String.valueOf(args[0]));
                }
                return bound;
            });
    }
}
