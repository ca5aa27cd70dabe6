package oracle.security.am.admin.config.util;

import java.lang.reflect.Constructor;
import java.util.Map;

import oracle.security.am.admin.config.ConfigurationStoreFactory;

/**
 * Stand-in for the host's factory: builds the implementation that the configuration names. The
 * entry at xpath/name gives the class in "Class"; the class is built from the entry's settings
 * followed by args.
 */
public class GenericFactory {

    public static Object getInstance(String name, String xpath, Object[] args) {
        Map<String, Object> settings = (Map<String, Object>) ConfigurationStoreFactory.getSingletonInstance()
            .getConfiguration(xpath).get(name);
        Object[] values = new Object[args.length + 1];
        values[0] = settings;
        System.arraycopy(args, 0, values, 1, args.length);
        try {
            for (Constructor<?> constructor : Class.forName((String) settings.get("Class")).getConstructors()) {
                if (constructor.getParameterCount() == values.length) {
                    return constructor.newInstance(values);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + name, e);
        }
        throw new IllegalStateException("No constructor for " + name);
    }
}
