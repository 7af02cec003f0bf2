package com.qualara.utilities.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide registry of services, keyed by the service interface (or class). Modules register
 * their implementations on boot and remove them on release; other code looks them up by the same
 * key.
 * <p>
 * A module that depends on a service registered by another module can call
 * {@link #onService(Class, ServiceListener)}: its listener is told at once if the service is
 * already there, and again each time a service is registered under that key.
 */
public final class ServiceRegistrar {

    /**
     * Callback for {@link ServiceRegistrar#onService(Class, ServiceListener)}.
     */
    public interface ServiceListener {
        /**
         * Called when the service the listener waits for is registered (or right away when it
         * already is). The service can then be fetched with {@link ServiceRegistrar#getService}.
         */
        void available();
    }

    private static final ServiceRegistrar INSTANCE = new ServiceRegistrar();

    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    private final Map<Class<?>, List<ServiceListener>> listeners =
            new HashMap<Class<?>, List<ServiceListener>>();

    private ServiceRegistrar() {
    }

    /**
     * @return the single registrar of this process
     */
    public static ServiceRegistrar get() {
        return INSTANCE;
    }

    /**
     * Registers (or replaces) the service for the given key and notifies the listeners waiting for
     * that key. Listeners are called outside the registrar's lock, so they may register or look
     * up other services.
     *
     * @param key the service type the service is looked up by
     * @param service the implementation; must not be null
     */
    public <T> void registerService(Class<T> key, T service) {
        checkArgs(key, service);
        List<ServiceListener> toNotify;
        synchronized (this) {
            services.put(key, service);
            toNotify = listenersOf(key);
        }
        fireAvailable(toNotify);
    }

    /**
     * Registers the service only when no service is registered under the key yet; listeners are
     * only notified when the service was registered.
     *
     * @return the service registered under the key afterwards: the given one or the one that was
     *         already there
     */
    public <T> T registerServiceIfMissing(Class<T> key, T service) {
        checkArgs(key, service);
        List<ServiceListener> toNotify;
        synchronized (this) {
            Object existing = services.get(key);
            if (existing != null) {
                return key.cast(existing);
            }
            services.put(key, service);
            toNotify = listenersOf(key);
        }
        fireAvailable(toNotify);
        return service;
    }

    /**
     * Looks up a service that must be registered.
     *
     * @throws IllegalStateException when no service is registered under the key
     */
    public <T> T getService(Class<T> key) {
        T service = getServiceOrNull(key);
        if (service == null) {
            throw new IllegalStateException("No service registered for " //$NON-NLS-1$
                    + (key == null ? "null" : key.getName())); //$NON-NLS-1$
        }
        return service;
    }

    /**
     * Looks up a service that may be missing.
     *
     * @return the service or null when none is registered under the key
     */
    public synchronized <T> T getServiceOrNull(Class<T> key) {
        if (key == null) {
            return null;
        }
        Object service = services.get(key);
        return service == null ? null : key.cast(service);
    }

    /**
     * Removes the service registered under the key, if any. Listeners stay registered and are
     * notified again when a new service is registered under the key.
     */
    public synchronized void removeService(Class<?> key) {
        services.remove(key);
    }

    /**
     * Calls the listener's {@link ServiceListener#available()} now if a service is registered
     * under the key, and again each time one is registered under it later.
     */
    public void onService(Class<?> key, ServiceListener listener) {
        if (key == null || listener == null) {
            throw new IllegalArgumentException("Service key and listener must not be null"); //$NON-NLS-1$
        }
        boolean present;
        synchronized (this) {
            List<ServiceListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<ServiceListener>();
                listeners.put(key, list);
            }
            list.add(listener);
            present = services.containsKey(key);
        }
        if (present) {
            listener.available();
        }
    }

    private List<ServiceListener> listenersOf(Class<?> key) {
        List<ServiceListener> list = listeners.get(key);
        return list == null ? new ArrayList<ServiceListener>() : new ArrayList<ServiceListener>(list);
    }

    private static void fireAvailable(List<ServiceListener> toNotify) {
        for (ServiceListener listener : toNotify) {
            listener.available();
        }
    }

    private static void checkArgs(Class<?> key, Object service) {
        if (key == null) {
            throw new IllegalArgumentException("Service key must not be null"); //$NON-NLS-1$
        }
        if (service == null) {
            throw new IllegalArgumentException("Service for " + key.getName() + " must not be null"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (!key.isInstance(service)) {
            throw new IllegalArgumentException(service.getClass().getName() + " is not a " + key.getName()); //$NON-NLS-1$
        }
    }
}
