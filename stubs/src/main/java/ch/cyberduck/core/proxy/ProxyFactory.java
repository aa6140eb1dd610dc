/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.proxy;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;

/**
 * Proxy finder from setting {@code factory.proxy.class}, direct connections when none is set
 */
public class ProxyFactory extends Factory<ProxyFinder> {

    protected ProxyFactory() {
        super("factory.proxy.class");
    }

    public static ProxyFinder get() {
        try {
            return new ProxyFactory().create();
        }
        catch(FactoryException e) {
            return new DisabledProxyFinder();
        }
    }
}
