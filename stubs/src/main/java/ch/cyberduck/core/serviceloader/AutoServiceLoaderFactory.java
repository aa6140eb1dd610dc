/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serviceloader;

import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Implementations registered in META-INF/services
 */
public final class AutoServiceLoaderFactory {

    private AutoServiceLoaderFactory() {
    }

    /**
     * @param <T> Service type
     * @param <C> Unused type of the caller
     */
    public static <T, C> AutoServiceLoader<T> get() {
        return type -> {
            final Set<T> services = new LinkedHashSet<>();
            for(T service : ServiceLoader.load(type, AutoServiceLoaderFactory.class.getClassLoader())) {
                services.add(service);
            }
            return services;
        };
    }

    @FunctionalInterface
    public interface AutoServiceLoader<T> {
        Set<T> load(Class<T> type);
    }
}
