/*
 * Supplies the volume icon service for a mounted filesystem. get checks the
 * "mount.volume.icon.enable" preference and returns a DisabledVolumeIconService when it is false;
 * otherwise create instantiates the configured class by reflection.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FilesystemOperations;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeIconServiceFactory extends Factory<VolumeIconService> {
    private static final Logger log = LogManager.getLogger(VolumeIconServiceFactory.class);

    protected VolumeIconServiceFactory() {
        super("factory.volumeiconservice.class");
    }

    public VolumeIconService create(final FilesystemOperations<?> fs) {
        try {
            // Matching uses the runtime class of fs, so a constructor declared for one of its
            // supertypes also qualifies. A null fs fails here with NullPointerException, outside
            // the catch below.
            final Constructor<? extends VolumeIconService> inv = ConstructorUtils.getMatchingAccessibleConstructor(
                    clazz, new Class[]{fs.getClass()});
            if (null == inv) {
                log.warn("No matching constructor for parameter {}", fs.getClass());
                // With no suitable constructor the no-argument one is used, so the service is
                // created without the filesystem.
                return clazz.newInstance();
            }
            return inv.newInstance(fs);
        }
        catch(InstantiationException | InvocationTargetException | IllegalAccessException e) {
            log.error("Failure loading class {}. {}", clazz, e.getMessage());
            return new DisabledVolumeIconService();
        }
    }

    public static VolumeIconService get(final FilesystemOperations<?> fs) {
        if(PreferencesFactory.get().getBoolean("mount.volume.icon.enable")) {
            return new VolumeIconServiceFactory().create(fs);
        }
        return new DisabledVolumeIconService();
    }
}
