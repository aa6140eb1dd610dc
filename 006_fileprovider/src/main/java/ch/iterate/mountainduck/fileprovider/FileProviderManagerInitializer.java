/*
 * Lazily builds a callback-wrapped file provider manager for one bookmark's domain. It reuses the
 * registered domain or, when none exists, wipes leftover metadata and creates one. It then adjusts
 * domain flags before asking the system for the manager. find is the entry point and turns the
 * lazy initializer's checked wrapper back into the BackgroundException raised during setup.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;

/**
 * Wraps `NSFileProviderManager.managerForDomain` with a `CallbackFileProviderManager`
 */
public class FileProviderManagerInitializer extends LazyInitializer<CallbackFileProviderManager> {
    private static final Logger log = LogManager.getLogger(FileProviderManagerInitializer.class.getName());

    private final Host bookmark;
    /**
     * Destroyed only when no registered domain is found for the bookmark.
     */
    private final MetadataService<String> metadata;

    public FileProviderManagerInitializer(final Host bookmark, final MetadataService<String> metadata) {
        this.bookmark = bookmark;
        this.metadata = metadata;
    }

    /**
     * @return initialized manager
     */
    public CallbackFileProviderManager find() throws BackgroundException {
        try {
            return this.get();
        }
        catch(ConcurrentException e) {
            // initialize wraps only BackgroundException in ConcurrentException, so the cause of a
            // failure raised there casts cleanly.
            throw (BackgroundException) e.getCause();
        }
    }

    @Override
    protected CallbackFileProviderManager initialize() throws ConcurrentException {
        try {
            // Find or create provider
            NSFileProviderDomain domain = NSFileProviderDomain.find(bookmark);
            if(null != domain) {
                log.debug("Retrieved domain {} with identifier {} and display name {}", domain, domain.identifier(), domain.displayName());
            }
            else {
                // Metadata is wiped before the new domain is created, so item state from an
                // earlier setup does not carry over into the fresh domain.
                log.warn("Cleanup metadata with no previously registered domain found for {}", bookmark);
                // Destroy any metadata from previous setup
                metadata.destroy();
                log.warn("No existing domain for {}", bookmark);
                domain = NSFileProviderDomain.create(bookmark);
                log.debug("Created domain {} with identifier {} and display name {}", domain, domain.identifier(), domain.displayName());
            }
            // The selector check means the setter is only sent to domain objects that implement
            // it.
            if(domain.respondsToSelector(Foundation.selector("setSupportsSyncingTrash:"))) {
                // Update support for trash (not enumerable)
                domain.setSupportsSyncingTrash(false);
            }
            // Per-host preference; when it is off, the testing mode on the domain is left
            // untouched.
            if(HostPreferencesFactory.get(bookmark).getBoolean("fileprovider.testmode")) {
                // Testing mode always update contents
                log.warn("Setting flag {} on domain {}", 1, domain);
                domain.setTestingModes(1);
            }
            final NSFileProviderManager manager = NSFileProviderManager.managerForDomain(domain);
            log.debug("Obtained manager {} for domain {}", manager, domain);
            // The returned wrapper keeps both the manager and its domain.
            return CallbackFileProviderManager.create(manager, domain);
        }
        catch(BackgroundException e) {
            log.error("Failed to find or create file provider domain for {}. {}", bookmark, e.toString());
            // The failure is wrapped to satisfy the initializer's checked exception type; find
            // unwraps it.
            throw new ConcurrentException(e);
        }
    }
}
