/*
 * Creates the MountService implementation named by the "factory.mountservice.class" setting,
 * through reflection. It uses the constructor that accepts the given inode mapper, and falls back
 * to the no-argument constructor when there is none.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MountServiceFactory extends Factory<MountService> {
    private static final Logger log = LogManager.getLogger(MountServiceFactory.class);

    protected MountServiceFactory() {
        super("factory.mountservice.class");
    }

    public MountService create(final FileidMapper<?> fileid) {
        try {
            // Finds an accessible constructor whose parameter type is assignable from the mapper's
            // runtime class. An InodeMapper, for example, matches a constructor that takes
            // FileidMapper<Inode>.
            final Constructor<? extends MountService> constructor = ConstructorUtils.getMatchingAccessibleConstructor(
                    clazz, fileid.getClass()
            );
            // With no matching constructor the mapper is dropped, and the implementation must
            // offer a public no-argument constructor.
            if(null == constructor) {
                log.warn("No matching constructor for parameter {}", fileid.getClass());
                return clazz.newInstance();
            }
            return constructor.newInstance(fileid);
        }
        catch(InstantiationException | InvocationTargetException | IllegalAccessException e) {
            log.error("Failure loading class {}. {}", clazz, e.getMessage());
            throw new FactoryException(e.getMessage(), e);
        }
    }

    /**
     * Builds a new factory on every call, so the configured class is resolved again each time.
     */
    public static MountService get(final FileidMapper<?> fileid) {
        return new MountServiceFactory().create(fileid);
    }
}
