/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.aquaticprime;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds licences. The implementation comes from setting factory.licensefactory.class.
 */
public abstract class LicenseFactory {
    private static final Logger log = LogManager.getLogger(LicenseFactory.class.getName());

    private final Local[] directories;
    private final Filter<Local> filter;

    /**
     * No folders to search
     */
    protected LicenseFactory() {
        this(new Local[0], null);
    }

    /**
     * @param directories Folders searched in order
     * @param filter      Licence files
     */
    protected LicenseFactory(final Local[] directories, final Filter<Local> filter) {
        this.directories = directories;
        this.filter = filter;
    }

    /**
     * @return Licences of the matching files in the folders
     */
    public List<License> open() throws AccessDeniedException {
        final List<License> keys = new ArrayList<>();
        for(Local directory : directories) {
            if(null == directory || !directory.isDirectory()) {
                continue;
            }
            for(Local file : directory.list()) {
                if(null != filter && filter.accept(file)) {
                    log.debug("Found license file {}", file);
                    keys.add(this.open(file));
                }
            }
        }
        return keys;
    }

    protected abstract License open(Local file);

    /**
     * @return Licence when none is found
     */
    protected abstract License unregistered();

    private static LicenseFactory instance() {
        return new Factory<LicenseFactory>("factory.licensefactory.class") {
            LicenseFactory get() {
                return this.create();
            }
        }.get();
    }

    /**
     * @return First licence found that verifies, else the first found, else the unregistered one
     */
    public static License find() {
        final LicenseFactory factory = instance();
        try {
            final List<License> keys = factory.open();
            for(License key : keys) {
                if(key.verify(new DisabledLicenseVerifierCallback())) {
                    return key;
                }
            }
            if(!keys.isEmpty()) {
                return keys.get(0);
            }
        }
        catch(AccessDeniedException e) {
            log.warn("Failure {} finding license", e.getMessage());
        }
        return factory.unregistered();
    }

    /**
     * @return Licence in the file
     */
    public static License get(final Local file) {
        return instance().open(file);
    }
}
