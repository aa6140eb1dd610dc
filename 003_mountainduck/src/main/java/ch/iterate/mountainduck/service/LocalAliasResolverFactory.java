/*
 * Instantiates the resolver class held by the base factory for the key
 * factory.localaliasresolver.class. It prefers a constructor that accepts a root Local and falls
 * back to the no-argument constructor.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalAliasResolverFactory extends Factory<LocalAliasResolver> {
    private static final Logger log = LogManager.getLogger(LocalAliasResolverFactory.class);

    public LocalAliasResolverFactory() {
        super("factory.localaliasresolver.class");
    }

    @Override
    protected LocalAliasResolver create() {
        return this.create(LocalFactory.get());
    }

    @SuppressWarnings("unchecked")
    protected LocalAliasResolver create(Local root) {
        try {
            // Matching uses the root's runtime class, so a constructor declared with a supertype
            // such as Local also matches.
            Constructor<LocalAliasResolver> constructor =
                    ConstructorUtils.getMatchingAccessibleConstructor((Class<LocalAliasResolver>) clazz, root.getClass());
            if(null == constructor) {
                log.warn("No matching constructor for parameter {}", root.getClass());
                // With no match the root is dropped. If there is no no-argument constructor
                // either, instantiation fails and ends in a FactoryException.
                return clazz.newInstance();
            }
            return constructor.newInstance(root);
        }
        catch(InstantiationException | InvocationTargetException | IllegalAccessException e) {
            log.error("Failure loading class {}. {}", clazz, e.getMessage());
            // Reflection failures, including an exception thrown inside the resolver's
            // constructor, are rethrown as FactoryException.
            throw new FactoryException(e.getMessage(), e);
        }
    }

    /**
     * Creates a new factory on every call, so each call returns a new resolver instance.
     */
    public static LocalAliasResolver get() {
        return new LocalAliasResolverFactory().create();
    }

    public static LocalAliasResolver get(Local root) {
        return new LocalAliasResolverFactory().create(root);
    }
}
