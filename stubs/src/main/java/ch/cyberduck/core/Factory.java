/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates the implementation named by the setting {@code factory.<name>.class}.
 */
public class Factory<T> {
    private static final Logger log = LogManager.getLogger(Factory.class.getName());

    /**
     * Properties of the running platform
     */
    public enum Platform {
        /**
         * Version of the operating system
         */
        osversion {
            @Override
            public String value() {
                return System.getProperty("os.version");
            }
        };

        public abstract String value();

        /**
         * @param regex Regular expression
         * @return True if the value of this property matches
         */
        public boolean matches(final String regex) {
            final String value = this.value();
            return null != value && value.matches(regex);
        }
    }

    /**
     * Implementation class read from the setting
     */
    protected final Class<? extends T> clazz;

    /**
     * @param key Setting with the implementation class name
     * @throws FactoryException When no class is set or the class cannot be loaded
     */
    @SuppressWarnings("unchecked")
    protected Factory(final String key) {
        final String name = PreferencesFactory.get().getProperty(key);
        if(StringUtils.isBlank(name)) {
            throw new FactoryException(String.format("No implementation given for factory %s with key %s",
                    this.getClass().getSimpleName(), key));
        }
        try {
            this.clazz = (Class<? extends T>) load(name.trim());
        }
        catch(ClassNotFoundException | LinkageError e) {
            throw new FactoryException(String.format("Failure loading class %s for %s", name, key), e);
        }
    }

    private static Class<?> load(final String name) throws ClassNotFoundException {
        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        if(null != context) {
            try {
                return Class.forName(name, true, context);
            }
            catch(ClassNotFoundException e) {
                log.debug("Class {} not found with context class loader", name);
            }
        }
        return Class.forName(name, true, Factory.class.getClassLoader());
    }

    /**
     * @return New instance made with the no-argument constructor
     */
    protected T create() {
        try {
            final Constructor<? extends T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch(InvocationTargetException e) {
            throw new FactoryException(String.format("Failure creating %s", clazz.getName()), e.getCause());
        }
        catch(ReflectiveOperationException | RuntimeException e) {
            throw new FactoryException(String.format("Failure creating %s", clazz.getName()), e);
        }
    }

    /**
     * @param args Constructor arguments. A null argument matches any parameter of reference type.
     * @return New instance made with the first public constructor accepting the arguments
     */
    protected T create(final Object... args) {
        if(null == args || args.length == 0) {
            return this.create();
        }
        for(Constructor<?> constructor : clazz.getConstructors()) {
            final Class<?>[] types = constructor.getParameterTypes();
            if(types.length != args.length) {
                continue;
            }
            boolean match = true;
            for(int i = 0; i < types.length; i++) {
                if(null == args[i]) {
                    if(types[i].isPrimitive()) {
                        match = false;
                        break;
                    }
                }
                else if(!ClassUtils.isAssignable(args[i].getClass(), types[i], true)) {
                    match = false;
                    break;
                }
            }
            if(!match) {
                continue;
            }
            try {
                return clazz.cast(constructor.newInstance(args));
            }
            catch(InvocationTargetException e) {
                throw new FactoryException(String.format("Failure creating %s", clazz.getName()), e.getCause());
            }
            catch(ReflectiveOperationException | RuntimeException e) {
                throw new FactoryException(String.format("Failure creating %s", clazz.getName()), e);
            }
        }
        throw new FactoryException(String.format("No constructor of %s for %d arguments", clazz.getName(), args.length));
    }
}
