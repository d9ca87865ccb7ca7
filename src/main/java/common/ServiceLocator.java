package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one instance per service class; the factory builds each on its first request.
 */
public class ServiceLocator {

    /**
     * Builds the service for a class, or returns null for a class it does not know.
     */
    public interface ServiceFactory {
        <T> T createService(Class<T> clazz);
    }

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    public ServiceFactory factory;

    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public static ServiceLocator instance() {
        return INSTANCE;
    }

    /**
     * The cached service; a null from the factory is returned and not cached.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null && factory != null) {
            service = factory.createService(clazz);
            if (service != null) {
                services.put(clazz, service);
            }
        }
        return (T) service;
    }

    public <T> T getService(Class<T> clazz) {
        return get(clazz);
    }

    public synchronized Object getValue(String key) {
        return values.get(key);
    }

    public synchronized void setValue(String key, Object value) {
        values.put(key, value);
    }
}
