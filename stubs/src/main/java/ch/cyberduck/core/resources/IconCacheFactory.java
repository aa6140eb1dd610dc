/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.resources;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.iconcache.class; one instance
 */
public class IconCacheFactory extends Factory<IconCache> {

    private static IconCache<?> cache;

    protected IconCacheFactory() {
        super("factory.iconcache.class");
    }

    @SuppressWarnings("unchecked")
    public static synchronized <I> IconCache<I> get() {
        if(null == cache) {
            cache = new IconCacheFactory().create();
        }
        return (IconCache<I>) cache;
    }
}
